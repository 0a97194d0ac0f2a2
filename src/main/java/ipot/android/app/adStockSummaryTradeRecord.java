/*
 * Lays out a trade stock summary record after the four header positions: PREV at 4, PRICE at 5,
 * VOL at 6, and LENGTH 19.
 */
package ipot.android.app;

final class adStockSummaryTradeRecord {
    private static int idx = adStockSummaryRecord.LENGTH;
    public static final int PREV = idx++;
    public static final int PRICE = idx++;
    public static final int VOL = idx++;

    /**
     * Both prices come before both volumes (7 to 10), followed by totals at 11 and 12, OPEN, HIGH
     * and LOW at 13 to 15, then FREQ, BUY_VOL and SELL_VOL at 16 to 18.
     */
    public static final int BEST_BID_PRICE = idx++;
    public static final int BEST_OFFER_PRICE = idx++;
    public static final int BEST_BID_VOL = idx++;
    public static final int BEST_OFFER_VOL = idx++;

    public static final int TOTAL_VOL = idx++;
    public static final int TOTAL_VAL = idx++;

    public static final int OPEN = idx++;
    public static final int HIGH = idx++;
    public static final int LOW = idx++;

    public static final int FREQ = idx++;
	public static final int BUY_VOL = idx++;
    public static final int SELL_VOL = idx++;

    public static final int LENGTH = idx;
}
