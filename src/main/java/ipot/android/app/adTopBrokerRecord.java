package ipot.android.app;

final class adTopBrokerRecord {
	/**
	 * Fields follow the adQueryBody header, and declaration order sets each index, so reordering
	 * shifts every later field.
	 */
	private static int idx = adQueryBody.LENGTH;
	
	//Broker Code
	public static final int CODE = idx++;
	
	//Broker Name
	public static final int NAME = idx++;
	
	//Buy Volume
	public static final int BVOL = idx++;
	
	//Sell Volume
	public static final int SVOL = idx++;
	
	//Total Volume
	public static final int TVOL = idx++;
	
	//Buy Value
	public static final int BVAL = idx++;
	
	//Sell Value
	public static final int SVAL = idx++;
	
	//Total Value
	public static final int TVAL = idx++;
	
	//Buy Frequency
	public static final int BFREQ = idx++;
	
	//Sell Frequency
	public static final int SFREQ = idx++;
	
	//Total Frequency
	public static final int TFREQ = idx++;
	
	/**
	 * One past TFREQ; the minimum size of a complete record.
	 */
	public static final int LENGTH = idx;
}
