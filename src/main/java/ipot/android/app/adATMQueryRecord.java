/*
 * Gives each named record position a consecutive int index starting at zero, so RTH is 0 and
 * TRIGGER_MSG is 20.
 */
package ipot.android.app;

final class adATMQueryRecord {
	/**
	 * Static initialisers run in textual order, so each idx++ hands out the next value; inserting
	 * or reordering a constant shifts every later index.
	 */
	private static int idx=0;
	public static final int RTH=idx++;
	public static final int SC0=idx++;
	public static final int SC1=idx++;
	public static final int SC2=idx++;
	public static final int REF_ID=idx++;
	public static final int TRIGGER_ID=idx++;
	public static final int CUST_CODE=idx++;
	public static final int TOLID=idx++;
	public static final int TRIGGER_PARAM=idx++;
	public static final int ACTION_PARAM=idx++;
	public static final int NOTIF_PARAM=idx++;
	public static final int LIVE_TIME=idx++;
	public static final int STATUS=idx++;
	public static final int CREATOR_LID=idx++;
	public static final int CREATE_STAMP=idx++;
	public static final int EDIT_STAMP=idx++;
	public static final int LFIRE_STAMP=idx++;
	public static final int FIRE_COUNT=idx++;
	public static final int REMAIN_REPEAT=idx++;
	public static final int TRIGGER_STATUS=idx++;
	public static final int TRIGGER_MSG=idx++;
	/**
	 * LENGTH reads idx without incrementing it, giving 21.
	 */
	public static final int LENGTH=idx;
}
