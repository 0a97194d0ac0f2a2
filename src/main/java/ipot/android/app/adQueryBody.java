package ipot.android.app;

/**
 * Query header without the two ID fields. LENGTH, 5, is where the record-specific fields start.
 */
final class adQueryBody
{
	private static int idx=0;

	public static final int RECORD_TYPE_HEADER	= idx++;
	public static final int REQ_ID				= idx++;
	public static final int CMD					= idx++;
	public static final int RESULT_TOTAL		= idx++;
	public static final int RESULT_SEQ			= idx++;
/*
	[0] = Record type header
	[1] = Request ID
	[2] = Command
	[3] = Result total
	[4] = Result sequence
*/
	public static final int LENGTH	= idx;	
}
