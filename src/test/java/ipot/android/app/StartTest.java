/*
 * Robolectric tests start the app from adHomeScreen and drive it through splash, user login and
 * PIN entry against a StubServer. Each test gets a fresh server and host in start, and stop
 * releases both, so no session carries over between tests. The login and pin helpers wait for each
 * screen and its service status before typing and pressing OK. Tests then poll the shared log for
 * the service's result lines before checking adMainService getters.
 */
package ipot.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import ipot.android.service.adMainService;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.Run;
import stub.host.Host;
import stub.server.StubServer;

/** The start from the phone launcher: splash, login and PIN against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	StubServer server;
	Host host;
	/**
	 * Handed to Run.app in start; logged() looks for exact lines in it.
	 */
	List<String> log = Run.log();

	@Before
	public void start() throws Exception {
		server = Run.server();
		host = Run.app(server, adHomeScreen.class, log, false);
	}

	@After
	public void stop() {
		host.close();
		server.stop();
	}

	/** Types into the login screen the service opens and presses OK. */
	static void login(Host host, String uid, String pwd) {
		adLoginUser lu = host.await(adLoginUser.class, 40000);
		assertNotNull("login screen", lu);
		// Waits up to 10 seconds for the screen's service status to turn true, so OK is not
		// pressed before then.
		assertTrue(host.runUntil(lu::GetServiceStatus, 10000));
		((EditText) lu.findViewById(R.id.ED_LUL_UID)).setText(uid);
		((EditText) lu.findViewById(R.id.ED_LUL_PWD)).setText(pwd);
		lu.findViewById(R.id.B_LUL_OK).performClick();
	}

	static void pin(Host host, String pin) throws Exception {
		// The PIN screen is requested from the service directly rather than reached through the
		// UI.
		host.service().LoginPinRequest();
		adLoginPin lp = host.await(adLoginPin.class, 10000);
		assertNotNull("PIN screen", lp);
		assertTrue(host.runUntil(lp::GetServiceStatus, 10000));
		((EditText) lp.findViewById(R.id.ED_LPL_PIN)).setText(pin);
		lp.findViewById(R.id.B_LPL_OK).performClick();
	}

	boolean logged(String line) {
		return log.contains(line);
	}

	@Test
	public void startShowsSplashLogThenLoginScreen() {
		adSplashScreen splash = host.await(adSplashScreen.class, 5000);
		assertNotNull(splash);
		// Passes once the splash has written any text into its log view.
		assertTrue(host.runUntil(() -> ((TextView) splash.findViewById(R.id.TV_LSL_LOG)).getText().length() > 0, 5000));
		// The 40-second wait leaves room for the splash to finish before the login screen appears.
		assertNotNull(host.await(adLoginUser.class, 40000));
	}

	@Test
	public void loginStoresStockDataAndOpensHome() throws Exception {
		login(host, "andi", "andi123");
		assertTrue(host.runUntil(() -> logged("Login user OK!"), 20000));
		adMainService ms = host.service();
		assertTrue(host.runUntil(() -> {
			try {
				// An exception from the getter counts as not ready, so polling goes on until the
				// timeout.
				return ms.GetInitDataReady();
			} catch (Exception e) {
				return false;
			}
		}, 20000));
		assertNotNull(host.await(adHomeScreen.class, 20000));
		// the login screen, stopped behind home, gives its binding up
		assertTrue(host.runUntil(() -> !shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty(), 5000));
		// The service's stock count must equal the size of the server's stock list.
		assertEquals(server.data.stocks.size(), ms.GetTotalData());
		assertEquals("BANK CENTRAL ASIA", ms.GetStockName("BBCA"));

		ms.LogoutUserRequest();
		assertFalse(ms.GetUserLoginStatus());
	}

	@Test
	public void wrongPasswordIsRefused() {
		login(host, "andi", "wrong");
		assertTrue(host.runUntil(() -> logged("Login user FAILED!"), 20000));
		// Runs 500 ms more so that a late screen switch would show up before the top screen is
		// checked.
		host.run(500);
		assertTrue(host.top() instanceof adLoginUser);
	}

	@Test
	public void pinLoginListsAccountsAndLogsOut() throws Exception {
		login(host, "andi", "andi123");
		assertTrue(host.runUntil(() -> logged("Login user OK!"), 20000));
		pin(host, "1234");
		adMainService ms = host.service();
		assertTrue(host.runUntil(() -> {
			try {
				// The user andi is expected to have two accounts once the PIN is accepted.
				return ms.GetTotalUserAccount() == 2;
			} catch (Exception e) {
				return false;
			}
		}, 10000));
		assertTrue(ms.GetUserPinStatus());
		// Each account row comes back as a list of four strings.
		assertEquals(List.of("A0001", "REG", "ANDI SUTANTO", "1001"), ms.GetAccountList(0));

		ms.LogoutPinRequest();
		assertTrue(host.runUntil(() -> logged("Logout pin OK!"), 10000));
		assertFalse(ms.GetUserPinStatus());
		// Logging out of the PIN clears the account list to zero.
		assertEquals(0, ms.GetTotalUserAccount());
	}

	@Test
	public void wrongPinIsRefused() throws Exception {
		login(host, "andi", "andi123");
		assertTrue(host.runUntil(() -> logged("Login user OK!"), 20000));
		pin(host, "9999");
		assertTrue(host.runUntil(() -> logged("Login pin FAILED!"), 10000));
		assertFalse(host.service().GetUserPinStatus());
		// A refused PIN leaves no accounts loaded.
		assertEquals(0, host.service().GetTotalUserAccount());
	}
}
