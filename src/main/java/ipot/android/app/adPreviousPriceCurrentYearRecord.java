/*
 * Fields follow adQueryBody's header: PRICE is 5, EMPTY is 6, LENGTH is 7.
 */
package ipot.android.app;

final class adPreviousPriceCurrentYearRecord
{
	private static int idx	= adQueryBody.LENGTH;

	public static final int PRICE	= idx++;
	public static final int EMPTY	= idx++;
	public static final int LENGTH	= idx;
/*
	[0] = PRICE
	[1] = EMPTY
*/
}
