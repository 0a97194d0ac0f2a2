/*
 * Assigns consecutive list positions for a stock activity record, continuing after adQueryBody's
 * positions, so LENGTH is adQueryBody.LENGTH plus three.
 */
package ipot.android.app;

final class adStockActivityRecord {
    private static int idx = adQueryBody.LENGTH;
    public static final int CODE = idx++;
    public static final int TVOL = idx++;
    public static final int TVAL = idx++;
    public static final int LENGTH = idx;
}
