/*
 * Numbers the fields of an order book order record after the four header fields: PRICE is 4,
 * BEST_OFFER_VOL is 12 and LENGTH is 13.
 */
package ipot.android.app;

final class adOrderBookOrderRecord 
{
	private static int idx;
	
	public final static int PRICE;
	public final static int ORDER;
	public final static int LEFT;
	public final static int FREQ;
	public final static int TOTAL_LEFT_VOL;
	public final static int BEST_BID_PRICE;
	public final static int BEST_OFFER_PRICE;
	public final static int BEST_BID_VOL;
	public final static int BEST_OFFER_VOL;
	public final static int LENGTH;
	
	static
	{
		idx=adOrderBookRecord.LENGTH;
		
		PRICE=idx++;
		ORDER=idx++;
		LEFT=idx++;
		FREQ=idx++;
		TOTAL_LEFT_VOL=idx++;
		BEST_BID_PRICE=idx++;
		BEST_OFFER_PRICE=idx++;
		BEST_BID_VOL=idx++;
		BEST_OFFER_VOL=idx++;
		
		LENGTH=idx;
	}
}
