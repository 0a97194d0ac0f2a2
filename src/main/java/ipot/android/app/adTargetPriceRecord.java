/*
 * Assigns consecutive positions in a reply body to each field, starting right after the
 * adQueryBody fields, with LENGTH one past the last field.
 */
package ipot.android.app;

final class adTargetPriceRecord
{
   private static int idx = adQueryBody.LENGTH;
   
   public static final int CODE = idx++;
   public static final int DATE = idx++;

   public static final int BROKER = idx++;
   public static final int ANALYST = idx++;
   public static final int REC_CODE = idx++;
   public static final int RECOMENDATION = idx++;
   public static final int TARGET_PRICE = idx++;

   public static final int LENGTH = idx;
}
