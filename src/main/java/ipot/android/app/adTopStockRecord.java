/*
 * Field positions of a top-stock query reply, numbered on from the adQueryBody fields; LENGTH
 * counts all of them, and shorter replies end the list.
 */
package ipot.android.app;

final class adTopStockRecord {
  private adTopStockRecord () {
    
  }
  
  private static int idx = adQueryBody.LENGTH;
  public static final int CODE = idx++;
  public static final int NAME = idx++;
  public static final int BOARD = idx++;
  public static final int LAST = idx++;
  public static final int CHG = idx++;
  public static final int PCHG = idx++;
  public static final int TVOL = idx++;
  public static final int TVAL = idx++;
  public static final int TFREQ = idx++;
  public static final int LENGTH = idx;
}
