/*
 * Numbers the fields of a version-info record from 0 upward in declaration order.
 */
package ipot.android.app;

final class adVersionInfoRecord {

	/**
	 * Static initializers run in text order, so each idx++ hands out the next index; inserting a
	 * constant shifts every later one, e.g. NEW_SHARE is now 17.
	 */
	static private int idx = 0;
	public static final int RTH			= idx++;
	public static final int SC0			= idx++;
	public static final int SC1			= idx++;
	public static final int VER			= idx++;
	public static final int BUILT		= idx++;
	public static final int SIZE		= idx++;
	public static final int URL_ZIP		= idx++;
	public static final int MSG			= idx++;
	public static final int SPLIT		= idx++;
	public static final int URL_NEW		= idx++;
	public static final int LOCAL_VER	= idx++;
	public static final int LOGIN_REGULER = idx++;
	public static final int LOGIN_SYARIAH = idx++;
	public static final int AREA_REGULER  = idx++;
	public static final int AREA_SYARIAH  = idx++;
	public static final int URL_REGULER  = idx++;
	public static final int URL_SYARIAH  = idx++;
	public static final int NEW_SHARE	 = idx++;
	
	/**
	 * Read after the last increment, so LENGTH is 18, the field count.
	 */
	public static final int LENGTH		= idx;
}
