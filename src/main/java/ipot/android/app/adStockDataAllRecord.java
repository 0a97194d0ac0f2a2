/*
 * Gives consecutive field positions for a full stock data record, starting where adQueryBody's
 * positions end; each idx++ hands out the current value and then advances, so LENGTH equals
 * adQueryBody.LENGTH plus nine.
 */
package ipot.android.app;

final class adStockDataAllRecord {
    private static int idx = adQueryBody.LENGTH;
    public static final int SEC = idx++;
    public static final int NAME = idx++;
    public static final int STATUS = idx++;
    public static final int TYPE = idx++;
    public static final int SECTOR = idx++;
    public static final int IPO_PRICE = idx++;
    public static final int BASE_PRICE = idx++;
    public static final int LISTED_SHARE = idx++;
    public static final int TRADEABLE_LISTED_SHARE = idx++;
    public static final int LENGTH = idx;
}
