/*
 * Numbers the news list fields right after the adQueryBody fields, so DATE equals
 * adQueryBody.LENGTH and LENGTH is six past it.
 */
package ipot.android.app;

final class adNewsListRecord
{
	private static int idx;
	
    public final static int DATE;
    public final static int TIME;
    public final static int SOURCE;
    public final static int NUMBER;
    public final static int TITLE;
    public final static int KEYWORD;
    public final static int LENGTH;

    static
    {
        idx=adQueryBody.LENGTH;

        DATE=idx++;
        TIME=idx++;
        SOURCE=idx++;
        NUMBER=idx++;
        TITLE=idx++;
        KEYWORD=idx++;

        LENGTH=idx;
    }
}
