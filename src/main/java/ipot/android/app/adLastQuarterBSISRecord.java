/*
 * Field indexes for a record of quarterly financial figures, counted on from adQueryBlock.LENGTH
 * rather than adQueryBody.LENGTH; each constant takes the next index in declaration order.
 */
package ipot.android.app;

final class adLastQuarterBSISRecord
{
	private static int idx = adQueryBlock.LENGTH;
	
	public static final int YEAR                        = idx++;
	public static final int CASH                        = idx++;
	public static final int TOTAL_ASET                  = idx++;
	public static final int SHORT_TERM_BORROWING        = idx++;
	public static final int LONG_TERM_BORROWING         = idx++;
	public static final int EQUITY                      = idx++;
	public static final int REVENUE                     = idx++;
	public static final int GROSS_PROFIT                = idx++;
	public static final int OPERATING_PROFIT            = idx++;
	public static final int NET_PROFIT                  = idx++;
	public static final int EBITDA                      = idx++;
	public static final int INTEREST_EXPENSE            = idx++;
	public static final int EPS                         = idx++;
	
	/**
	 * LENGTH is adQueryBlock.LENGTH plus the 13 fields above, the index one past EPS.
	 */
	public static final int LENGTH                      = idx;
}
