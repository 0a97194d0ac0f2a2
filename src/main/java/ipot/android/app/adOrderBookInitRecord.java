/*
 * Numbers the fields of an order book init record after the four shared header fields, so PREV is
 * 4, DATA is 15 and LENGTH is 16.
 */
package ipot.android.app;

final class adOrderBookInitRecord 
{
	private static int idx;

	public final static int PREV;
	public final static int OPEN;
	public final static int LAST;
	public final static int HIGH;
	public final static int LOW;
	public final static int AVG;
	public final static int TOTAL_FREQ;
	public final static int TOTAL_BID_VOL;
	public final static int TOTAL_OFFER_VOL;
	public final static int TOTAL_VOL;
	public final static int TOTAL_VAL;
	public final static int DATA;
	public final static int LENGTH;
	
	static
	{
		// Reading adOrderBookRecord.LENGTH initializes that class first, so the base is already 4
		// here.
		idx=adOrderBookRecord.LENGTH;

		PREV=idx++;;
		OPEN=idx++;;
		LAST=idx++;;
		HIGH=idx++;;
		LOW=idx++;;
		AVG=idx++;;
		TOTAL_FREQ=idx++;;
		TOTAL_BID_VOL=idx++;
		TOTAL_OFFER_VOL=idx++;
		TOTAL_VOL=idx++;
		TOTAL_VAL=idx++;
		DATA=idx++;
		LENGTH=idx;
	}
}
