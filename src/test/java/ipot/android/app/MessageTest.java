/*
 * Drives the app's message screens under Robolectric against a StubServer, with a second user
 * played by Other, a bare socket client, so messages cross the server in both directions. Each
 * test starts a fresh server and host, logs in, waits for screens with host.await and polls
 * conditions with host.runUntil. Rows are checked by building views from list adapters and reading
 * their TextViews, read state straight from the app's message.db, and dialogs and notifications
 * through Robolectric shadows. Contact edits are asserted only after the contact screen's a_mid
 * field turns nonzero.
 */
package ipot.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stub.Run;
import stub.host.Host;
import stub.server.StubServer;

/** Messages: threads, detail and reply, compose, contacts, the server's notice popup. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

	StubServer server;
	Host host;
	/**
	 * Created once per test instance and handed to Run.app.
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

	/** The other user: a bare client on the stand-in's TLS port; its records gather in got. */
	static class Other implements AutoCloseable {
		final Socket socket;
		/**
		 * A CopyOnWriteArrayList, because the reader thread appends while got() streams the list
		 * on the test thread.
		 */
		final List<String> got = new CopyOnWriteArrayList<>();

		Other(StubServer server, String uid) throws Exception {
			// Uses the JVM's default SSLSocketFactory on loopback, so the handshake relies on the
			// default trust settings accepting the server's certificate.
			socket = SSLSocketFactory.getDefault().createSocket("127.0.0.1", server.tlsPort());
			// ISO-8859-1 maps each byte to one char and back, so records round-trip byte for byte.
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			// Reads lines until the stream ends; the IOException raised once the socket closes is
			// swallowed, and the daemon flag keeps the thread from holding the JVM open.
			Thread t = new Thread(() -> {
				try {
					for (String l; (l = in.readLine()) != null;) got.add(l);
				} catch (IOException e) {
				}
			});
			t.setDaemon(true);
			t.start();
			// Sends a record carrying the uid and that user's password from the server data, then
			// polls every 100 ms, up to 200 times (about 20 s), for a line starting "K|C|1|1|";
			// the constructor returns after that even if no such line came.
			send("K|C|1|" + uid + "|" + server.data.users.get(uid).password + "|TEST|1");
			for (int i = 0; i < 200 && !got("K|C|1|1|", ""); i++) Thread.sleep(100);
		}

		void send(String record) throws IOException {
			// Each record goes out ended by CR LF.
			socket.getOutputStream().write((record + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		}

		/**
		 * Matches any received line by prefix and suffix; an empty tail accepts every line with
		 * the head.
		 */
		boolean got(String head, String tail) {
			return got.stream().anyMatch(l -> l.startsWith(head) && l.endsWith(tail));
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}

	/** Home's menu button, then the menu's Message button. */
	adMessage openMessages() {
		// Home must appear within 20 s, then its menu button opens the sub-menu and its Message
		// button opens adMessage.
		host.await(adHomeScreen.class, 20000).findViewById(R.id.LL_DMB_HOME).performClick();
		host.await(adMainSubMenu.class, 10000).findViewById(R.id.IB_SML_MESSAGE).performClick();
		adMessage m = host.await(adMessage.class, 10000);
		assertNotNull("message screen", m);
		return m;
	}

	/** The row of a list whose TextView tv shows text, or null. */
	static View row(ListView lv, int tv, String text) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Each position's view is built fresh with lv as parent, and the first match wins, so
			// later rows with the same text are not returned.
			View v = lv.getAdapter().getView(i, null, lv);
			if (text(v, tv).equals(text)) return v;
		}
		return null;
	}

	static int pos(ListView lv, View row) {
		// The comparison is by identity, so a match needs the adapter to hand back the very same
		// View object for a repeat getView call; otherwise the result is -1.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getView(i, null, lv) == row) return i;
		return -1;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** The read status message.db holds for a thread's messages. */
	static int status(String name) {
		// Opens the app's message.db read-only and takes the lowest status among the thread's
		// type-0 rows, so a single row still at 0 makes the whole thread read as 0.
		String path = RuntimeEnvironment.getApplication().getDatabasePath("message.db").getPath();
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = db.rawQuery("SELECT min(status) FROM messages WHERE name = ? AND type = 0", new String[] {name})) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	@Test
	public void incomingMessageIsNotifiedListedUnreadReadInDetailAndAnswered() throws Exception {
		StartTest.login(host, "budi", "budi123");
		assertNotNull(host.await(adHomeScreen.class, 40000));
		// try-with-resources closes andi's socket when the block ends.
		try (Other andi = new Other(server, "andi")) {
			andi.send("S|2|3|BUDI|Lunch|See you at noon|1");
			NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Waits for a notification posted with tag ANDI and id 1313.
			assertTrue(host.runUntil(() -> shadowOf(nm).getNotification("ANDI", 1313) != null, 20000));

			// one kept from 00:49:26, a time stored as the number 4926
			new adMessageHandler().StoreMessage(RuntimeEnvironment.getApplication().getContentResolver(),
					adMessageUri.Messages.CONTENT_URI, 0, "20261216", "004926", "DEDI", "Late", "Good night", 1);

			adMessage m = openMessages();
			ListView lv = (ListView) m.findViewById(R.id.LV_ML_DATA);
			// Waits for both the ANDI and CICI threads; DEDI is already in the database from the
			// store above.
			assertTrue(host.runUntil(() -> row(lv, R.id.TV_ML_NAME, "ANDI") != null && row(lv, R.id.TV_ML_NAME, "CICI") != null, 20000));
			// The stored time 004926 shows as 0:49:26, without a leading zero on the hour.
			assertEquals("0:49:26", text(row(lv, R.id.TV_ML_NAME, "DEDI"), R.id.TV_ML_TIME));
			assertEquals("BUDI", text(m, R.id.TV_ML_ALIAS));
			View r = row(lv, R.id.TV_ML_NAME, "ANDI");
			assertEquals("From: ", text(r, R.id.TV_ML_FT));
			assertEquals("Lunch", text(r, R.id.TV_ML_SUBJECT));
			assertEquals("1", text(r, R.id.TV_ML_COUNTER));
			assertEquals("Welcome", text(row(lv, R.id.TV_ML_NAME, "CICI"), R.id.TV_ML_SUBJECT));
			// Before the detail screen opens, the ANDI thread is still at status 0.
			assertEquals(0, status("ANDI"));

			lv.performItemClick(r, pos(lv, r), 0);
			adMessageDetail d = host.await(adMessageDetail.class, 10000);
			assertNotNull("detail screen", d);
			// Waits until the detail screen's GetServiceStatus returns true before reading or
			// sending.
			assertTrue(host.runUntil(d::GetServiceStatus, 10000));
			ListView dl = (ListView) d.findViewById(R.id.LV_MDL_DATA);
			assertTrue(host.runUntil(() -> row(dl, R.id.TV_MDL_CONTENT, "See you at noon") != null, 10000));
			View dr = row(dl, R.id.TV_MDL_CONTENT, "See you at noon");
			assertEquals("From: ", text(dr, R.id.TV_MDL_FT));
			assertEquals("ANDI", text(dr, R.id.TV_MDL_NAME));
			assertEquals("Lunch", text(dr, R.id.TV_MDL_SUBJECT));
			// Opening the detail raises the thread's lowest status to 1.
			assertEquals(1, status("ANDI"));

			type(d, R.id.ET_MDL_CONTENT, "Fine by me");
			d.findViewById(R.id.B_MDL_SEND).performClick();
			// The reply must reach andi as a line with this prefix and suffix; the fields between
			// them are not checked.
			assertTrue(host.runUntil(() -> andi.got("S|2|3|", "|BUDI|Lunch|Fine by me|"), 20000));
			assertTrue(host.runUntil(() -> row(dl, R.id.TV_MDL_CONTENT, "Fine by me") != null, 10000));
			// The user's own reply is labelled To:, unlike the incoming From:.
			assertEquals("To: ", text(row(dl, R.id.TV_MDL_CONTENT, "Fine by me"), R.id.TV_MDL_FT));
		}
	}

	/** Presses the button and says whether the compose screen refused with its empty-field note. */
	boolean refused(adCompose c) {
		c.findViewById(R.id.B_MCL_SEND).performClick();
		// Runs the host for 300 ms so the dialog can appear.
		host.run(300);
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		// Counts as refused only when the latest alert is showing with exactly that message and
		// the compose screen stays open; the alert is dismissed either way, so a stale one found
		// by a later call fails isShowing.
		boolean shown = a != null && a.isShowing() && "Check empty field!".equals(shadowOf(a).getMessage().toString());
		if (a != null) a.dismiss();
		return shown && !c.isFinishing();
	}

	/** Long-presses a contact row and picks an item of its action menu. */
	void action(ListView lv, View row, int item) {
		// Calls the long-click listener directly, then clicks entry item of the latest dialog's
		// list; in these tests 1 loads the contact into the fields for editing and 2 deletes it.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row, pos(lv, row), 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		host.run(300);
	}

	@Test
	public void noticePopupComposeChecksAndContacts() throws Exception {
		StartTest.login(host, "cici", "cici123");
		// The notice popup appears on its own after cici logs in.
		assertTrue(host.runUntil(() -> host.find(adPopupDialog.class) != null, 40000));
		adPopupDialog p = host.find(adPopupDialog.class);
		assertEquals("INFO", text(p, R.id.TV_PDL_TITLE));
		assertEquals("Market closes early today at 11:30", text(p, R.id.TV_PDL_CONTENT));
		p.finish();

		adMessage m = openMessages();
		m.findViewById(R.id.B_ML_COMPOSE).performClick();
		adCompose c = host.await(adCompose.class, 10000);
		assertNotNull("compose screen", c);
		assertTrue(host.runUntil(c::GetServiceStatus, 10000));
		type(c, R.id.ET_MCL_SUBJECT, "Meeting");
		type(c, R.id.ET_MCL_CONTENT, "Ten tomorrow");
		// Subject and content are filled but no recipient is, so the send is refused.
		assertTrue(refused(c));
		type(c, R.id.ET_MCL_TO, "budi");
		// A subject of a single space is refused too, so whitespace counts as empty.
		type(c, R.id.ET_MCL_SUBJECT, " ");
		assertTrue(refused(c));
		type(c, R.id.ET_MCL_SUBJECT, "Meeting");
		c.findViewById(R.id.B_MCL_SEND).performClick();
		// A successful send closes compose and resumes the same message screen instance.
		assertTrue(host.await(adMessage.class, 10000) == m);
		ListView lv = (ListView) m.findViewById(R.id.LV_ML_DATA);
		assertTrue(host.runUntil(() -> row(lv, R.id.TV_ML_NAME, "BUDI") != null, 20000));
		assertEquals("To: ", text(row(lv, R.id.TV_ML_NAME, "BUDI"), R.id.TV_ML_FT));
		assertEquals("1", text(row(lv, R.id.TV_ML_NAME, "BUDI"), R.id.TV_ML_COUNTER));
		try (Other budi = new Other(server, "budi")) {
			// budi sends a record and must then receive a line carrying CICI's Meeting message.
			budi.send("S|2|0|1");
			assertTrue(host.runUntil(() -> budi.got("S|2|N|4|", "|CICI|Meeting|Ten tomorrow|"), 20000));
		}

		m.findViewById(R.id.B_ML_ADD).performClick();
		adContact ac = host.await(adContact.class, 10000);
		assertNotNull("contact screen", ac);
		assertTrue(host.runUntil(ac::GetServiceStatus, 10000));
		ListView cl = (ListView) ac.findViewById(R.id.LV_MCL_DATA);
		assertTrue(host.runUntil(() -> row(cl, R.id.TV_MCL_NAME, "BUDI") != null, 10000));
		// The screen hears of contact changes once its join thread has registered its listener.
		assertTrue(host.runUntil(() -> (int) ReflectionHelpers.getField(ac, "a_mid") != 0, 10000));
		type(ac, R.id.ET_MCL_NAME, "ANDI");
		type(ac, R.id.ET_MCL_INFO, "Andi from the office");
		ac.findViewById(R.id.B_MCL_ADD).performClick();
		assertTrue(host.runUntil(() -> row(cl, R.id.TV_MCL_NAME, "ANDI") != null, 10000));
		assertEquals("Andi from the office", text(row(cl, R.id.TV_MCL_NAME, "ANDI"), R.id.TV_MCL_INFO));

		action(cl, row(cl, R.id.TV_MCL_NAME, "ANDI"), 1);
		assertEquals("ANDI", ((EditText) ac.findViewById(R.id.ET_MCL_NAME)).getText().toString());
		type(ac, R.id.ET_MCL_NAME, "ANDIS");
		// The update replaces the row rather than adding a second one, as the assertNull below
		// checks.
		ac.findViewById(R.id.B_MCL_UPDATE).performClick();
		assertTrue(host.runUntil(() -> row(cl, R.id.TV_MCL_NAME, "ANDIS") != null, 10000));
		assertNull(row(cl, R.id.TV_MCL_NAME, "ANDI"));

		action(cl, row(cl, R.id.TV_MCL_NAME, "ANDIS"), 2);
		assertTrue(host.runUntil(() -> row(cl, R.id.TV_MCL_NAME, "ANDIS") == null, 10000));
		// Deleting ANDIS leaves the other contact in place.
		assertNotNull(row(cl, R.id.TV_MCL_NAME, "BUDI"));
	}
}
