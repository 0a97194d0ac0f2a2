/*
 * Single-character codes compared with the first character of a message buffer's fields; for
 * example, the order screen needs field 0 to be REMOTE_TRADING and its first sub-command to be
 * QUERY_BLOCK.
 */
package ipot.android.app;

final class adPacketHeader
{
	public static final char RECORD_TYPE_HEADER_LOGIN				= 'K';
	public static final char RECORD_TYPE_HEADER_TIME				= 'I';
	public static final char RECORD_TYPE_HEADER_LIVE_NEWS			= 'L';
	public static final char RECORD_TYPE_HEADER_MESSAGING			= 'S';
	public static final char RECORD_TYPE_HEADER_ATM					= 'N';
	public static final char RECORD_TYPE_HEADER_COMPOSITE			= 'E';
	public static final char RECORD_TYPE_HEADER_STOCK_SUMMARY		= 'D';
	public static final char RECORD_TYPE_HEADER_TRADE				= 'B';
	public static final char RECORD_TYPE_HEADER_ORDER_BOOK			= 'C';
	public static final char RECORD_TYPE_HEADER_REGIDX_FOREX		= 'R';
	/**
	 * Lowercase codes are separate values; any comparison of these codes has to be case-sensitive.
	 */
	public static final char RECORD_TYPE_HEADER_PORTFOLIO_STOCK		= 'd';
	public static final char RECORD_TYPE_HEADER_PORTFOLIO_CASH		= 'e'; 
	public static final char RECORD_TYPE_HEADER_REMOTE_TRADING		= 'T';
	public static final char RECORD_TYPE_HEADER_QUERY_BLOCK			= 'Q';
	public static final char RECORD_TYPE_HEADER_QUERY				= 'G';
}
