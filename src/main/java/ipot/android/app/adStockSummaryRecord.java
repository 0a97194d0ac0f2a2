/*
 * Positions 0 to 3 shared by every stock summary record; LENGTH, 4, is where the specific records
 * begin and the minimum size BroadcastMessage accepts.
 */
package ipot.android.app;

final class adStockSummaryRecord {
    private static int idx = 0;
    public static final int RECORD_TYPE_HEADER = idx++;
    public static final int SUB_CMD = idx++;
    public static final int SEC = idx++;
    public static final int BOARD = idx++;
    public static final int LENGTH = idx;
}
