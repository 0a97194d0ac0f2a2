/*
 * Gives each named position a consecutive int index starting at zero, so TYPE is 0 and P8 is 15.
 */
package ipot.android.app;

final class TriggerParameter {
	private static int idx=0;
	public static final int TYPE=idx++;
	public static final int DISPLAY_MODE=idx++;
	public static final int BS=idx++;
	public static final int USER_LABEL=idx++;
	public static final int STOCK=idx++;
	public static final int ACTIVE_TIME_START=idx++;
	public static final int ACTIVE_TIME_END=idx++;
	public static final int REPEAT=idx++;
	public static final int P1=idx++;
	public static final int P2=idx++;
	public static final int P3=idx++;
	public static final int P4=idx++;
	public static final int P5=idx++;
	public static final int P6=idx++;
	public static final int P7=idx++;
	public static final int P8=idx++;
	/**
	 * LENGTH reads the counter without incrementing it, giving 16, one past the last index.
	 */
	public static final int LENGTH=idx;
}
