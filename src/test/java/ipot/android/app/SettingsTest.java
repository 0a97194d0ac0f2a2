/*
 * Drives the phone menu screen adMainSubMenu against a StubServer, pressing its Setting, Login
 * Pin, Help, Close and Exit entries and checking the dialogs, screens, log lines and service state
 * that follow. Before each test the app starts at adHomeScreen, logs in through StartTest.login,
 * waits until the service reports both login and initial data, and opens the menu; after it the
 * host is closed before the server is stopped. Every dialog helper acts on ShadowAlertDialog's
 * latest dialog, so each one reads whatever dialog the previous click showed. Checks on log lines
 * take the log's size as a mark first, so only lines written after that mark count.
 */
package ipot.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ipot.android.service.adMainService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.Run;
import stub.host.Host;
import stub.server.StubServer;

/** The phone menu's settings: Setting, Login Pin, Help, Sleep and Exit of adMainSubMenu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	StubServer server;
	Host host;
	/**
	 * List handed to Run.app; the tests look in it for the app's status lines, such as the login
	 * and logout results.
	 */
	List<String> log = Run.log();
	adMainService ms;

	@Before
	public void start() throws Exception {
		server = Run.server();
		host = Run.app(server, adHomeScreen.class, log, false);
		ms = host.service();
		StartTest.login(host, "andi", "andi123");
		// The menu opens only after this wait, so every test begins logged in and with the initial
		// data loaded.
		assertTrue(host.runUntil(() -> ready(), 30000));
		menu();
	}

	@After
	public void stop() {
		host.close();
		server.stop();
	}

	/**
	 * True only when the service reports the user logged in and its initial data ready; an
	 * exception from either call counts as false, so a polling wait keeps going instead of
	 * failing.
	 */
	boolean ready() {
		try {
			return ms.GetUserLoginStatus() && ms.GetInitDataReady();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Exact match among the entries from index from onward; for example, with from taken as
	 * log.size() before a second login, the first login's "Login user OK!" is not counted.
	 */
	boolean logged(String line, int from) {
		return log.subList(from, log.size()).contains(line);
	}

	/** The footer's menu button, as the user reaches adMainSubMenu from any screen. */
	adMainSubMenu menu() {
		assertNotNull(host.await(adHomeScreen.class, 30000));
		// The footer's home button on the top screen leads to the menu.
		host.top().findViewById(R.id.LL_DMB_HOME).performClick();
		adMainSubMenu m = host.await(adMainSubMenu.class, 10000);
		assertNotNull(m);
		// Waits for the menu's service status, so the clicks that follow reach a screen whose
		// service is ready.
		assertTrue(host.runUntil(m::GetServiceStatus, 10000));
		return m;
	}

	/** Clicks a menu item of the screen and returns the items of the dialog it shows. */
	List<String> open(int id) {
		host.top().findViewById(id).performClick();
		// Runs 100 ms so that the dialog the click shows is the latest one when it is read.
		host.run(100);
		return items(ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Reads the entries of the dialog's list adapter through toString, in adapter order, which is
	 * the order the tests compare against.
	 */
	static List<String> items(AlertDialog d) {
		List<String> l = new ArrayList<>();
		ListAdapter a = d.getListView().getAdapter();
		for (int i = 0; i < a.getCount(); i++) l.add(a.getItem(i).toString());
		return l;
	}

	/**
	 * Finds the item by its text in the latest dialog and clicks that position; after Logout, for
	 * instance, "Logout" is no longer there and the assertion fails, naming the item.
	 */
	void choose(String item) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView lv = d.getListView();
		int p = items(d).indexOf(item);
		assertTrue(item, p >= 0);
		// The child view, the position and an id equal to the position are passed to the click.
		lv.performItemClick(lv.getChildAt(p), p, p);
		host.run(100);
	}

	/**
	 * Message text of the latest dialog, such as the Info lines or a yes/no question.
	 */
	static String message() {
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * Clicks a button of the latest dialog by its DialogInterface constant and runs 100 ms so its
	 * handler takes effect.
	 */
	void button(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		host.run(100);
	}

	@Test
	public void settingInfoLogoutLoginPinAndHelp() throws Exception {
		// Logged in without a PIN, the list starts with Logout and offers Clear; Info reports the
		// connection and the market info mode.
		assertEquals(List.of("Logout", "Connection", "Info", "Clear", "Restart", "Exit"), open(R.id.LL_MML_SETTING));
		choose("Info");
		String info = message();
		assertTrue(info, info.contains("IP: 127.0.0.1\nSSL: yes\nLogin: yes\nUser: andi\nMode: market info"));
		button(DialogInterface.BUTTON_NEGATIVE);

		open(R.id.LL_MML_SETTING);
		choose("Logout");
		assertFalse(ms.GetUserLoginStatus());
		// After Logout, the first entry becomes Login and Info reports "Login: no".
		assertEquals("Login", open(R.id.LL_MML_SETTING).get(0));
		choose("Info");
		assertTrue(message().contains("Login: no"));
		button(DialogInterface.BUTTON_NEGATIVE);

		// The mark leaves out the "Login user OK!" of the setup login, so the wait below needs a
		// new one.
		int mark = log.size();
		open(R.id.LL_MML_SETTING);
		choose("Login");
		StartTest.login(host, "andi", "andi123");
		assertTrue(host.runUntil(() -> logged("Login user OK!", mark), 20000));
		assertNotNull(host.await(adMainSubMenu.class, 10000));

		// Without a PIN the Login Pin item offers only Login Pin; after the PIN login it offers
		// only Logout Pin, and Info's mode changes to trading.
		assertEquals(List.of("Login Pin"), open(R.id.LL_MML_LPIN));
		choose("Login Pin");
		adLoginPin lp = host.await(adLoginPin.class, 10000);
		assertNotNull(lp);
		assertTrue(host.runUntil(lp::GetServiceStatus, 10000));
		((EditText) lp.findViewById(R.id.ED_LPL_PIN)).setText("1234");
		lp.findViewById(R.id.B_LPL_OK).performClick();
		assertTrue(host.runUntil(() -> logged("Login pin OK!", mark), 10000));
		assertNotNull(host.await(adMainSubMenu.class, 10000));
		open(R.id.LL_MML_SETTING);
		choose("Info");
		assertTrue(message().endsWith("User: andi\nMode: trading\n"));
		button(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(List.of("Logout Pin"), open(R.id.LL_MML_LPIN));
		choose("Logout Pin");
		assertTrue(host.runUntil(() -> logged("Logout pin OK!", mark), 10000));
		assertFalse(ms.GetUserPinStatus());

		// Help offers About and Help; About's message starts with the version line.
		assertEquals(List.of("About", "Help"), open(R.id.LL_MML_HELP));
		choose("About");
		assertTrue(message().startsWith("Version: 5.2.9.1331\n"));
	}

	@Test
	public void savedConnectionIsUsedByRestart() throws Exception {
		// Binds a loopback socket on a free port and closes it at once, so closed names a port
		// with nothing listening, saved below as the primary port.
		int closed;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closed = s.getLocalPort();
		}
		open(R.id.LL_MML_SETTING);
		choose("Connection");
		adConnection c = host.await(adConnection.class, 10000);
		assertNotNull(c);
		TextView port = c.findViewById(R.id.ET_CL_PRIM_PORT);
		// The Connection screen fills its fields only after a while, so the test waits for the
		// primary port to equal the stub server's plain port before editing it.
		assertTrue(host.runUntil(() -> port.getText().toString().equals("" + server.plainPort()), 20000));
		assertEquals("127.0.0.1", ((TextView) c.findViewById(R.id.ET_CL_SEC_ADDR)).getText().toString());
		port.setText("" + closed);
		c.findViewById(R.id.B_CL_SAVE).performClick();
		assertNotNull(host.await(adMainSubMenu.class, 10000));
		// The saved port reaches the service only after the screen closes, hence the wait; index 1
		// of GetConnection then holds the closed port, and index 3 still holds the plain port.
		assertTrue(host.runUntil(() -> conn().get(1).equals("" + closed), 10000));
		assertEquals("" + server.plainPort(), conn().get(3));

		// Restart ends the service first (End clears the session while connected), so after the
		// reconnect through the second pair the service asks for the login again.
		int mark = log.size();
		open(R.id.LL_MML_SETTING);
		choose("Restart");
		assertNotNull(host.await(adLogScreen.class, 10000));
		assertTrue(host.runUntil(() -> logged("Connected (SSL) ...!", mark), 60000));
		// Only the PLAIN lines are compared: exactly two attempts, then one success.
		assertEquals(List.of("Connecting (PLAIN) ...!", "Connecting (PLAIN) ...!", "Connected (PLAIN) ...!"),
				log.subList(mark, log.size()).stream().filter(l -> l.contains("(PLAIN)")).toList());
		StartTest.login(host, "andi", "andi123");
		assertTrue(host.runUntil(() -> logged("Reloading cache ...", mark) && logged("Login user OK!", mark), 20000));
		assertNotNull(host.await(adMainSubMenu.class, 20000));
	}

	/**
	 * Wraps the service's checked exception in IllegalStateException so that the call can be made
	 * inside a runUntil lambda.
	 */
	List<String> conn() {
		try {
			return ms.GetConnection();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void clearEndsServiceAndNextLoginReloadsStocks() throws Exception {
		// Waits until the stock cache is filled, so Clear has something to remove.
		assertTrue(host.runUntil(adGlobal.stock_info::CheckCache, 10000));
		int cleared = log.size();
		open(R.id.LL_MML_SETTING);
		choose("Clear");
		adExitScreen e = host.await(adExitScreen.class, 10000);
		assertNotNull(e);
		TextView tv = e.findViewById(R.id.TV_LSL_LOG);
		// The exit screen's log text begins with the service stop once it has finished.
		assertTrue(host.runUntil(() -> tv.getText().toString().startsWith("Stopping service ...[OK]"), 30000));
		assertFalse(ms.GetServiceStatus());
		assertTrue(logged("Clear cache ...", cleared) && logged("Finished cleanup process ...", cleared));
		// Clear leaves the service with zero stock data and the cache empty.
		assertEquals(0, ms.GetTotalData());
		assertFalse(adGlobal.stock_info.CheckCache());

		assertNotNull(host.await(adMainSubMenu.class, 20000));
		// With the service stopped, Logout and Clear are not offered, and Restart starts it again.
		assertEquals(List.of("Connection", "Info", "Restart", "Exit"), open(R.id.LL_MML_SETTING));
		int mark = log.size();
		choose("Restart");
		assertNotNull(host.await(adLogScreen.class, 10000));
		StartTest.login(host, "andi", "andi123");
		// The next login finds the cache empty and requests the data, so the total then equals the
		// stub server's stock count.
		assertTrue(host.runUntil(() -> logged("Cache is empty, request for data...", mark), 20000));
		assertTrue(host.runUntil(() -> ready(), 20000));
		assertEquals(server.data.stocks.size(), ms.GetTotalData());
		assertNotNull(host.await(adMainSubMenu.class, 10000));
	}

	@Test
	public void sleepDropsPinKeepsServiceForNextStartAndExitEndsIt() throws Exception {
		// The PIN login comes first so that sleep's "Logout pin OK!" can be checked; from = 0 is
		// enough, as no other PIN logout happens before it.
		StartTest.pin(host, "1234");
		assertTrue(host.runUntil(() -> logged("Login pin OK!", 0), 10000));
		adMainSubMenu menu = host.await(adMainSubMenu.class, 10000);
		assertNotNull(menu);
		// Back on the root screen asks the same, and No keeps the screen
		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		host.run(100);
		assertEquals("Do you want to go to sleeper mode?", message());
		button(DialogInterface.BUTTON_NEGATIVE);
		// The extra second shows that No does not finish the menu later.
		host.run(1000);
		assertTrue(host.top() == menu && !menu.isFinishing());
		host.top().findViewById(R.id.LL_MML_CLOSE).performClick();
		host.run(100);
		assertEquals("Do you want to go to sleeper mode?", message());
		button(DialogInterface.BUTTON_POSITIVE);
		// Yes closes every screen, so top is null, and drops the PIN, while the service and the
		// user login stay.
		assertTrue(host.runUntil(() -> host.top() == null && logged("Logout pin OK!", 0), 10000));
		assertTrue(ms.GetServiceStatus() && ms.GetUserLoginStatus());

		int mark = log.size();
		Application app = RuntimeEnvironment.getApplication();
		app.startActivity(new Intent(Intent.ACTION_MAIN).setClass(app, adHomeScreen.class)
				.addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		menu();
		host.run(3000);
		// A start from the launcher reuses the running service: no login screen appears and no log
		// line is written.
		assertNull(host.find(adLoginUser.class));
		assertEquals(List.of(), log.subList(mark, log.size()));
		assertTrue(ms.GetUserLoginStatus());

		host.top().findViewById(R.id.LL_MML_EXIT).performClick();
		host.run(100);
		// Exit asks before logging out; Yes shows adExitScreen, closes the menu and stops the
		// service.
		assertEquals("Do you want to logout from IPOT application?", message());
		button(DialogInterface.BUTTON_POSITIVE);
		adExitScreen e = host.await(adExitScreen.class, 10000);
		assertNotNull(e);
		assertNull(host.find(adMainSubMenu.class));
		TextView tv = e.findViewById(R.id.TV_LSL_LOG);
		assertTrue(host.runUntil(() -> tv.getText().toString().startsWith("Stopping service ...[OK]"), 30000));
		assertFalse(ms.GetServiceStatus());
		assertTrue(logged("Finished cleanup process ...", mark));
	}
}
