/*
 * Gives names to the field positions of a previous-year quarterly balance sheet and income
 * statement record. The indexes start after adQueryBlock's fields, so YEAR is index 7, EPS is 19
 * and LENGTH is 20.
 */
package ipot.android.app;

final class adPrevYearQuarterBSISRecord
{
	/**
	 * Starting at the header's length places these fields directly after the header fields in the
	 * same list.
	 */
	private static int idx	= adQueryBlock.LENGTH;

	public static final int YEAR					= idx++;
	public static final int CASH					= idx++;
	public static final int TOTAL_ASET				= idx++;
	public static final int SHORT_TERM_BORROWING	= idx++;
	public static final int LONG_TERM_BORROWING		= idx++;
	public static final int EQUITY					= idx++;
	public static final int REVENUE					= idx++;	
	public static final int GROSS_PROFIT			= idx++;	
	public static final int OPERATING_PROFIT		= idx++;
	public static final int NET_PROFIT				= idx++;
	public static final int EBITDA					= idx++;
	public static final int INTEREST_EXPENSE		= idx++;
	public static final int EPS						= idx++;
	public static final int LENGTH					= idx;
/*
[0] = YEAR
[1] = CASH
[2] = TOTAL ASSET
[3] = SHORT TERM BORROWING
[4] = LONG TERM BORROWING
[5] = EQUITY
[6] = REVENUE
[7] = GROSS_PROFIT
[8] = OPERATING_PROFIT	
[9] = NET_PROFIT
[10] = EBITDA
[11] = INTEREST_EXPENSE
[12] = EPS
*/
}
