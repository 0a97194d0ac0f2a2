/*
 * Runs the tablet launcher adMainFragment against a StubServer and checks what its slots FL_F1 to
 * FL_F8 show against the server's Market, into which tests also place their own orders. The server
 * starts before each test but the app only in start(), so a test can place orders before the app
 * connects; after the test the host is closed only if one was started. Checks read the market's
 * trades, books and days while holding the market's monitor and are polled through Host.runUntil
 * until they hold or their limit passes. SearchDialog, installed as a shadow, exposes the query a
 * search opened with, and DepthTest.pick completes a search.
 */
package ipot.android.app;

import static ipot.android.app.DepthTest.n;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import ipot.android.service.adMainService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.Run;
import stub.host.Host;
import stub.host.SearchDialog;
import stub.server.Market;
import stub.server.StubServer;

/** The tablet launcher adMainFragment: its workspace of slots, its left menu and the slots' own menus. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchDialog.class)
public class TabletTest {

	StubServer server;
	Market market;
	Host host;
	/**
	 * The workspace activity; start() and the relaunch reassign it, and later waits compare with
	 * it by identity to prove the same workspace came back.
	 */
	adMainFragment main;
	List<String> log = Run.log();

	@Before
	public void server() throws Exception {
		server = Run.server();
		market = server.market;
	}

	@After
	public void stop() {
		if (host != null) host.close();
		server.stop();
	}

	/** Starts the app from the tablet launcher and logs in; the workspace shows. */
	void start() {
		host = Run.app(server, adMainFragment.class, log, false);
		StartTest.login(host, "andi", "andi123");
		// Allows 60 s for the login to finish and the workspace to show.
		main = host.await(adMainFragment.class, 60000);
		assertNotNull("tablet workspace", main);
	}

	/** The fragment in the slot, once it is of the class and shows its view. */
	<T extends Fragment> T slot(int fl, Class<T> cls) {
		// Both conditions are needed: a slot can hold a fragment of the right class before its
		// view exists, and the text helpers read from that view.
		boolean in = host.runUntil(() -> cls.isInstance(main.getFragmentManager().findFragmentById(fl))
				&& main.getFragmentManager().findFragmentById(fl).getView() != null, 30000);
		// The message names the fragment actually found, so a slot with the wrong content shows in
		// the failure.
		assertTrue(cls.getSimpleName() + " in slot, not " + main.getFragmentManager().findFragmentById(fl), in);
		return cls.cast(main.getFragmentManager().findFragmentById(fl));
	}

	static String text(Fragment f, int id) {
		// Text of a view inside the fragment's view, read through MarketTest.text.
		return MarketTest.text(f.getView(), id);
	}

	/** A column of a list in the fragment, top row first. */
	static List<String> column(Fragment f, int list, int id) {
		AdapterView<?> lv = f.getView().findViewById(list);
		List<String> l = new ArrayList<>();
		// Builds a new row view for each adapter position with no recycled view, so rows off the
		// screen are read too; an adapter with no rows gives an empty list.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) l.add(MarketTest.text(lv.getAdapter().getView(i, null, lv), id));
		return l;
	}

	/** The order book shows the stock, its last price and its best bid and offer as the market has them. */
	boolean book(adOrderBookFragment ob, String code) {
		synchronized (market) {
			Market.Book b = market.book(code, "RG");
			// Element 0 of each level from DepthTest.depth is compared as the price.
			List<long[]> bids = DepthTest.depth(b.bids), offers = DepthTest.depth(b.offers);
			// An empty side has to show as an empty first-row cell, so a book without bids or
			// offers can still match.
			return text(ob, R.id.TV_OBL_CODE).equals(code) && text(ob, R.id.TV_OBL_LAST).equals(n(market.day(code, "RG").last))
					&& column(ob, R.id.LV_OBL_LIST, R.id.TV_OBL_BPRICE).get(0).equals(bids.isEmpty() ? "" : n(bids.get(0)[0]))
					&& column(ob, R.id.LV_OBL_LIST, R.id.TV_OBL_OPRICE).get(0).equals(offers.isEmpty() ? "" : n(offers.get(0)[0]));
		}
	}

	void showsBook(int fl, String code) {
		adOrderBookFragment ob = slot(fl, adOrderBookFragment.class);
		// last > 0 waits until the stock has traded, as book() also compares the last price.
		assertTrue(code, host.runUntil(() -> market.day(code, "RG").last > 0 && book(ob, code), 60000));
	}

	/** The tape holds the market's newest trade. */
	boolean tape(adLiveTradeFragment lt) {
		synchronized (market) {
			List<Market.Trade> ts = market.trades();
			// With no trades yet there is nothing to look for, so false keeps the wait going.
			if (ts.isEmpty()) return false;
			Market.Trade t = ts.get(ts.size() - 1);
			List<String> time = column(lt, R.id.LV_LTL_DATA, R.id.TV_LTL_TIME), code = column(lt, R.id.LV_LTL_DATA, R.id.TV_LTL_CODE);
			// Time and code have to match on the same row; the newest trade may sit at any row.
			for (int i = 0; i < time.size(); i++)
				if (time.get(i).equals(t.time) && code.get(i).equals(t.code)) return true;
			return false;
		}
	}

	/** The watch list's row of the stock shows its last price as the market has it. */
	boolean watches(adStockSummaryFragment ss, String code) {
		// indexOf gives -1 while the code is not in the list yet, which counts as false.
		int i = column(ss, R.id.LV_SSL_STOCK, R.id.TV_SSL_CODE).indexOf(code);
		return i >= 0 && column(ss, R.id.LV_SSL_STOCK, R.id.TV_SSL_LAST).get(i).equals(n(market.day(code, "RG").last));
	}

	/** The statistic's total value is the value of the market's trades. */
	boolean totals(adMarketStatisticFragment stat) {
		synchronized (market) {
			// Sums price times shares over every trade; for example, a trade of 10,000 shares at
			// 1,410 adds 14,100,000, and val > 0 keeps a check made before any trade from passing.
			long val = 0;
			for (Market.Trade t : market.trades()) val += t.price * t.shares;
			return val > 0 && text(stat, R.id.TV_MSL_TOTAL_VAL).equals(AnalysisTest.grouped(val, 1, false, true));
		}
	}

	@Test
	public void startFillsTheDefaultSlotsFourByFourFillsEightAndSettingLogoutLoginKeepThemLive() throws Exception {
		start();
		// Default layout: F1 the tape, F2 home, F3 the watch list, F4 BLTA's book, F5 the
		// statistic, F6 PGAS, F7 BBCA, and no F8 view at all.
		adLiveTradeFragment lt = slot(R.id.FL_F1, adLiveTradeFragment.class);
		assertTrue("tape", host.runUntil(() -> tape(lt), 60000));
		adHomeScreenFragment home = slot(R.id.FL_F2, adHomeScreenFragment.class);
		assertTrue("composite", host.runUntil(() -> {
			synchronized (market) {
				return text(home, R.id.TV_HL_VAL).equals(MarketTest.shown(market.index("COMPOSITE").last, false));
			}
		}, 30000));
		adStockSummaryFragment ss = slot(R.id.FL_F3, adStockSummaryFragment.class);
		assertTrue("watch list's BMRI", host.runUntil(() -> watches(ss, "BMRI"), 30000));
		showsBook(R.id.FL_F4, "BLTA");
		adMarketStatisticFragment stat = slot(R.id.FL_F5, adMarketStatisticFragment.class);
		assertTrue("statistic's total value", host.runUntil(() -> totals(stat), 60000));
		showsBook(R.id.FL_F6, "PGAS");
		showsBook(R.id.FL_F7, "BBCA");
		assertEquals(null, main.findViewById(R.id.FL_F8));

		// The 4x4 button adds F8, showing BMRI, and the other seven slots keep their content.
		main.findViewById(R.id.LL_MML_S4x4).performClick();
		assertNotNull(main.findViewById(R.id.FL_F8));
		showsBook(R.id.FL_F8, "BMRI");
		assertTrue("tape", host.runUntil(() -> tape(slot(R.id.FL_F1, adLiveTradeFragment.class)), 30000));
		slot(R.id.FL_F2, adHomeScreenFragment.class);
		slot(R.id.FL_F3, adStockSummaryFragment.class);
		showsBook(R.id.FL_F4, "BLTA");
		slot(R.id.FL_F5, adMarketStatisticFragment.class);
		showsBook(R.id.FL_F6, "PGAS");
		showsBook(R.id.FL_F7, "BBCA");

		// Setting's logout, then its login: the slots go on with live data
		adMainService ms = host.service();
		menu(R.id.LL_MML_SETTING, "Logout");
		// ask turns a failing service call into false, so the wait cannot break on an exception.
		assertTrue(host.runUntil(() -> !ask(ms::GetUserLoginStatus), 10000));
		menu(R.id.LL_MML_SETTING, "Login");
		StartTest.login(host, "andi", "andi123");
		// The login returns to the very same workspace, checked by identity.
		assertTrue(host.await(adMainFragment.class, 20000) == main);
		assertTrue(host.runUntil(() -> ask(ms::GetUserLoginStatus), 20000));
		// seen holds the trade count at the new login, so the tape has to show a trade that came
		// after it.
		int seen = market.trades().size();
		assertTrue("tape", host.runUntil(() -> market.trades().size() > seen && tape(slot(R.id.FL_F1, adLiveTradeFragment.class)), 60000));
		showsBook(R.id.FL_F8, "BMRI");
	}

	@Test
	public void slotChangedInTheSubMenuAndSavedComesBackOnTheNextStart() {
		start();
		// The home button opens the sub menu inside F2 itself, and its news button turns F2 into
		// the news list.
		slot(R.id.FL_F2, adHomeScreenFragment.class).getView().findViewById(R.id.LL_DMB_HOME).performClick();
		slot(R.id.FL_F2, adMainSubMenuFragment.class).getView().findViewById(R.id.IB_SML_NEWS).performClick();
		adNewsFragment news = slot(R.id.FL_F2, adNewsFragment.class);
		// Polled until all of today's titles are listed.
		assertTrue("news", host.runUntil(() -> column(news, R.id.LV_NL_DATA, R.id.TV_NL_TITLE).containsAll(NewsTest.TODAY), 30000));
		// the slot's Filter: the criteria set on the filter screen narrow this slot's list
		news.getView().findViewById(R.id.IB_NL_FILTER).performClick();
		adNewsFilter filter = host.await(adNewsFilter.class, 10000);
		assertNotNull("filter", filter);
		((EditText) filter.findViewById(R.id.TV_NFL_TITLE)).setText("coal");
		filter.findViewById(R.id.B_NFL_FILTER).performClick();
		// The filter screen closes back onto the same workspace, and the news slot shows only the
		// matching title.
		assertTrue(host.await(adMainFragment.class, 10000) == main);
		assertTrue("filtered", host.runUntil(() -> column(news, R.id.LV_NL_DATA, R.id.TV_NL_TITLE)
				.equals(List.of("Coal prices lift miners")), 30000));
		// the filter's Keyword: the related stock
		news.getView().findViewById(R.id.IB_NL_FILTER).performClick();
		filter = host.await(adNewsFilter.class, 10000);
		((EditText) filter.findViewById(R.id.TV_NFL_KEYWORD)).setText("TLKM");
		filter.findViewById(R.id.B_NFL_FILTER).performClick();
		assertTrue(host.await(adMainFragment.class, 10000) == main);
		assertTrue("keyword", host.runUntil(() -> column(news, R.id.LV_NL_DATA, R.id.TV_NL_TITLE)
				.equals(List.of("TLKM expands fibre network")), 30000));
		// a typed search, a tap on its item and the detail's "< Back": the list comes back with that search
		List<String> profit = List.of("BBCA books higher quarterly profit");
		((EditText) news.getView().findViewById(R.id.ET_NL_KEYWORD)).setText("profit");
		news.getView().findViewById(R.id.IB_NL_SEARCH).performClick();
		assertTrue("search", host.runUntil(() -> column(news, R.id.LV_NL_DATA, R.id.TV_NL_TITLE).equals(profit), 30000));
		AdapterView<?> nl = news.getView().findViewById(R.id.LV_NL_DATA);
		// Clicks row 0, the search's only result, with a freshly built row view.
		nl.performItemClick(nl.getAdapter().getView(0, null, nl), 0, 0);
		slot(R.id.FL_F2, adNewsDetailFragment.class).getView().findViewById(R.id.TV_NDL_BACK).performClick();
		// The slot's fragment is looked up again after Back rather than reusing news.
		adNewsFragment listed = slot(R.id.FL_F2, adNewsFragment.class);
		assertTrue("back", host.runUntil(() -> column(listed, R.id.LV_NL_DATA, R.id.TV_NL_TITLE).equals(profit), 30000));
		showsBook(R.id.FL_F6, "PGAS");
		// Save keeps the layout, so after the close start() brings F2 back as news while the other
		// slots keep their defaults.
		main.findViewById(R.id.LL_MML_SAVE).performClick();
		host.close();

		start();
		adNewsFragment back = slot(R.id.FL_F2, adNewsFragment.class);
		assertTrue("news", host.runUntil(() -> column(back, R.id.LV_NL_DATA, R.id.TV_NL_TITLE).containsAll(NewsTest.TODAY), 30000));
		assertTrue("tape", host.runUntil(() -> tape(slot(R.id.FL_F1, adLiveTradeFragment.class)), 60000));
		slot(R.id.FL_F3, adStockSummaryFragment.class);
		showsBook(R.id.FL_F4, "BLTA");
		slot(R.id.FL_F5, adMarketStatisticFragment.class);
		showsBook(R.id.FL_F6, "PGAS");
		showsBook(R.id.FL_F7, "BBCA");

		// the top stock's Launch: OrderBook opens the order book on the row's stock
		back.getView().findViewById(R.id.LL_DMB_HOME).performClick();
		slot(R.id.FL_F2, adMainSubMenuFragment.class).getView().findViewById(R.id.IB_SML_TOP_STOCK).performClick();
		adTopStockFragment top = slot(R.id.FL_F2, adTopStockFragment.class);
		assertTrue("top stocks", host.runUntil(() -> !column(top, R.id.LV_TSL_DATA, R.id.TV_TSL_CODE).isEmpty(), 30000));
		// sorted by code, each row has the colour of its own change
		top.getView().findViewById(R.id.TV_TSL_HCODE).performClick();
		// Runs 500 ms so the sort is applied before the rows are read.
		host.run(500);
		AdapterView<?> lv = top.getView().findViewById(R.id.LV_TSL_DATA);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View r = lv.getAdapter().getView(i, null, lv);
			// A change shown as "-" has no sign to check, so that row is skipped.
			if (MarketTest.text(r, R.id.TV_TSL_PCHG).equals("-")) continue;
			// The "+" is removed before parsing, so "+1.25" gives 1.25 and expects the colour for
			// c > 0.
			float c = Float.parseFloat(MarketTest.text(r, R.id.TV_TSL_PCHG).replace("+", ""));
			assertEquals(MarketTest.text(r, R.id.TV_TSL_CODE), c > 0 ? 0xff39b54a : c < 0 ? 0xfff00028 : 0xfff2b807,
					((TextView) r.findViewById(R.id.TV_TSL_CHG)).getCurrentTextColor());
		}
		// The code of row 0 is taken before the long press, whose dialog's item 0 opens
		// adOrderBookV2 on it.
		String code = column(top, R.id.LV_TSL_DATA, R.id.TV_TSL_CODE).get(0);
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(0, null, lv), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		adOrderBookV2 ob = host.await(adOrderBookV2.class, 10000);
		assertNotNull("order book", ob);
		assertTrue(code, host.runUntil(() -> TradingTest.text(ob, R.id.TV_OBL_CODE).equals(code), 30000));
	}

	@Test
	public void stockPickedInASlotsSearchShowsInThatSlotOnlyAndFooterAndSwipeChangeASlot() {
		// offers the feed leaves alone: PGAS's book has a level that TLKM's rows must not keep
		market.place("KZ", null, 'S', "PGAS", "RG", 4600, 1000);
		// Each offer is placed before start(), so it is in the books from the first load.
		market.place("KZ", null, 'S', "TLKM", "RG", 2200, 1000);
		// a stock the feed leaves alone, traded 3 lots at 6,525 and bid at 6,500
		market.place("NI", null, 'S', "MAPI", "RG", 6525, 300);
		market.place("KZ", null, 'B', "MAPI", "RG", 6525, 300);
		market.place("KZ", null, 'B', "MAPI", "RG", 6500, 100);
		// The app starts only now, after the orders are in the market.
		start();
		// a swipe to the right on the statistic brings the ring's previous screen, the stock activity
		MarketTest.swipe(slot(R.id.FL_F5, adMarketStatisticFragment.class).getView().findViewById(R.id.LL_MSL_MAIN), 100, 300);
		adStockActivityFragment sa = slot(R.id.FL_F5, adStockActivityFragment.class);
		assertTrue("broker", host.runUntil(() -> text(sa, R.id.TV_SAL_CODE).equals("PD"), 30000));
		// the watch list's first row edited through the search: the pick replaces it
		adStockSummaryFragment ss = slot(R.id.FL_F3, adStockSummaryFragment.class);
		// 13 rows before the edit; the count stays 13 afterwards, so the pick replaced row 0
		// rather than adding a row.
		assertTrue(host.runUntil(() -> column(ss, R.id.LV_SSL_STOCK, R.id.TV_SSL_CODE).size() == 13, 30000));
		AdapterView<?> lv = ss.getView().findViewById(R.id.LV_SSL_STOCK);
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(0, null, lv), 0, 0);
		// Item 1 of the row's menu opens the search prefilled with the row's code.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("BUMI", SearchDialog.query);
		// Picks from the search for "LP"; row 0 then shows LPKR.
		DepthTest.pick(host, main, "LP");
		assertTrue("edited row", host.runUntil(() -> column(ss, R.id.LV_SSL_STOCK, R.id.TV_SSL_CODE).get(0).equals("LPKR"), 30000));
		assertEquals(13, column(ss, R.id.LV_SSL_STOCK, R.id.TV_SSL_CODE).size());
		// the footer's order book takes the stock summary's slot
		slot(R.id.FL_F3, adStockSummaryFragment.class).getView().findViewById(R.id.LL_DMB_ORDER_BOOK).performClick();
		adOrderBookFragment f3 = slot(R.id.FL_F3, adOrderBookFragment.class);
		assertTrue(host.runUntil(() -> !text(f3, R.id.TV_OBL_CODE).isEmpty(), 30000));
		// F3's code is kept to show later that picks in F6 leave it alone.
		String shown = text(f3, R.id.TV_OBL_CODE);

		showsBook(R.id.FL_F6, "PGAS");
		slot(R.id.FL_F6, adOrderBookFragment.class).getView().findViewById(R.id.TV_OBL_CODE).performClick();
		assertEquals("PGAS", SearchDialog.query);
		DepthTest.pick(host, main, "TL");
		showsBook(R.id.FL_F6, "TLKM");
		// none of PGAS's levels (its offer at 4,600) stays in the rows
		assertFalse(column(slot(R.id.FL_F6, adOrderBookFragment.class), R.id.LV_OBL_LIST, R.id.TV_OBL_OPRICE).contains(n(4600)));
		// The name field follows the pick too.
		assertEquals("TELEKOMUNIKASI INDONESIA", text(slot(R.id.FL_F6, adOrderBookFragment.class), R.id.TV_OBL_NAME));
		showsBook(R.id.FL_F4, "BLTA");
		showsBook(R.id.FL_F7, "BBCA");
		assertEquals(shown, text(f3, R.id.TV_OBL_CODE));
		// F5's stock activity is also left as it was.
		assertEquals("PD", text(sa, R.id.TV_SAL_CODE));
		// the snapshot's average of the picked stock
		slot(R.id.FL_F6, adOrderBookFragment.class).getView().findViewById(R.id.TV_OBL_CODE).performClick();
		// MAPI's only trade is the sell and buy of 300 at 6,525, and the bid at 6,500 stays
		// unmatched, so the average shown is 6,525.
		DepthTest.pick(host, main, "MAPI");
		showsBook(R.id.FL_F6, "MAPI");
		assertEquals(n(6525), text(slot(R.id.FL_F6, adOrderBookFragment.class), R.id.TV_OBL_AVG));
	}

	/** Clicks a left-menu item and picks an item of the list dialog it shows. */
	void menu(int id, String item) {
		main.findViewById(id).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Reads the entries with SettingsTest.items, and the failure message lists them all.
		int p = SettingsTest.items(d).indexOf(item);
		assertTrue(item + " in " + SettingsTest.items(d), p >= 0);
		// Clicks the entry through the dialog's shadow.
		shadowOf(d).clickOnItem(p);
		host.run(100);
	}

	@Test
	public void loginPinOrderTabsSleepAndExitFromTheTablet() throws Exception {
		start();
		adMainService ms = host.service();
		// a slot's pick, the watch list and the statistic, before and after the PIN screen covers them
		showsBook(R.id.FL_F7, "BBCA");
		// Clicking the code opens the search, and the pick then changes F7 to TLKM before the PIN
		// login.
		slot(R.id.FL_F7, adOrderBookFragment.class).getView().findViewById(R.id.TV_OBL_CODE).performClick();
		DepthTest.pick(host, main, "TL");
		showsBook(R.id.FL_F7, "TLKM");
		adStockSummaryFragment ss = slot(R.id.FL_F3, adStockSummaryFragment.class);
		assertTrue(host.runUntil(() -> watches(ss, "BMRI"), 30000));
		adMarketStatisticFragment stat = slot(R.id.FL_F5, adMarketStatisticFragment.class);
		assertTrue(host.runUntil(() -> totals(stat), 60000));
		adHomeScreenFragment home = slot(R.id.FL_F2, adHomeScreenFragment.class);
		// The home slot's totals have to match the server before the PIN screen covers the
		// workspace.
		assertTrue(host.runUntil(() -> MarketTest.totals(home.getView(), server), 60000));
		menu(R.id.LL_MML_LPIN, "Login Pin");
		adLoginPin lp = host.await(adLoginPin.class, 10000);
		assertNotNull(lp);
		assertTrue(host.runUntil(lp::GetServiceStatus, 10000));
		((EditText) lp.findViewById(R.id.ED_LPL_PIN)).setText("1234");
		lp.findViewById(R.id.B_LPL_OK).performClick();
		// The PIN screen closes back onto the same workspace.
		assertTrue(host.await(adMainFragment.class, 20000) == main);
		assertTrue(host.runUntil(() -> log.contains("Login pin OK!"), 10000));
		// F7 still shows TLKM after the PIN login.
		showsBook(R.id.FL_F7, "TLKM");
		assertTrue("home's total value", host.runUntil(() -> MarketTest.totals(home.getView(), server), 60000));
		market.place("NI", null, 'S', "BSDE", "RG", 1410, 10000);
		// The matching buy makes a new BSDE trade of 10,000 shares at 1,410, which the watch list,
		// the statistic and the home totals have to reflect.
		market.place("KZ", null, 'B', "BSDE", "RG", 1410, 10000);
		assertTrue("watch list's BSDE trade", host.runUntil(() -> watches(ss, "BSDE"), 30000));
		assertTrue("statistic's total value", host.runUntil(() -> totals(stat), 60000));
		assertTrue("home's total value after a trade", host.runUntil(() -> MarketTest.totals(home.getView(), server), 60000));
		// a long press on a bid of an order book slot opens the quick buy at that price
		market.place("KZ", null, 'B', "PGAS", "RG", 4400, 1000);
		// The bid placed on PGAS makes sure row 0 has a bid price to press.
		adOrderBookFragment pgas = slot(R.id.FL_F6, adOrderBookFragment.class);
		assertTrue(host.runUntil(() -> !column(pgas, R.id.LV_OBL_LIST, R.id.TV_OBL_BPRICE).get(0).isEmpty(), 30000));
		AdapterView<?> lv = pgas.getView().findViewById(R.id.LV_OBL_LIST);
		View bid = lv.getAdapter().getView(0, null, lv).findViewById(R.id.TV_OBL_BPRICE);
		assertTrue(bid.performLongClick());
		adPopUpBuySell quick = host.await(adPopUpBuySell.class, 10000);
		assertNotNull("quick buy", quick);
		assertEquals("PGAS", MarketTest.text(quick.getWindow().getDecorView(), R.id.TV_PBSL_SCODE));
		// The quick buy opens on PGAS, priced at the text of the bid that was pressed.
		assertEquals(((TextView) bid).getText().toString(), MarketTest.text(quick.getWindow().getDecorView(), R.id.ET_PBSL_BPRICE));
		quick.findViewById(R.id.B_PBSL_CLOSE).performClick();
		assertTrue(host.await(adMainFragment.class, 10000) == main);
		menu(R.id.LL_MML_HELP, "About");
		assertTrue(SettingsTest.message().startsWith("Version: 5.2.9.1331\n"));
		// buy/sell of the footer puts the portfolio in the slot; its tabs change it or open the order screens
		slot(R.id.FL_F4, adOrderBookFragment.class).getView().findViewById(R.id.LL_DMB_BUY_SELL).performClick();
		// The footer's buy/sell puts the portfolio into F4; its Order tab switches to the placed
		// and matched orders, and that screen's Buy tab opens adOrderBuyV2 as its own screen.
		slot(R.id.FL_F4, adPortfolioFragment.class).getView().findViewById(R.id.IB_BSTB_ORDER).performClick();
		slot(R.id.FL_F4, adOrderPlacedMatchedFragment.class).getView().findViewById(R.id.IB_BSTB_BUY).performClick();
		adOrderBuyV2 buy = host.await(adOrderBuyV2.class, 10000);
		assertNotNull("buy", buy);
		buy.onBackPressed();
		assertTrue(host.await(adMainFragment.class, 10000) == main);
		// Back returns to the workspace, and the slots keep their stocks.
		showsBook(R.id.FL_F7, "TLKM");
		showsBook(R.id.FL_F6, "PGAS");

		main.findViewById(R.id.LL_MML_CLOSE).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Sleep closes every screen and drops the PIN, while the service and the user login stay.
		assertTrue("sleep", host.runUntil(() -> host.top() == null && log.contains("Logout pin OK!"), 10000));
		assertTrue(ms.GetServiceStatus() && ms.GetUserLoginStatus());
		// the launcher again: the workspace comes back without a login
		Application app = RuntimeEnvironment.getApplication();
		app.startActivity(new Intent(Intent.ACTION_MAIN).setClass(app, adMainFragment.class)
				.addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		// Relaunching shows the workspace without a login, and F7 is back to BBCA: the TLKM pick
		// was never saved.
		main = host.await(adMainFragment.class, 30000);
		assertNotNull(main);
		showsBook(R.id.FL_F7, "BBCA");

		main.findViewById(R.id.LL_MML_EXIT).performClick();
		// Exit's Yes shows adExitScreen, and the service then stops and the user is no longer
		// logged in.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertNotNull(host.await(adExitScreen.class, 10000));
		assertTrue("service ends", host.runUntil(() -> !ask(ms::GetServiceStatus), 30000));
		assertFalse(ms.GetUserLoginStatus());
	}

	/**
	 * Like a boolean supplier but allowed to throw, so that service getters with checked
	 * exceptions can be passed as method references to ask.
	 */
	interface Ask {
		boolean get() throws Exception;
	}

	/** The service's answer; false when the call fails. */
	static boolean ask(Ask a) {
		try {
			return a.get();
		} catch (Exception e) {
			return false;
		}
	}
}
