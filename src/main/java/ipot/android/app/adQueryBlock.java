package ipot.android.app;

/**
 * Header fields that open a query reply. LENGTH, 7, is the first index of the record-specific
 * fields, as used by adPrevYearQuarterBSISRecord.
 */
final class adQueryBlock
{
	private static int idx=0;

	public static final int RECORD_TYPE_HEADER	= idx++;
	public static final int ID_0				= idx++;
	public static final int ID_1				= idx++;
	public static final int REQ_ID				= idx++;
	public static final int CMD					= idx++;
	public static final int RESULT_TOTAL		= idx++;
	public static final int RESULT_SEQ			= idx++;
/*
	[0] = Record type header
	[1] = ID #0
	[2] = ID #1
	[3] = Request ID
	[4] = Command
	[5] = Result total
	[6] = Result sequence
*/
	public static final int LENGTH	= idx;	
}
