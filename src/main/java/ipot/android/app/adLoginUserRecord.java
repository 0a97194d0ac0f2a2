/*
 * Gives six record fields consecutive indexes 0 to 5 from a shared counter, and LENGTH is their
 * count, 6.
 */
package ipot.android.app;

final class adLoginUserRecord{

	private static int idx=0;
	public static final int RECORD_TYPE_HEADER=idx++;
	public static final int SUB_CMD_0=idx++;
	public static final int SUB_CMD_1=idx++;
	public static final int LAST_ABILITY=idx++;
	public static final int SESSION_ID=idx++;
	public static final int NEW_ABLITY=idx++;
	public static final int LENGTH=idx;

}
