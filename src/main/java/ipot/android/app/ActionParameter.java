/*
 * Numbers action slots from zero, TYPE 0 to P4 4, with LENGTH 5 as their count.
 */
package ipot.android.app;

final class ActionParameter {
	private static int idx = 0;
	public static final int TYPE = idx++;
	public static final int P1 = idx++;
	public static final int P2 = idx++;
	public static final int P3 = idx++;
	public static final int P4 = idx++;
	public static final int LENGTH = idx;
}
