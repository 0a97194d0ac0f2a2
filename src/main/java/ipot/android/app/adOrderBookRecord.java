/*
 * Numbers the four shared order book header fields 0 to 3; LENGTH, which is 4, is where the other
 * record layouts begin.
 */
package ipot.android.app;

final class adOrderBookRecord 
{
	private static int idx=0;
	
	public  final static int RECORD_TYPE_HEADER;
	public  final static int SUB_CMD;
	public  final static int SEC;
	public  final static int BOARD;
	public  final static int LENGTH;
	
	static
	{
		RECORD_TYPE_HEADER=idx++;
		SUB_CMD=idx++;
		SEC=idx++;
		BOARD=idx++;
		LENGTH=idx;
	}
}
