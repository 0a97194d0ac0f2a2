package ipot.android.app;

/**
 * Ids run from 0 to 18 with no gap or repeat. The # in each comment is the id value, so a new id
 * takes 19.
 */
final class adQueryID
{
	// #0 Broker Summary
	public final static int						BROKER_SUMMARY						= 0;
	
	// #1 market statistic
	public final static int						MARKET_STATISTIC					= 1;
	
	// #2 Chart
	public final static int						CHART								= 2;
	
	// #3 Regional Index
	public final static int						REGIONAL_INDEX						= 3;
	
	// #4 Foreign Exchange
	public final static int						FOREIGN_EXCHANGE					= 4;

	// #5 Jakarta Composite Index
	public final static int						JCI									= 5;
	
	// #6 Foreign Domestic Buy Sell
	public final static int						FD_BUY_SELL							= 6;
	
	// #7 Market Summary
	public final static int						MARKET_SUMMARY						= 7;
	
	// #8 News List
	public final static int						NEWS_LIST							= 8;
	
	// #9 news content
	public final static int						NEWS_CONTENT						= 9;
	
	// #10 Fundamental
	public final static int						FUNDAMENTAL							= 10;

	// #11 Top Broker
	public final static int						TOP_BROKER							= 11;
	
	// #12 Top Stock
	public final static int						TOP_STOCK							= 12;
	
	// #13 Target Price
	public final static int						TARGET_PRICE						= 13;

	// #14 Done Summary
	public final static int						DONE_SUMMARY						= 14;
	
	// #15 Stock Activity
	public final static int						STOCK_ACTIVITY						= 15;

	// #16 Transaction Summary
	public final static int						TRANSACTION_SUMMARY					= 16;
	
	/**
	 * #17 High Low Performance. SECTOR_CHART follows as the last id, 18.
	 */
	public final static int						HIGH_LOW_PERFORMANCE				= 17;
	
	// #18 Sector Chart
	public final static int						SECTOR_CHART						= 18;
}
