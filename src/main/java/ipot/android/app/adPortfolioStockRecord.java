/*
 * Gives names to the field positions of a portfolio stock record, which arrives as a list of
 * strings. Each constant is the index of one field. LENGTH is the smallest list size that holds
 * every named field; adPortfolioV2 checks a record against it before reading any field.
 */
package ipot.android.app;

final class adPortfolioStockRecord
{
	/**
	 * The initializers run in declaration order and each one bumps this counter, so the constants
	 * take 0, 1, 2 and so on as written. Inserting, removing or reordering a line shifts every
	 * index after it and changes LENGTH.
	 */
	private static int idx=0;

	public static final int RECORD_TYPE_HEADER	= idx++;
	public static final int ACCOUNT_NO			= idx++;
	public static final int SEC					= idx++;
	public static final int AVERAGE				= idx++;
	public static final int IN_HAND				= idx++;
	public static final int UNSETTLED			= idx++;
	public static final int BUY_ORDER			= idx++;
	public static final int BUY_DONE			= idx++;
	public static final int SELL_ORDER			= idx++;
	public static final int SELL_DONE			= idx++;
	/**
	 * Unnamed slots keep the later fields at their positions. FREE_SPACE_9 is index 10, one more
	 * than its suffix, because the record type header takes index 0.
	 */
	public static final int FREE_SPACE_9		= idx++;
	public static final int LAST_PRICE			= idx++;
	public static final int QUANTITY_BALANCE	= idx++;
	public static final int VALUE				= idx++;
	public static final int GAIN_LOSS			= idx++;
	public static final int P_GAIN_LOSS			= idx++;
	public static final int HAIRCUT_VALUE		= idx++;
	public static final int FREE_SPACE_16		= idx++;
	public static final int FREE_SPACE_17		= idx++;
	public static final int FREE_SPACE_18		= idx++;
	public static final int FREE_SPACE_19		= idx++;
	public static final int FREE_SPACE_20		= idx++;
	public static final int FREE_SPACE_21		= idx++;
	public static final int FREE_SPACE_22		= idx++;
	public static final int FREE_SPACE_23		= idx++;
	public static final int FREE_SPACE_24		= idx++;
	public static final int FREE_SPACE_25		= idx++;
	public static final int FREE_SPACE_26		= idx++;
	/**
	 * AVAILABLE is index 28, the last field, so LENGTH, which is read after it, is 29.
	 */
	public static final int AVAILABLE			= idx++;
/*
	[0] = Record type
	[1] = Account no
	[2] = SEC
	[3] = Average
	[4] = In hand
	[5] = Unsettled
	[6] = Buy order
	[7] = Buy done
	[8] = Sell order
	[9] = Sell done
	[10] = -
	[11] = Last price
	[12] = Quantity balance
	[13] = Value
	[14] = Gain/loss
	[15] = % Gain/loss
	[16] = HairCut Value
	[17] = -
	[18] = -
	[19] = -
	[20] = -
	[21] = -
	[22] = -
	[23] = -
	[24] = -
	[25] = -
	[26] = -
	[27] = -
	[28] = Available
*/
	public static final int LENGTH	= idx;
}
