/*
 * Field indexes counted on from adQueryBody.LENGTH: TIME equals that length, INDEX is one more,
 * and LENGTH is two more.
 */
package ipot.android.app;

final class adJCITodayRecord
{
	private static int idx = adQueryBody.LENGTH;
	
	public static final int TIME                        = idx++;
	public static final int INDEX                       = idx++;
	
	public static final int LENGTH                      = idx;
}
