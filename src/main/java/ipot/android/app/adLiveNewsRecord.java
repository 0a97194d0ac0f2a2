/*
 * Field indexes for a live news message list, starting at 0 with the record-type header; each
 * field takes the next index, so KEYWORD is 8 and LENGTH, the field count, is 9.
 */
package ipot.android.app;

final class adLiveNewsRecord
{
	private static int idx = 0;
	
	public static final int RECORD_TYPE_HEADER          = idx++;
	public static final int SUB_CMD_0                   = idx++;
	public static final int SUB_CMD_1                   = idx++;
	public static final int SDATE                       = idx++;
	public static final int STIME                       = idx++;
	public static final int SOURCE                      = idx++;
	public static final int MSG_NO                      = idx++;
	public static final int TITLE                       = idx++;
	public static final int KEYWORD						= idx++;
	public static final int LENGTH                      = idx;
}
