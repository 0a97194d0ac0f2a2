package ipot.android.app;

// order list record field index accessor class
final class adOrderListRecord
{
	/// header	
	private static int idx = 0;	
	/**
	 * Each index is its position in the record, counted from 0 in declaration order, so inserting
	 * or moving a field shifts every later index.
	 */
	public static final int RECORD_TYPE_HEADER 	= idx++;			// RECORD HEADER
	
	// sub command
	public static final int SUB_CMD_0 	= idx++;			// 'Q'
	public static final int SUB_CMD_1 	= idx++;			// 'O'	order list
	public static final int REF_ID		= idx++;			// ref id
		
	public static final int ACCOUNT_NO 	= idx++;			// account no
	public static final int TIME_REQUEST 	= idx++;		// orderreq time
	public static final int ID_REQUEST 	= idx++;		// orderreq id
	public static final int ID_RELEASE 	= idx++;		// release id
	public static final int TIME_RELEASE 	= idx++;
	
	public static final int BUY_SELL		= idx++;		// buysell
	public static final int SEC 			= idx++;		// security info
	public static final int BOARD 			= idx++;		// board info
	public static final int STATUS 		= idx++;			// order status
	public static final int PRICE_RELEASE	= idx++;		// release price
	
	public static final int SHARE_RELEASE= idx++;		// released shares
	public static final int SHARE_MATCHED= idx++;		// matched shares
	public static final int SHARE_OPEN	= idx++;		// open shares

	public static final int JATS_ORDER_NO	= idx++;	// jats order num
	
	public static final int MESSAGE 		= idx++;	// message
	public static final int USER_INFO 		= idx++;	// userinfo
	
	/**
	 * Field count, not incremented, so it equals the number of fields (20); order list records
	 * shorter than this are dropped.
	 */
	public static final int LENGTH 		= idx ;

}
