package ipot.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.Run;
import stub.host.Host;
import stub.server.StubServer;

/** News: the list, its filters, an item's content and live news, against stubs/data/news.txt. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	static final List<String> TODAY = List.of("ASII car sales steady", "Coal prices lift miners",
			"TLKM expands fibre network", "BBCA books higher quarterly profit");

	StubServer server;
	Host host;

	@Before
	public void start() throws Exception {
		server = Run.server();
		host = Run.app(server, adHomeScreen.class, Run.log(), false);
		StartTest.login(host, "andi", "andi123");
	}

	adHomeScreen home() {
		adHomeScreen home = host.await(adHomeScreen.class, 40000);
		assertNotNull("home", home);
		return home;
	}

	@After
	public void stop() {
		host.close();
		server.stop();
	}

	static String text(TextView v) {
		return v.getText().toString();
	}

	/** The rows the list shows, top first, each as date, time, source and title. */
	static List<String> rows(adNews news, boolean titlesOnly) {
		ListView lv = (ListView) news.findViewById(R.id.LV_NL_DATA);
		List<String> l = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			String t = text((TextView) v.findViewById(R.id.TV_NL_TITLE));
			l.add(titlesOnly ? t : text((TextView) v.findViewById(R.id.TV_NL_DATE)) + " "
					+ text((TextView) v.findViewById(R.id.TV_NL_TIME)) + " " + text((TextView) v.findViewById(R.id.TV_NL_SOURCE)) + " " + t);
		}
		return l;
	}

	boolean shows(adNews news, List<String> titles) {
		return host.runUntil(() -> rows(news, true).equals(titles), 20000);
	}

	/** Taps a view of the screen and waits for the screen it opens. */
	<T extends Activity> T tap(Activity a, int id, Class<T> next) {
		a.findViewById(id).performClick();
		T t = host.await(next, 10000);
		assertNotNull(next.getSimpleName(), t);
		return t;
	}

	/** Opens the filter screen, lets set() fill it, presses Filter and comes back to the list. */
	adNews filter(adNews news, Consumer<adNewsFilter> set) {
		adNewsFilter f = tap(news, R.id.IB_NL_FILTER, adNewsFilter.class);
		set.accept(f);
		return tap(f, R.id.B_NFL_FILTER, adNews.class);
	}

	/** Picks a date in the date dialog that a screen's date field opens. */
	static void pick(Host host, Activity f, int id, LocalDate d) {
		TextView field = (TextView) f.findViewById(id);
		field.performClick();
		DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dp.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
		dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String shown = d.toString().replace('-', '/');
		assertTrue(text(field), host.runUntil(() -> text(field).equals(shown), 5000));
	}

	@Test
	public void menuListsTodaysNewsNewestFirstThenLiveItemOnTopAndTapShowsContent() {
		adMainSubMenu menu = tap(home(), R.id.LL_DMB_HOME, adMainSubMenu.class);
		adNews news = tap(menu, R.id.IB_SML_NEWS, adNews.class);
		assertTrue(rows(news, true).toString(), shows(news, TODAY));
		assertEquals(LocalDate.now() + " 11:30:00 BISNIS ASII car sales steady", rows(news, false).get(0));
		// Left for the menu and back before the live item.
		assertEquals(news, tap(tap(news, R.id.LL_DMB_HOME, adMainSubMenu.class), R.id.IB_SML_NEWS, adNews.class));

		// The live item comes out 100 s after the server starts.
		assertTrue(host.runUntil(() -> rows(news, true).size() == 5, 150000));
		assertEquals("BBCA opens new branches", rows(news, true).get(0));
		assertEquals(TODAY, rows(news, true).subList(1, 5));

		ListView lv = (ListView) news.findViewById(R.id.LV_NL_DATA);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		adNewsDetail d = host.await(adNewsDetail.class, 10000);
		assertNotNull("news detail", d);
		TextView content = (TextView) d.findViewById(R.id.TV_NDL_CONTENT);
		assertTrue(host.runUntil(() -> text(content).length() > 0, 20000));
		assertEquals("Bank Central Asia (BBCA) opened ten new branches.\nMost are in Java.", text(content));
		assertEquals("BBCA opens new branches", text((TextView) d.findViewById(R.id.TV_NDL_TITLE)));
	}

	@Test
	public void orderBookOpensNewsOfItsStockAndFiltersNarrowTheList() {
		adOrderBookV2 ob = tap(home(), R.id.LL_DMB_ORDER_BOOK, adOrderBookV2.class);
		// The stock the order book shows (its own choice of stock belongs to the order book).
		((TextView) ob.findViewById(R.id.TV_OBL_CODE)).setText("TLKM");
		adNews news = tap(ob, R.id.IB_OBL_NEWS, adNews.class);
		assertTrue(rows(news, true).toString(), shows(news, List.of("TLKM expands fibre network")));

		news = filter(news, f -> ((EditText) f.findViewById(R.id.TV_NFL_TITLE)).setText("coal"));
		assertTrue(rows(news, true).toString(), shows(news, List.of("Coal prices lift miners")));

		// The keyword matches the related stock, which neither title nor content names.
		news = filter(news, f -> ((EditText) f.findViewById(R.id.TV_NFL_KEYWORD)).setText("PTBA"));
		assertTrue(rows(news, true).toString(), shows(news, List.of("Coal prices lift miners")));

		news = filter(news, f -> {
			pick(host, f, R.id.TV_NFL_SDATE, LocalDate.now().minusDays(5));
			pick(host, f, R.id.TV_NFL_EDATE, LocalDate.now().minusDays(1));
		});
		assertTrue(rows(news, true).toString(), shows(news, List.of("Banks lead the index", "UNVR announces dividend")));

		adNews shown = filter(news, f -> ((EditText) f.findViewById(R.id.TV_NFL_TITLE)).setText("nothing like this"));
		host.run(3000);
		assertEquals(List.of(), rows(shown, true));
	}
}
