/*
 * Numbers six chart fields (date, open, high, low, close, volume) as consecutive indexes after
 * adQueryBody.LENGTH, with LENGTH one past them.
 */
package ipot.android.app;

final class adChartRecord
{
	private static int idx = adQueryBody.LENGTH;
	public static final int DATE = idx++;
	public static final int OPEN = idx++;
	public static final int HIGH = idx++;
	public static final int LOW = idx++;
	public static final int CLOSE = idx++;
	public static final int VOL = idx++;
	
	public static final int LENGTH = idx;
}
