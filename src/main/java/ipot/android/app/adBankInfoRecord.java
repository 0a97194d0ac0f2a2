/*
 * Assigns consecutive int indexes 0 to 7 to the named slots, with LENGTH 8 as the slot count.
 */
package ipot.android.app;

final class adBankInfoRecord
{
	  /**
	   * Each idx++ yields the current value, then increments it.
	   */
	  private static int idx = 0;
	  public static final int RECORD_TYPE_HEADER 	= idx++;
	  public static final int SUB_CMD_0 			= idx++;
	  public static final int SUB_CMD_1 			= idx++;
	  public static final int REQ_ID 				= idx++;
	  public static final int BANK_NAME 			= idx++;
	  public static final int BANK_BRANCH 			= idx++;
	  public static final int BANK_ACCOUNT_NO		= idx++;
	  public static final int BANK_ACCOUNT_NAME		= idx++;

	  public static final int LENGTH 				= idx;
}
