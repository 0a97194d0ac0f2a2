/*
 * Field indexes counted on from adQueryBody.LENGTH, so DATE equals that length, PRICE is one more
 * and LENGTH is two more.
 */
package ipot.android.app;

final class adLast52WeekHighLowRecord
{
	private static int idx = adQueryBody.LENGTH;
	
	public static final int DATE                        = idx++;
	public static final int PRICE                       = idx++;

	public static final int LENGTH                      = idx;
}
