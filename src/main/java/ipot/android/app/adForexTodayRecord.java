/*
 * Gives list indexes for a forex-today reply, starting after the adQueryBody header; LENGTH is one
 * past LOW.
 */
package ipot.android.app;

final class adForexTodayRecord {
	private static int idx = adQueryBody.LENGTH;
	
	public final static int CODE		= idx++;
	public final static int VAL			= idx++;
	public final static int CHG			= idx++;
	public final static int BID			= idx++;
	public final static int OFFER		= idx++;
	public final static int HIGH		= idx++;
	public final static int LOW			= idx++;
	
	public final static int LENGTH		= idx;
}
