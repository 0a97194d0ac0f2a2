/*
 * Lays out an init stock summary record after the four shared header positions: PREV is position
 * 4, OPEN is 12, SELL_VOL is 18, and LENGTH is 19.
 */
package ipot.android.app;

final class adStockSummaryInitRecord {
    private static int idx = adStockSummaryRecord.LENGTH;
    public static final int PREV = idx++;
    public static final int HIGH = idx++;
    public static final int LOW = idx++;
    public static final int LAST = idx++;
    public static final int CHG = idx++;
    public static final int TOTAL_VOL = idx++;
    public static final int TOTAL_VAL = idx++;
    public static final int TOTAL_FREQ = idx++;
    public static final int OPEN = idx++;

    /**
     * Bid and offer alternate price then volume here, while the order and trade records list both
     * prices before both volumes.
     */
    public static final int BEST_BID_PRICE = idx++;
    public static final int BEST_BID_VOL = idx++;
    public static final int BEST_OFFER_PRICE = idx++;
    public static final int BEST_OFFER_VOL = idx++;
    
    public static final int BUY_VOL =idx++ ;
    public static final int SELL_VOL=idx++ ;
    
    
    public static final int LENGTH = idx;
}
