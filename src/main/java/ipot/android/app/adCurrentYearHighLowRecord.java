/*
 * Column positions of a high/low record, placed after the query-body fields.
 */
package ipot.android.app;

final class adCurrentYearHighLowRecord
{
	private static int idx = adQueryBody.LENGTH;

	public final static int DATE = idx++;
	public final static int PRICE = idx++;
	public final static int LENGTH = idx;
}
