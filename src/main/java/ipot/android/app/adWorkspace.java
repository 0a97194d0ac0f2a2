/*
 * Holds three distinct workspace layout identifiers; W1x6 lies numerically between the other two.
 */
package ipot.android.app;

final class adWorkspace {

    public static final int W4x4          = 0x03300001;
    public static final int W2x4          = 0x03300003;
    public static final int W1x6          = 0x03300002;
	
}
