/*
 * Numbers the fields of an order book trade record after the four header fields: PRICE is 4,
 * TOTAL_OFFER_VOL is 16 and LENGTH is 17, the field count of a full trade record.
 */
package ipot.android.app;

final class adOrderBookTradeRecord
{
	private static int idx;
	
	public final static int PRICE;
	public final static int DONE;
	public final static int BID_LEFT;
	public final static int OFFER_LEFT;
	public final static int TOTAL_VOL;
	public final static int TOTAL_VAL;
	public final static int PREV;
	public final static int BEST_BID_PRICE;
	public final static int BEST_OFFER_PRICE;
	public final static int BEST_BID_VOL;
	public final static int BEST_OFFER_VOL;
	public final static int TOTAL_BID_VOL;
	public final static int TOTAL_OFFER_VOL;
	public final static int LENGTH;
	
	static
	{
		idx=adOrderBookRecord.LENGTH;
		
		PRICE=idx++;
		DONE=idx++;
		BID_LEFT=idx++;
		OFFER_LEFT=idx++;
		TOTAL_VOL=idx++;
		TOTAL_VAL=idx++;
		PREV=idx++;
		BEST_BID_PRICE=idx++;
		BEST_OFFER_PRICE=idx++;
		BEST_BID_VOL=idx++;
		BEST_OFFER_VOL=idx++;
		TOTAL_BID_VOL=idx++;
		TOTAL_OFFER_VOL=idx++;
		
		LENGTH=idx;
	}

}
