/*
 * Field indexes for a row of buy and sell value, volume and frequency per SEC_CODE, placed after
 * adQueryBody's fields.
 */
package ipot.android.app;

final class adSABBRecord
{
	private static int		idx					= adQueryBody.LENGTH;
	
	public final static int	SEC_CODE			= idx++;
	public final static int	BUY_VAL				= idx++;
	public final static int	SELL_VAL			= idx++;
	public final static int	BUY_VOL				= idx++;
	public final static int	SELL_VOL			= idx++;
	public final static int	BUY_FREQ			= idx++;
	public final static int	SELL_FREQ			= idx++;
	/**
	 * LENGTH is adQueryBody.LENGTH plus seven.
	 */
	public final static int	LENGTH				= idx;
}
