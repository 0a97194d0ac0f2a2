/*
 * Numbers four notification channels from zero, APP 0 to MESSAGING 3, with LENGTH 4 as their
 * count.
 */
package ipot.android.app;

final class NotificationParameter {
	private static int idx = 0;
	public static final int APP = idx++;
	public static final int SMS = idx++;
	public static final int EMAIL = idx++;
	public static final int MESSAGING = idx++;
	public static final int LENGTH = idx;
}
