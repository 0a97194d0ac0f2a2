/*
 * Field positions in a live-trade record, from the type header at 0 to SELL_ORDER_NO at 14.
 */
package ipot.android.app;

final class adTradeRecord {
  private adTradeRecord () {
    
  }
  
  /**
   * idx is declared before the constants because static fields initialize in text order; LENGTH
   * ends at 15, the fewest fields a trade record needs to be used.
   */
  private static int idx = 0;
  public static final int RECORD_TYPE_HEADER = idx++;
  public static final int TIME = idx++;
  public static final int CMD = idx++;
  public static final int SEC = idx++;
  public static final int BOARD = idx++;
  public static final int TRADE_NO = idx++;
  public static final int PRICE = idx++;
  public static final int VOL = idx++;
  public static final int BUY_CODE = idx++;
  public static final int BUY_TYPE = idx++;
  public static final int SELL_CODE = idx++;
  public static final int SELL_TYPE = idx++;
  public static final int PREV = idx++;
  public static final int BUY_ORDER_NO = idx++;
  public static final int SELL_ORDER_NO = idx++;
  public static final int LENGTH = idx;
}
