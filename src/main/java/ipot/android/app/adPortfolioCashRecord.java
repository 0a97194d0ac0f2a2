/*
 * Fixes the field positions inside a portfolio cash record, which arrives as a list of strings.
 * adPortfolioFragment reads fields by these indexes and checks record size against LENGTH.
 */
package ipot.android.app;

final class adPortfolioCashRecord
{
	/**
	 * Static initialisers run in source order, so each constant gets the next index:
	 * RECORD_TYPE_HEADER is 0, ACCOUNT_NO is 1, and so on. Inserting or moving a line shifts every
	 * index after it.
	 */
	private static int idx = 0;
	/* PORTFOLIO CASH RECORD */
	public static final int RECORD_TYPE_HEADER			= idx++;
	public static final int ACCOUNT_NO					= idx++;
	public static final int CASH_IN_HAND				= idx++;
	public static final int CASH_UNSETTLED				= idx++;
	public static final int BUY_ORDER					= idx++;
	public static final int BUY_DONE					= idx++;
	public static final int SELL_ORDER					= idx++;
	public static final int SELL_DONE					= idx++;
	public static final int REMAINING_BUYING_LIMIT		= idx++;
	public static final int REMAINING_CREDIT_LIMIT		= idx++;
	public static final int SHORT_POSITION 				= idx++;
	public static final int POTENSIAL_CASH 				= idx++;
	public static final int POTENSIAL_EQUITY 			= idx++;
	public static final int CREDIT_LIMIT 				= idx++;
	public static final int BASIC_LIMIT 				= idx++;
	public static final int REMAINING_LIMIT 			= idx++;
	public static final int FREE_SPACE 					= idx++;
	public static final int POTENSIAL_MARGIN_RATIO 		= idx++;
	public static final int REAL_MARKET_TO_MARKET 		= idx++;
	public static final int REAL_CASH_BALANCE 			= idx++;
	public static final int REAL_VALUATION 				= idx++;
	public static final int REAL_MARGIN_RATIO 			= idx++;
	public static final int ACCOUNT_NAME 				= idx++;
	public static final int CASH_UNSETTLED_DATE_T0 		= idx++;
	public static final int CASH_UNSETTLED_VALUE_T0		= idx++;
	public static final int CASH_UNSETTLED_DATE_T1 		= idx++;
	public static final int CASH_UNSETTLED_VALUE_T1		= idx++;
	public static final int CASH_UNSETTLED_DATE_T2 		= idx++;
	public static final int CASH_UNSETTLED_VALUE_T2		= idx++;
	/**
	 * Equals the number of fields declared above, 29, because it reads idx without incrementing
	 * it. Records shorter than this are ignored.
	 */
	public static final int LENGTH 						= idx;
}
