/*
 * Gives each field of a transaction summary record an int index, starting right after
 * adQueryBody.LENGTH so these fields follow the query-body slots; LENGTH is one past TSUM.
 */
package ipot.android.app;

final class adTransactionSummaryRecord {

	static private int idx = adQueryBody.LENGTH;
	public static final int STYPE	= idx++;
	public static final int CODE	= idx++;
	public static final int PREV	= idx++;
	public static final int OPEN	= idx++;
	public static final int HIGH	= idx++;
	public static final int LOW		= idx++;
	public static final int CLOSE	= idx++;
	public static final int TVOL	= idx++;
	public static final int TVAL	= idx++;
	public static final int TSUM	= idx++;
	public static final int LENGTH	= idx;
}
