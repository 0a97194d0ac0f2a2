/*
 * Field positions in a news content reply, numbered on from adQueryBody.LENGTH, so DATE sits at
 * that value and LENGTH is seven past it.
 */
package ipot.android.app;

final class adNewsContentRecord
{
    private static int idx = adQueryBody.LENGTH;

    public final static int DATE      = idx++;
    public final static int TIME      = idx++;
    public final static int SOURCE    = idx++;
    public final static int NUMBER    = idx++;

    public final static int TITLE     = idx++;
    public final static int KEYWORD   = idx++;

    public final static int CONTENT   = idx++;

    public final static int LENGTH    = idx;
}
