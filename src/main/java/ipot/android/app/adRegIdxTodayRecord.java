/*
 * Field indexes for a regional index row, numbered on from the end of adQueryBody's shared fields.
 */
package ipot.android.app;

final class adRegIdxTodayRecord
{
	/**
	 * Starting at adQueryBody.LENGTH places these five fields after the common body fields, so
	 * LENGTH ends five past it.
	 */
	private static int		idx			= adQueryBody.LENGTH;
	
	public final static int	CODE		= idx++;
	public final static int	NAME		= idx++;
	public final static int	VAL			= idx++;
	public final static int	CHG			= idx++;
	public final static int	PCHG		= idx++;
	public final static int	LENGTH		= idx;
}
