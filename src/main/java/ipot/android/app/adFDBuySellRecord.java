/*
 * Gives list indexes for an adFDBuySellRecord reply, starting after the adQueryBody header fields;
 * LENGTH is one past the last index, SELL_FREQ.
 */
package ipot.android.app;

final class adFDBuySellRecord {
	private static int idx = adQueryBody.LENGTH;
	
	public final static int TYPE		= idx++;
	public final static int BUY_VAL		= idx++;
	public final static int SELL_VAL	= idx++;
	public final static int BUY_VOL		= idx++;
	public final static int SELL_VOL	= idx++;
	public final static int BUY_FREQ	= idx++;
	public final static int SELL_FREQ	= idx++;
	
	public final static int LENGTH		= idx;
}
