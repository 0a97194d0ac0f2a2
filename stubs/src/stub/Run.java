/*
 * Joins the stand-ins for a run: starts the stand-in server on this machine, points the app's own
 * connection setting (SharedPreferences CONNINFO, as adConnection saves it) at it, starts the app
 * under the host, and collects the app's log lines. Shared by the start command and the tests.
 */
package stub;

import android.app.Activity;
import android.content.SharedPreferences;

import ipot.android.service.adLogService;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;

import stub.host.Host;
import stub.server.StubServer;

public final class Run {

	private Run() {
	}

	public static StubServer server() throws Exception {
		return new StubServer(new File("stubs/data")).start(0, 0);
	}

	/** The three address/port pairs of CONNINFO, all on this machine. */
	public static void connection(int... ports) {
		SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences("CONNINFO", 0).edit();
		for (int i = 0; i < 3; i++) {
			e.putString(String.valueOf(2 * i), "127.0.0.1");
			e.putString(String.valueOf(2 * i + 1), String.valueOf(ports[Math.min(i, ports.length - 1)]));
		}
		e.commit();
	}

	/** Starts the app against the server; its log lines gather in log (and print when asked). */
	public static Host app(StubServer server, Class<? extends Activity> launcher, List<String> log, boolean print) {
		connection(server.plainPort());
		Host h = Host.start(launcher);
		try {
			h.service().RegisterLogMessage(new adLogService.Stub() {
				@Override
				public void LogCallback(String line) {
					log.add(line);
					if (print) System.out.println("LOG: " + line);
				}
			});
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return h;
	}

	public static List<String> log() {
		return new CopyOnWriteArrayList<>();
	}
}
