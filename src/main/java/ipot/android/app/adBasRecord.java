/*
 * Numbers its four slots from adQueryBody.LENGTH onward, so BROKER_CODE equals that length and
 * LENGTH is four past it.
 */
package ipot.android.app;

final class adBasRecord
{
	  private static int idx = adQueryBody.LENGTH;
	  public static final int BROKER_CODE			= idx++;
	  public static final int TOTAL_VOL				= idx++;
	  public static final int TOTAL_VAL				= idx++;
	  public static final int UNKNOWN				= idx++;
	  public static final int LENGTH               	= idx;
}
