/*
 * Assigns two field indices continuing after adQueryBody.LENGTH, plus the resulting record length.
 */
package ipot.android.app;

final class adBrokerDataRecord {
	
	private static int idx = adQueryBody.LENGTH;
	
	 public static final int CODE = idx++ ;
	 public static final int NAME = idx++ ;
	 
	 public static final int LENGTH = idx;
}
