/*
 * Numbers the six fields of a stock data record after adQueryBody's positions, so LENGTH is
 * adQueryBody.LENGTH plus six.
 */
package ipot.android.app;

final class adStockDataRecord {
    /**
     * Static initializers run in textual order, so idx must be declared before the constants that
     * read it.
     */
    private static int idx = adQueryBody.LENGTH;
    public static final int SEC = idx++; //SEC
    public static final int NAME = idx++; //NAME
    public static final int IPO_PRICE = idx++; //IPO_PRICE
    public static final int PREV_PRICE = idx++; //PREV_PRICE
    public static final int SECTOR = idx++; //SECTOR
    public static final int LAST_PRICE = idx++; //LAST_PRICE
    public static final int LENGTH = idx;
}
