/*
 * Gives each activity screen and fragment its own int identifier. All values share the 0x022000
 * prefix and differ only in the last two hex digits. Activity IDs run from 0x02200000 to
 * 0x02200033 and fragment IDs from 0x02200034 to 0x02200049, so the two groups never collide.
 * Declaration order does not follow value order, so no code should assume the constants are
 * consecutive or sorted.
 */
package ipot.android.app;

final class adWindowID {

	/**
	 * Values in this block are out of sequence, so before adding one, check it against every
	 * existing value rather than adding one to the line above.
	 */
	public static final int ID_NEWS_LIST_ACTIVITY		= 0x02200011;
	public static final int ID_NEWS_CONTENT_ACTIVITY	= 0x02200012;
	public static final int ID_HOME_ACTIVITY			= 0x02200010;
	public static final int ID_MAIN_MENU_ACTIVITY		= 0x02200013;
	public static final int ID_BUY_ACTIVITY				= 0x02200014;
	public static final int ID_SELL_ACTIVITY			= 0x02200015;
	public static final int ID_ORDER_ACTIVITY			= 0x02200016;
	public static final int ID_FUNDAMENTAL_ACTIVITY		= 0x02200017;
	public static final int ID_TOP_BROKER_ACTIVITY		= 0x02200018;
	public static final int ID_TOP_STOCK_ACTIVITY		= 0x02200019;
	/**
	 * The stock summary group holds the lowest values, 0x02200000 to 0x02200002, even though it is
	 * declared after screens with higher ones.
	 */
	public static final int ID_STOCK_SUMMARY_ACTIVITY	= 0x02200000;
	public static final int ID_STOCK_SUMMARY_ACTIVITY_0 = 0x02200001;
	public static final int ID_STOCK_SUMMARY_ACTIVITY_1 = 0x02200002;
	public static final int ID_ORDER_BOOK_ACTIVITY		= 0x02200003;
	public static final int ID_BROKER_SUMMARY_ACTIVITY	= 0x02200004;
	public static final int ID_DONE_SUMMARY_ACTIVITY	= 0x02200005;
	public static final int ID_ORDER_PLACED_ACTIVITY	= 0x02200006;
	public static final int ID_ORDER_MATCHED_ACTIVITY	= 0x02200007;
	public static final int ID_PORTFOLIO_ACTIVITY		= 0x02200008;
	/**
	 * No value uses A to F in its last two hex digits, so the next value used after 0x02200009 is
	 * 0x02200010.
	 */
	public static final int ID_LIVE_TRADE_ACTIVITY		= 0x02200009;
	public static final int ID_TARGET_PRICE_ACTIVITY	= 0x02200020;
	public static final int ID_STOCK_ACTIVITY_ACTIVITY	= 0x02200021;
	public static final int ID_MARKET_STATISTIC_ACTIVITY= 0x02200022;
	public static final int ID_CHART_ACTIVITY			= 0x02200023;
	public static final int ID_RI_PERFORMANCE_ACTIVITY	= 0x02200024;
	public static final int ID_MESSAGE_ACTIVITY			= 0x02200025;
	public static final int ID_MSG_DETAIL_ACTIVITY		= 0x02200026;
	/**
	 * Compose and add-contact are declared in the opposite order to their values: compose is
	 * 0x02200028 and add-contact is 0x02200027.
	 */
	public static final int ID_COMPOSE_ACTIVITY			= 0x02200028;
	public static final int ID_ADD_CONTACT_ACTIVITY		= 0x02200027;
	public static final int ID_LOGIN_USER_ACTIVITY		= 0x02200029;
	public static final int ID_LOGIN_PIN_ACTIVITY		= 0x02200030;
	public static final int ID_CASH_DEPOSIT_ACTIVITY	= 0x02200031;
	public static final int ID_CASH_WITHDRAW_ACTIVITY	= 0x02200032;
	public static final int ID_ATM_TASK_LIST_ACTIVITY	= 0x02200033;
	
	/**
	 * Fragment IDs start at 0x02200034, one past the last activity value 0x02200033. They are also
	 * scattered: home at 0x02200041 sits between fundamental at 0x02200040 and top stock at
	 * 0x02200042, and the highest is top broker at 0x02200049.
	 */
	public static final int ID_MAIN_MENU_FRAGMENT        = 0x02200034;
	public static final int ID_HOME_FRAGMENT             = 0x02200041;
	public static final int ID_STOCK_SUMMARY_FRAGMENT    = 0x02200036;
	public static final int ID_ORDER_BOOK_FRAGMENT       = 0x02200035;
	public static final int ID_BROKER_SUMMARY_FRAGMENT   = 0x02200038;
	public static final int ID_LIVE_TRADE_FRAGMENT	     = 0x02200037; 
	public static final int ID_DONE_SUMMARY_FRAGMENT	 = 0x02200044; 
	public static final int ID_MARKET_STATISTIC_FRAGMENT = 0x02200046;
	public static final int ID_CHART_FRAGMENT 		     = 0x02200048;
	public static final int ID_RI_PERFORMANCE_FRAGMENT   = 0x02200047;
	public static final int ID_STOCK_ACTIVITY_FRAGMENT   = 0x02200045;
	public static final int ID_NEWS_FRAGMENT   		     = 0x02200039;
	public static final int ID_FUNDAMENTAL_FRAGMENT 	 = 0x02200040;
	public static final int ID_TOP_STOCK_FRAGMENT 		 = 0x02200042;
	public static final int ID_TOP_BROKER_FRAGMENT 		 = 0x02200049;
	public static final int ID_TARGET_PRICE_FRAGMENT 	 = 0x02200043;
	
}
