/*
 * Gives each record field its position, 0 through 19, in declaration order through the shared
 * counter idx, and LENGTH the field count, 20; inserting a constant shifts every later index.
 */
package ipot.android.app;

final class adDoneListRecord
{
	private static int idx = 0;
	public static final int 
		RECORD_TYPE_HEADER	= idx++,
		SUB_CMD_0			= idx++,
		SUB_CMD_1			= idx++,
		REF_ID				= idx++,
		ACCOUNT_NO			= idx++,
		ID_REQUEST			= idx++,
		ID_RELEASE			= idx++,
		SEQ					= idx++,
		TIME_MATCH			= idx++,
		BUY_SELL			= idx++,
		SEC					= idx++,
		BOARD				= idx++,
		PRICE				= idx++,
		SHARE				= idx++,
		JATS_MY_ORDER_NO	= idx++,
		JATS_CP_ORDER_NO	= idx++,
		CP_BROKER			= idx++,
		CP_DEALER			= idx++,
		JATS_TRADE_NO		= idx++,
		USER_INFO			= idx++,
		LENGTH				= idx;
}
