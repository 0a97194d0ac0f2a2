/*
 * Gives list indexes for a foreign-exchange record, starting at 0, so the record carries its own
 * type and sub-command fields instead of following adQueryBody.
 */
package ipot.android.app;

final class adForeignExchangeRecord {
	private static int idx = 0;
	
	public final static int RECORD_TYPE_HEADER	= idx++;
	public final static int SUB_CMD_0			= idx++;
	public final static int SUB_CMD_1			= idx++;
	public final static int CODE				= idx++;
	public final static int LAST				= idx++;
	public final static int CHG					= idx++;
	public final static int BID					= idx++;
	public final static int OFFER				= idx++;
	public final static int HIGH				= idx++;
	public final static int LOW					= idx++;
	public final static int SEC					= idx++;
	
	/**
	 * LENGTH equals the field count, 11, and is the smallest valid list size.
	 */
	public final static int LENGTH				= idx;
}
