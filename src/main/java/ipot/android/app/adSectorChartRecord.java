/*
 * Field indexes of a sector chart row after adQueryBody's fields: CODE, the OPEN, HIGH, LOW and
 * CLOSE prices, then TVOL, TVAL and the four VOLFB to VALFS fields.
 */
package ipot.android.app;

final class adSectorChartRecord
{
	private static int		idx					= adQueryBody.LENGTH;
	
	public final static int	CODE				= idx++;
	public final static int	OPEN				= idx++;
	public final static int	HIGH				= idx++;
	public final static int	LOW					= idx++;
	public final static int	CLOSE				= idx++;
	public final static int	TVOL				= idx++;
	public final static int	TVAL				= idx++;
	public final static int	VOLFB				= idx++;
	public final static int	VOLFS				= idx++;
	public final static int	VALFB				= idx++;
	public final static int	VALFS				= idx++;
	/**
	 * LENGTH is adQueryBody.LENGTH plus eleven.
	 */
	public final static int	LENGTH				= idx;
}
