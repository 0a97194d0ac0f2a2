/*
 * Gives the field positions of a done-summary record, numbered on from adQueryBody.LENGTH; LENGTH
 * is the smallest list BroadcastMessage accepts.
 */
package ipot.android.app;

final class adDoneSummaryRecord {
	private static int idx = adQueryBody.LENGTH;
	
	public final static int PRICE		= idx++;
	public final static int BVOL		= idx++;
	public final static int SVOL		= idx++;
	public final static int BFREQ		= idx++;
	public final static int SFREQ		= idx++;
	
	public final static int LENGTH		= idx;
}
