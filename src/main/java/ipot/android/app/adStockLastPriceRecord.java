/*
 * Numbers the three fields of a last-price record after adQueryBody's positions, giving LENGTH as
 * adQueryBody.LENGTH plus three.
 */
package ipot.android.app;

final class adStockLastPriceRecord {
    private static int idx = adQueryBody.LENGTH;
    public static final int SEC = idx++; //SEC
    public static final int BOARD = idx++; //BOARD
    public static final int PRICE = idx++; //PRICE
    public static final int LENGTH = idx;
}
