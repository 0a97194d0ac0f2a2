/*
 * Field indices for market summary records, numbered on from adQueryBody.LENGTH in declaration
 * order, so TYPE equals that length and LENGTH is that length plus four.
 */
package ipot.android.app;

final class adMarketSummaryRecord
{
	private static int idx=adQueryBody.LENGTH;

	public static final int TYPE=idx++;
	public static final int VAL=idx++;
	public static final int VOL=idx++;
	public static final int FREQ=idx++;

	public static final int LENGTH=idx;
}
