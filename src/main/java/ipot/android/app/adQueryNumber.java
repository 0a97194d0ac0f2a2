package ipot.android.app;

/**
 * Sequence characters are handed out in declaration order starting at '!'. Reordering or inserting
 * a field shifts every later value. STOCK_DATA is '!' (0x21), BROKER_SUMMARY_0 is '"', and
 * TARGET_PRICE is 0x21 + 24 = '9'.
 */
final class adQueryNumber
{
	/**
	 * Static initializers run top to bottom. Each idx++ gives out the current char and then
	 * advances, so idx ends one past the last field.
	 */
	private static char								idx								= '!';
	
	// 1. Stock Data
	public final static char						STOCK_DATA						= idx++;
	
	// 2. Broker Summary #0
	public final static char						BROKER_SUMMARY_0				= idx++;
	
	// 3. Broker Summary #1
	public final static char						BROKER_SUMMARY_1				= idx++;
	
	// 4. Market Statistic #0
	public final static char						MARKET_STATISTIC_0				= idx++;
	
	// 5. Market Statistic #1
	public final static char						MARKET_STATISTIC_1				= idx++;

	// 6. Market Statistic #2
	public final static char						MARKET_STATISTIC_2				= idx++;

	// 7. Broker Data
	public final static char						BROKER_DATA						= idx++;

	// 8. Top Broker
	public final static char						TOP_BROKER						= idx++;
	
	// 9. Stock Activity by Broker
	public final static char						STOCK_ACTIVITY_BY_BROKER		= idx++;
	
	// 10. Top Stock
	public final static char						TOP_STOCK 						= idx++;
	
	// 11. Chart
	public final static char						CHART							= idx++;
	
	// 12. News List
	public final static char						NEWS_LIST						= idx++;

	// 13. News Content
	public final static char						NEWS_CONTENT					= idx++;

	// 14. Last 52 Week High Low
	public final static char						LAST_52_WEEK_HIGH_LOW			= idx++;
	
	// 15. Current Year High Low
	public final static char						CURRENT_YEAR_HIGH_LOW			= idx++;
	
	// 16. Previous Price Current Year
	public final static char						PREVIOUS_PRICE_CURRENT_YEAR		= idx++;
	
	// 17. Stock Data All
	public final static char						STOCK_DATA_ALL					= idx++;
	
	// 18. Get Broker Summary Last Quarter
	public final static char						LAST_QUARTER_BSIS				= idx++;
	
	// 19. Get Broker Summary Previous Year Quarter
	public final static char						PREVIOUS_YEAR_QUARTER_BSIS		= idx++;
	
	// 20. Get Broker Summary Historical
	public final static char						HISTORICAL_BSIS					= idx++;

	// 21. Done Level by Stock
	public final static char						DONE_LEVEL_BY_STOCK 			= idx++;

	// 22. High Low Performance
	public final static char						HIGH_LOW_PERFORMANCE			= idx++;
	
	// 23. Regional Index
	public final static char						REGIONAL_INDEX					= idx++;
	
	// 24. Foreign Exchange
	public final static char						FOREIGN_EXCHANGE				= idx++;
	
	// 25. Target Price
	public final static char						TARGET_PRICE					= idx++;
}
