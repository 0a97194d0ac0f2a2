/*
 * Field positions of a regional index record, counted from zero, with the record type first and
 * two sub-command fields before the data fields.
 */
package ipot.android.app;

final class adRegionalIndexRecord
{
	private static int	idx				= 0;
	
	public final static int	RECORD_TYPE_HEADER	= idx++;
	
	public final static int	SUB_CMD_0	= idx++;
	public final static int	SUB_CMD_1	= idx++;
	public final static int	CODE		= idx++;
	public final static int	DESC		= idx++;
	public final static int	VAL			= idx++;
	public final static int	CHG			= idx++;
	public final static int	PCHG		= idx++;
	public final static int	SEC			= idx++;
	
	/**
	 * LENGTH is the field count, nine, because idx stops one past SEC.
	 */
	public final static int	LENGTH		= idx;
}
