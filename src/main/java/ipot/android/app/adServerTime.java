/*
 * Field positions of a server time record: the type header, two sub-command fields, then TIME,
 * giving LENGTH 4.
 */
package ipot.android.app;

final class adServerTime
{
	private static int		idx					= 0;
	
	public final static int	RECORD_TYPE_HEADER	= idx++;
	
	public final static int	SUB_CMD_0			= idx++;
	public final static int	SUB_CMD_1			= idx++;
	public final static int	TIME				= idx++;
	public final static int	LENGTH				= idx;
}
