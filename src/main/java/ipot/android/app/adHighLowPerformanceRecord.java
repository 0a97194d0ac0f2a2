/*
 * Assigns int slot indexes for high/low performance data, starting after adQueryBody.LENGTH rather
 * than adQueryBlock.LENGTH. After SEC, a no-trade slot and the current last date and price come
 * eight periods, from today to all time. Each period takes six slots (open, high and low), with
 * each date followed by its price.
 */
package ipot.android.app;

final class adHighLowPerformanceRecord {
	
	/**
	 * Each initializer reads and advances idx in textual order, so SEC equals adQueryBody.LENGTH.
	 */
	private static int idx = adQueryBody.LENGTH;
	
	public static final int SEC = idx++;
	
	public static final int NO_TRADE_TODAY = idx++;
	
	public static final int CURRENT_LAST_DATE = idx++;
	public static final int CURRENT_LAST_PRICE = idx++;
	
	/**
	 * A period block starts at SEC + 4 + 6 × k, with k counting from 0 for today, and each price
	 * is its date's index + 1. For example, OPEN_DATE_ONE_MONTH is SEC + 16 and
	 * LOW_PRICE_ONE_MONTH is SEC + 21.
	 */
	public static final int OPEN_DATE_TODAY = idx++;
	public static final int OPEN_PRICE_TODAY = idx++;	
	public static final int HIGH_DATE_TODAY = idx++;
	public static final int HIGH_PRICE_TODAY = idx++;
	public static final int LOW_DATE_TODAY = idx++;
	public static final int LOW_PRICE_TODAY = idx++;
	
	public static final int OPEN_DATE_ONE_WEEK = idx++;
	public static final int OPEN_PRICE_ONE_WEEK = idx++;	
	public static final int HIGH_DATE_ONE_WEEK = idx++;
	public static final int HIGH_PRICE_ONE_WEEK = idx++;
	public static final int LOW_DATE_ONE_WEEK = idx++;
	public static final int LOW_PRICE_ONE_WEEK = idx++;
	
	public static final int OPEN_DATE_ONE_MONTH = idx++;
	public static final int OPEN_PRICE_ONE_MONTH = idx++;	
	public static final int HIGH_DATE_ONE_MONTH = idx++;
	public static final int HIGH_PRICE_ONE_MONTH = idx++;
	public static final int LOW_DATE_ONE_MONTH = idx++;
	public static final int LOW_PRICE_ONE_MONTH = idx++;

	public static final int OPEN_DATE_THREE_MONTH = idx++;
	public static final int OPEN_PRICE_THREE_MONTH = idx++;	
	public static final int HIGH_DATE_THREE_MONTH = idx++;
	public static final int HIGH_PRICE_THREE_MONTH = idx++;
	public static final int LOW_DATE_THREE_MONTH = idx++;
	public static final int LOW_PRICE_THREE_MONTH = idx++;
	
	public static final int OPEN_DATE_SIX_MONTH = idx++;
	public static final int OPEN_PRICE_SIX_MONTH = idx++;	
	public static final int HIGH_DATE_SIX_MONTH = idx++;
	public static final int HIGH_PRICE_SIX_MONTH = idx++;
	public static final int LOW_DATE_SIX_MONTH = idx++;
	public static final int LOW_PRICE_SIX_MONTH = idx++;
		
	public static final int OPEN_DATE_ONE_YEAR = idx++;
	public static final int OPEN_PRICE_ONE_YEAR = idx++;	
	public static final int HIGH_DATE_ONE_YEAR = idx++;
	public static final int HIGH_PRICE_ONE_YEAR = idx++;
	public static final int LOW_DATE_ONE_YEAR = idx++;
	public static final int LOW_PRICE_ONE_YEAR = idx++;
		
	public static final int OPEN_DATE_YTD = idx++;
	public static final int OPEN_PRICE_YTD = idx++;	
	public static final int HIGH_DATE_YTD = idx++;
	public static final int HIGH_PRICE_YTD = idx++;
	public static final int LOW_DATE_YTD = idx++;
	public static final int LOW_PRICE_YTD = idx++;

	public static final int OPEN_DATE_ALL_TIME = idx++;
	public static final int OPEN_PRICE_ALL_TIME = idx++;	
	public static final int HIGH_DATE_ALL_TIME = idx++;
	public static final int HIGH_PRICE_ALL_TIME = idx++;
	public static final int LOW_DATE_ALL_TIME = idx++;
	public static final int LOW_PRICE_ALL_TIME = idx++;
		
	/**
	 * There are 4 + 8 × 6 = 52 slots, so LENGTH is adQueryBody.LENGTH + 52.
	 */
	public static final int LENGTH = idx;
};
