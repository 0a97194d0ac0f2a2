/*
 * Stand-in for Android's activity manager, for running the app under Robolectric. Robolectric only
 * records startService/startActivity intents; this host does the manager's part of them: it
 * creates the service on its first start and hands its binder to bindService, creates each
 * started activity (or hands the intent to a running singleTop / REORDER_TO_FRONT one through
 * onNewIntent), stops the one it covers, brings back the one below when an activity finishes (and
 * ends the finished one a little later, as Android does), and keeps the main looper running so the
 * handlers that the app's threads post to do run. It does nothing a user would do. close() ends the app as a killed process would.
 */
package stub.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import ipot.android.app.adGlobal;
import ipot.android.app.adMainApplication;
import ipot.android.app.adServiceControl;
import ipot.android.service.adMainService;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

public final class Host {

	/** Static state of the app's process as a new process has it, taken at the first start. */
	private static Map<Field, Object> fresh;

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final Set<Thread> before = Thread.getAllStackTraces().keySet();
	private ServiceController<adServiceControl> service;
	private long clock = System.currentTimeMillis();

	private Host() {
		resetStatics();
		service = Robolectric.buildService(adServiceControl.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, adServiceControl.class), service.get().onBind(null));
		// The connection arrives inside bindService, as a device's comes well within the second the
		// binding thread waits before it reads it (Robolectric's would wait for the test thread to
		// run the main looper).
		shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
	}

	/** Starts the app from a launcher activity, as the home screen's tap does. */
	public static Host start(Class<? extends Activity> launcher) {
		// A spinner tells its listener of a new selection on its next layout, as Android's do
		// (Robolectric's own would tell it at once, inside setSelection).
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		Host h = new Host();
		h.launch(new Intent(Intent.ACTION_MAIN).setClass(h.app, launcher)
				.addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return h;
	}

	/** The service's interface, as a bound activity has it. */
	public adMainService service() {
		return adMainService.Stub.asInterface(service.get().onBind(null));
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T find(Class<T> cls) {
		for (int i = stack.size() - 1; i >= 0; i--)
			if (stack.get(i).get().getClass() == cls) return (T) stack.get(i).get();
		return null;
	}

	/** Runs the host for a while. */
	public void run(long millis) {
		runUntil(() -> false, millis);
	}

	/** Runs the host until the condition holds (checked on the main thread) or the time is up. */
	public boolean runUntil(BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			step();
			if (done.getAsBoolean()) return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** Runs until an activity of the class is on top. */
	public <T extends Activity> T await(Class<T> cls, long millis) {
		runUntil(() -> top() != null && top().getClass() == cls, millis);
		return cls.isInstance(top()) ? cls.cast(top()) : null;
	}

	private void step() {
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
		clock = now;
		Intent i;
		// Starts stay listed while the service runs: Robolectric's stopService answers true from
		// them, as Android's does for a running service; its destruction clears them.
		List<Intent> starts = shadowOf(app).getAllStartedServices();
		for (; seen < starts.size(); seen++) {
			i = starts.get(seen);
			if (service != null && !created && i.getComponent() != null
					&& i.getComponent().getClassName().equals(adServiceControl.class.getName())) {
				service.create().startCommand(0, 1);
				created = true;
			}
		}
		while ((i = shadowOf(app).getNextStoppedService()) != null)
			if (created) {
				service.destroy();
				created = false;
				shadowOf(app).clearStartedServices();
				seen = 0;
			}
		while ((i = shadowOf(app).getNextStartedActivity()) != null) launch(i);
		for (int k = stack.size() - 1; k >= 0; k--) {
			ActivityController<? extends Activity> c = stack.get(k);
			if (c.get().isFinishing()) {
				boolean wasTop = k == stack.size() - 1;
				stack.remove(k);
				if (wasTop) {
					c.pause();
					ending.put(c, now + 500);
				} else
					c.stop().destroy();
				if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
			}
		}
		ending.entrySet().removeIf(e -> {
			if (e.getValue() > now) return false;
			e.getKey().stop().destroy();
			return true;
		});
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean created;
	private int seen;
	/**
	 * Finished screens, paused, with the time they end: as Android's, they stop and are destroyed
	 * a little after the screen below has come back, the main thread running what was posted
	 * meanwhile.
	 */
	private final Map<ActivityController<? extends Activity>, Long> ending = new HashMap<>();

	private void launch(Intent intent) {
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		ActivityController<? extends Activity> running = null;
		for (ActivityController<? extends Activity> c : stack)
			if (c.get().getClass() == cls && !c.get().isFinishing()) running = c;
		boolean toFront = (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0;
		boolean isTop = running != null && running == stack.get(stack.size() - 1);
		ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (running != null && (toFront || (isTop && singleTop(cls)))) {
			if (isTop) {
				running.pause();
				running.newIntent(intent);
				running.resume();
				return;
			}
			top.pause();
			stack.remove(running);
			stack.add(running);
			// A stopped screen starts again before it has the new intent, as Android's does.
			running.restart().newIntent(intent).resume();
			top.stop();
			return;
		}
		if (top != null) top.pause();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
		stack.add(c);
		c.setup();
		if (top != null) top.stop();
	}

	private boolean singleTop(Class<?> cls) {
		try {
			ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, cls), 0);
			return info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Ends the app as the system ends its process: activities go, the app's threads stop. */
	public void close() {
		try {
			service().End();
		} catch (Exception e) {
		}
		adGlobal.exit_flag = true;
		((adMainApplication) app).exit_flag = true;
		for (int k = stack.size() - 1; k >= 0; k--) {
			ActivityController<? extends Activity> c = stack.get(k);
			try {
				if (k == stack.size() - 1) c.pause();
				c.stop().destroy();
			} catch (RuntimeException e) {
			}
		}
		stack.clear();
		for (ActivityController<? extends Activity> c : ending.keySet())
			try {
				c.stop().destroy();
			} catch (RuntimeException e) {
			}
		ending.clear();
		shadowOf(app).clearStartedServices();
		while (shadowOf(app).getNextStoppedService() != null || shadowOf(app).getNextStartedActivity() != null) {
		}
		long end = System.currentTimeMillis() + 15000;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (before.contains(t) || t == Thread.currentThread() || t.isDaemon()) continue;
			t.interrupt();
			try {
				t.join(Math.max(1, end - System.currentTimeMillis()));
			} catch (InterruptedException e) {
			}
		}
		// What the app posted to the main thread goes with its process; the framework's stays.
		MessageQueue q = Looper.getMainLooper().getQueue();
		List<Message> posted = new ArrayList<>();
		try {
			Field head = MessageQueue.class.getDeclaredField("mMessages"), next = Message.class.getDeclaredField("next");
			head.setAccessible(true);
			next.setAccessible(true);
			synchronized (q) {
				for (Message m = (Message) head.get(q); m != null; m = (Message) next.get(m)) posted.add(Message.obtain(m));
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		for (Message m : posted)
			if (ours(m.getTarget())) m.getTarget().removeCallbacksAndMessages(null);
			else if (ours(m.getCallback())) m.getTarget().removeCallbacks(m.getCallback());
		service = null;
		resetStatics();
		// The next process makes a new application object, its fields as the class sets them.
		Object fresh = new adMainApplication();
		for (Field f : adMainApplication.class.getDeclaredFields())
			if (!Modifier.isStatic(f.getModifiers()))
				try {
					f.setAccessible(true);
					f.set(app, f.get(fresh));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
	}

	private static boolean ours(Object o) {
		return o != null && o.getClass().getName().startsWith("ipot.");
	}

	/** A new process starts with the app's static fields as their classes initialise them. */
	private static void resetStatics() {
		Class<?>[] classes = {adGlobal.class, adMainApplication.class};
		if (fresh == null) {
			fresh = new HashMap<>();
			for (Class<?> cls : classes)
				for (Field f : cls.getDeclaredFields()) {
					int m = f.getModifiers();
					if (!Modifier.isStatic(m) || Modifier.isFinal(m)) continue;
					f.setAccessible(true);
					try {
						fresh.put(f, f.get(null));
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
			return;
		}
		for (Map.Entry<Field, Object> e : fresh.entrySet())
			try {
				Object v = e.getValue();
				if (v instanceof Collection) ((Collection<?>) v).clear();
				e.getKey().set(null, v);
			} catch (IllegalAccessException x) {
				throw new IllegalStateException(x);
			}
	}
}
