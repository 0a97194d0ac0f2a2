/*
 * Assigns consecutive int slot indexes for fundamental data, starting at adQueryBlock.LENGTH so
 * these slots follow the query block's slots in one indexed record. LENGTH is one past the last
 * slot.
 */
package ipot.android.app;

final class adFundamentalRecord {
	
	/**
	 * Static initializers run top to bottom, so each idx++ takes the next number. Inserting or
	 * reordering a constant shifts every later index and LENGTH.
	 */
	private static int idx =adQueryBlock.LENGTH;
	
    public static final int SEC = idx++;
	
    public static final int QUARTER_DATE = idx++;
    public static final int QUARTER_PERIOD = idx++;
    
    public static final int DATA_CODE = idx++;
    
    public static final int LAST_PRICE = idx++;
    
    public static final int SHARE_OUT = idx++;
    public static final int CASH = idx++;
    public static final int TOTAL_ASSET = idx++;
    public static final int ST_BORROW = idx++;
    public static final int LT_BORROW = idx++;
    public static final int TOTAL_EQUITY = idx++;
    
    public static final int REVENUE = idx++;
    public static final int GROSS_PROFIT = idx++;
    public static final int OPERATING_PROFIT = idx++;
    public static final int NET_PROFIT = idx++;
    public static final int EBITDA = idx++;    
    public static final int INTEREST_EXPENSE = idx++;
    public static final int EPS = idx++;
    
    public static final int PER = idx++;
    public static final int BVPS = idx++;
    public static final int PBV = idx++;    
    public static final int ROA = idx++;
    public static final int ROE = idx++;
    public static final int EV_EBITDA = idx++;
    
    public static final int DEBT_EQUITY = idx++;
    public static final int DEBT_TOTAL_CAPITAL = idx++;
    public static final int DEBT_EBITDA = idx++;
    public static final int EBITDA_INTEREST_EXPENSE = idx++;
	
	/**
	 * There are 28 fields above, so LENGTH is adQueryBlock.LENGTH + 28.
	 */
	public static final int LENGTH = idx;
}
