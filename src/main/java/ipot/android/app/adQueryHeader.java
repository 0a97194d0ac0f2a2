package ipot.android.app;

/**
 * Single-character headers that start each query. The server matches on the value, so each one
 * must stay unique and unchanged. HISTORICAL_BSIS is 0x20, a space, so trimming a command would
 * drop it.
 */
final class adQueryHeader
{
	// for Stock Data
	public final static char					STOCK_DATA							= 'J';
	
	// for Stock Activity by Broker
	public final static char					STOCK_ACTIVITY_BY_BROKER			= '\\';
	
	// for Top Stock
	public final static char					TOP_STOCK							= 'D';
	
	// for Transaction Summary
	public final static char					TRANSACTION_SUMMARY 				= (char) 0x9D;
	
	// for Stock Activity Buy
	public final static char					STOCK_ACTIVITY_BUY 					= (char) 0x93;
	
	// for Stock Activity Sell
	public final static char					STOCK_ACTIVITY_SELL 				= (char) 0x94;
	
	// for Stock Last Price
	public final static char					STOCK_LAST_PRICE 					= 'i';
	
	// for Done Summary
	public final static char					DONE_SUMMARY 						= 'X';
	
	// for Top Broker
	public final static char					TOP_BROKER 							= 'B';
	
	// for News List
	public final static char					NEWS_LIST 							= 'j';
	
	public final static char					NEWS_CONTENT 						= 'k';
	
	// for Market Summary
	public final static char					MARKET_SUMMARY 						= 'g';
	
	// for Stock Data All
	public final static char					STOCK_DATA_ALL						= 'w';
	
	// for Chart
	public final static char					CHART 								= 'O';
	
	// for Sector's Chart
	public final static char					SECTOR_CHART 						= 0x9E;
	
	// request Historical Broker Summary
	public final static char					HISTORICAL_BSIS						= 0x20;
	
	// request Last Quarter Broker Summary
	public final static char					LAST_QUARTER_BSIS					= 0x22;
	
	// request Previous Year Quarter Broker Summary
	public final static char					PREVIOUS_YEAR_QUARTER_BSIS			= 0x21;
	
	public final static char					FUNDAMENTAL							= 0x25;

	public final static char					JCI_TODAY							= 'S';
	
	public final static char					BROKER_DATA							= 'a';
	
	// request Last 52 Week High Low
	public final static char					LAST_52_WEEK_HIGH_LOW				= 'p';
	
	// request Current Year High Low
	public final static char					CURRENT_YEAR_HIGH_LOW				= 'm';
	
	// request Previous Price Current Year
	public final static char					PREVIOUS_PRICE_CURRENT_YEAR			= 'v';
	
	public final static char					FD_BUY_SELL							= 'h';
	
	public final static char					BAS_BUY								= 'Y';
	public final static char					BAS_SELL							= 'Z';
	
	/**
	 * Codes 0x80 and above are outside ASCII: this one, TARGET_PRICE, TRANSACTION_SUMMARY, both
	 * stock activity headers and SECTOR_CHART. WriteSSL2 sends each of them as one ISO-8859-1
	 * byte.
	 */
	public final static char					HIGH_LOW_PERFORMANCE				= 0x91;
	
	public final static char					REGIONAL_INDEX						= 0x79;
	
	public final static char					FOREIGN_EXCHANGE					= 0x7A;
	
	public final static char					TARGET_PRICE						= (char) 0x8E;
}
