/*
 * Assigns consecutive int indexes 0 to 9, one per named slot, and sets LENGTH to 10, the slot
 * count.
 */
package ipot.android.app;

final class adAccountListRecord
{
	  /**
	   * Fields initialize in textual order, so inserting a constant shifts every later index.
	   */
	  private static int idx = 0;
	  public static final int RECORD_TYPE_HEADER 	= idx++;
	  public static final int SUB_CMD_0 			= idx++;
	  public static final int SUB_CMD_1 			= idx++;
	  public static final int REF_ID 				= idx++;
	  public static final int ACCOUNT_NO 			= idx++;
	  public static final int ACCOUNT_TYPE 			= idx++;
	  public static final int ACCOUNT_NAME			= idx++;
	  public static final int ACCOUNT_ID			= idx++;
	  public static final int ACCOUNT_INITIAL		= idx++;
	  public static final int FREE_SPACE_9			= idx++;

	  public static final int LENGTH 				= idx;
}
