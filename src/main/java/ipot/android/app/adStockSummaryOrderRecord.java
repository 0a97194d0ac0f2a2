/*
 * Lays out an order stock summary record after the four header positions: best bid and offer
 * prices at 4 and 5, their volumes at 6 and 7, LENGTH 10.
 */
package ipot.android.app;

final class adStockSummaryOrderRecord {
    private static int idx = adStockSummaryRecord.LENGTH;
    public static final int BEST_BID_PRICE = idx++;
    public static final int BEST_OFFER_PRICE = idx++;
    public static final int BEST_BID_VOL = idx++;
    public static final int BEST_OFFER_VOL = idx++;
    public static final int PREV = idx++;
    public static final int LAST = idx++;
    public static final int LENGTH = idx;
}
