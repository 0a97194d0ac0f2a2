/*
 * Field positions in a login PIN record. Each constant takes the next value of idx in declaration
 * order, starting at 0, so LENGTH equals the field count, 7.
 */
package ipot.android.app;

final class adLoginPinRecord
{
 private static int idx = 0;

 public static final int RECORD_TYPE_HEADER = idx++;
 public static final int SUB_CMD_0 = idx++;
 public static final int SUB_CMD_1 = idx++;
 public static final int LAST_ABILITY = idx++;
 public static final int SESSION_ID = idx++;
 public static final int FREE_SPACE_5 = idx++;
 public static final int NEW_ABLITY = idx++;
 public static final int LENGTH = idx;
}
