/*
 * Assigns int slot indexes from 0 with no query-header offset, so RECORD_TYPE_HEADER is 0, CODE is
 * 1, STIME is 9 and LENGTH is 10.
 */
package ipot.android.app;

final class adJCIIndexRecord {
	
	private static int idx = 0;
	
	public static final int RECORD_TYPE_HEADER = idx++;
	
	public static final int CODE = idx++;
	
	public static final int PREV = idx++;
	public static final int LAST = idx++;
	
	public static final int CHG = idx++;
	public static final int PCHG = idx++;
	
	public static final int OPEN = idx++;
	public static final int HIGH = idx++;
	public static final int LOW = idx++;
	
	public static final int STIME = idx++;
	
	public static final int LENGTH = idx;
};
