package ipot.android.app;

import static ipot.android.app.MarketTest.row;
import static ipot.android.app.MarketTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ipot.android.service.adMessageService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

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

/** The order book and the watch list (stock summary) on the stand-in market, their stocks picked through the stock search. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchDialog.class)
public class DepthTest {

	StubServer server;
	Market market;
	Host host;

	@Before
	public void start() throws Exception {
		server = Run.server();
		market = server.market;
		host = Run.app(server, adHomeScreen.class, Run.log(), false);
	}

	@After
	public void stop() {
		host.close();
		server.stop();
	}

	static String n(long v) {
		return adGlobal.format_text.DigitGrouping(String.valueOf(v), 0, false, false);
	}

	/** The codes of the suggestions, in order. */
	static List<String> codes(Cursor c) {
		List<String> l = new ArrayList<>();
		int i = c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1);
		do l.add(c.getString(i)); while (c.moveToNext());
		c.close();
		return l;
	}

	/** Waits for suggestions of the typed text (the stock list fills after login) and picks the first. */
	static void pick(Host host, Activity screen, String typed) {
		assertEquals("search opened", screen.getComponentName(), SearchDialog.screen);
		assertTrue("suggestions", host.runUntil(() -> {
			Cursor c = SearchDialog.suggest(typed);
			if (c != null) c.close();
			return c != null;
		}, 60000));
		Cursor c = SearchDialog.suggest(typed);
		screen.startActivity(SearchDialog.pick(c));
		c.close();
	}

	/** Shares resting at each price of a side, best first. */
	static List<long[]> depth(List<Market.Order> side) {
		Map<Long, Long> m = new LinkedHashMap<>();
		for (Market.Order o : side) m.merge(o.price, o.left, Long::sum);
		List<long[]> l = new ArrayList<>();
		m.forEach((p, v) -> l.add(new long[] {p, v}));
		return l;
	}

	static long total(List<Market.Order> side) {
		long n = 0;
		for (Market.Order o : side) n += o.left;
		return n;
	}

	/** The screen shows the stock's day and its book's ten best levels a side, as the market has them now. */
	boolean shows(adOrderBookV2 ob, String code) {
		View v = ob.getWindow().getDecorView();
		synchronized (market) {
			Market.Day d = market.day(code, "RG");
			Market.Book b = market.book(code, "RG");
			long prev = server.data.stocks.get(code).prev;
			if (!(text(v, R.id.TV_OBL_CODE).equals(code) && text(v, R.id.TV_OBL_LAST).equals(n(d.last))
					&& text(v, R.id.TV_OBL_PREVIOUS).equals(n(prev))
					&& text(v, R.id.TV_OBL_CHG).equals(adGlobal.format_text.DigitGrouping(String.valueOf(d.last == 0 ? 0 : d.last - prev), 0, true, false))
					&& text(v, R.id.TV_OBL_OPEN).equals(n(d.open)) && text(v, R.id.TV_OBL_HIGH).equals(n(d.high))
					&& text(v, R.id.TV_OBL_LOW).equals(n(d.low)) && text(v, R.id.TV_OBL_VOL).equals(n(d.vol / 100))
					&& text(v, R.id.TV_OBL_AVG).equals(n(d.vol == 0 ? 0 : d.val / d.vol))
					&& text(v, R.id.TV_OBL_TBVOL).equals(n(total(b.bids) / 100))
					&& text(v, R.id.TV_OBL_TOVOL).equals(n(total(b.offers) / 100))))
				return false;
			List<long[]> bids = depth(b.bids), offers = depth(b.offers);
			for (int i = 0; i < 10; i++) {
				View r = row(ob, R.id.LV_OBL_LIST, i);
				if (!(text(r, R.id.TV_OBL_BPRICE).equals(i < bids.size() ? n(bids.get(i)[0]) : "")
						&& text(r, R.id.TV_OBL_BVOL).equals(i < bids.size() ? n(bids.get(i)[1] / 100) : "")
						&& text(r, R.id.TV_OBL_OPRICE).equals(i < offers.size() ? n(offers.get(i)[0]) : "")
						&& text(r, R.id.TV_OBL_OVOL).equals(i < offers.size() ? n(offers.get(i)[1] / 100) : "")))
					return false;
			}
			return true;
		}
	}

	/** Long-presses a price of the ladder's first row and picks Buy (0) or Sell (1) in the dialog. */
	static void launch(adOrderBookV2 ob, int price, int item) {
		assertTrue(row(ob, R.id.LV_OBL_LIST, 0).findViewById(price).performLongClick());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void orderBookOfASearchPickShowsTheDepthAndDayFollowsTradesAndAPriceOpensBuyOrSell() throws Exception {
		StartTest.login(host, "andi", "andi123");
		assertNotNull(host.await(adHomeScreen.class, 60000));
		StartTest.pin(host, "1234");
		adHomeScreen home = host.await(adHomeScreen.class, 20000);
		assertNotNull(home);
		home.findViewById(R.id.LL_DMB_ORDER_BOOK).performClick();
		adOrderBookV2 ob = host.await(adOrderBookV2.class, 10000);
		assertNotNull(ob);

		// the screen first shows the last stock; the search then swaps it for the pick
		assertTrue("first stock", host.runUntil(() -> !text(ob.getWindow().getDecorView(), R.id.TV_OBL_CODE).equals("CODE"), 10000));
		// a book of twelve bid and three offer levels and a trade, in a stock the feed leaves alone
		for (int k = 0; k < 12; k++) market.place("KZ", null, 'B', "BSDE", "RG", 1395 - 5 * k, 100 * (k + 1));
		for (int k = 1; k <= 3; k++) market.place("DB", null, 'S', "BSDE", "RG", 1400 + 5 * k, 500);
		market.place("NI", null, 'B', "BSDE", "RG", 1405, 200);

		ob.findViewById(R.id.TV_OBL_CODE).performClick();
		pick(host, ob, "BS");
		assertEquals(List.of("BBCA", "BBRI"), codes(SearchDialog.suggest("BB")));
		assertNull("unknown prefix", SearchDialog.suggest("QQ"));
		assertTrue("depth and day", host.runUntil(() -> shows(ob, "BSDE"), 30000));
		assertEquals("BUMI SERPONG DAMAI", text(ob.getWindow().getDecorView(), R.id.TV_OBL_NAME));

		// an offer behind the best, then a buy that takes two offer levels and rests the rest as the best bid
		market.place("DB", null, 'S', "BSDE", "RG", 1420, 700);
		assertEquals(2, market.place("NI", null, 'B', "BSDE", "RG", 1410, 1000).size());
		assertTrue("after the trades", host.runUntil(() -> shows(ob, "BSDE"), 30000));

		// a stock of two bid levels and one offer: none of BSDE's levels stay in its rows
		market.place("KZ", null, 'B', "MAPI", "RG", 6450, 300);
		market.place("KZ", null, 'B', "MAPI", "RG", 6400, 200);
		market.place("DB", null, 'S', "MAPI", "RG", 6550, 100);
		ob.findViewById(R.id.TV_OBL_CODE).performClick();
		pick(host, ob, "MA");
		assertTrue("next stock's depth", host.runUntil(() -> shows(ob, "MAPI"), 30000));
		// another member of MAPI's book, registered as "MAPI.RG", leaves: the screen's book still follows MAPI
		List<List<String>> got = new CopyOnWriteArrayList<>();
		int other = host.service().RegisterOrderBookMessage(new adMessageService.Stub() {
			@Override
			public void MessageCallback(List<String> m) {
				got.add(m);
			}
		}, "MAPI.RG");
		assertTrue("the other's book", host.runUntil(() -> !got.isEmpty(), 10000));
		host.service().UnRegisterOrderBookMessage(other);
		host.run(300);
		market.place("DB", null, 'S', "MAPI", "RG", 6500, 100);
		assertTrue("after the other left", host.runUntil(() -> shows(ob, "MAPI"), 30000));

		String bid = text(row(ob, R.id.LV_OBL_LIST, 0), R.id.TV_OBL_BPRICE);
		launch(ob, R.id.TV_OBL_BPRICE, 0);
		adOrderBuyV2 buy = host.await(adOrderBuyV2.class, 10000);
		assertNotNull("buy", buy);
		assertEquals("MAPI", buy.getIntent().getStringExtra("CODE"));
		assertEquals(bid, buy.getIntent().getStringExtra("PRICE"));
		buy.onBackPressed();
		assertTrue(host.await(adOrderBookV2.class, 10000) == ob);
		launch(ob, R.id.TV_OBL_OPRICE, 1);
		assertNotNull("sell", host.await(adOrderSellV2.class, 10000));
	}

	static String lots(long shares) {
		return adGlobal.format_text.DigitGrouping(String.valueOf(shares / 100), 0, false, true);
	}

	/** Row i shows the stock's last price coloured by its change and the best bid and offer, as the market has them. */
	boolean shows(adStockSummaryV2 ss, int i, String code) {
		if (((ListView) ss.findViewById(R.id.LV_SSL_STOCK)).getAdapter().getCount() <= i) return false;
		View r = row(ss, R.id.LV_SSL_STOCK, i);
		synchronized (market) {
			Market.Day d = market.day(code, "RG");
			long chg = d.last == 0 ? 0 : d.last - server.data.stocks.get(code).prev;
			List<long[]> bids = depth(market.book(code, "RG").bids), offers = depth(market.book(code, "RG").offers);
			return text(r, R.id.TV_SSL_CODE).equals(code) && text(r, R.id.TV_SSL_LAST).equals(n(d.last))
					&& ((TextView) r.findViewById(R.id.TV_SSL_LAST)).getCurrentTextColor() == (chg > 0 ? 0xFF39B54A
							: chg < 0 ? 0xFFF00028 : 0xFFF2B807)
					&& text(r, R.id.TV_SSL_BBP).equals(n(bids.get(0)[0])) && text(r, R.id.TV_SSL_BBV).equals(lots(bids.get(0)[1]))
					&& text(r, R.id.TV_SSL_BOP).equals(n(offers.get(0)[0])) && text(r, R.id.TV_SSL_BOV).equals(lots(offers.get(0)[1]));
		}
	}

	static boolean highlighted(adStockSummaryV2 ss, int i) {
		return row(ss, R.id.LV_SSL_STOCK, i).getBackground() instanceof ColorDrawable c && c.getColor() == 0xFF456B81;
	}

	/** Long-presses row i and picks an item of the dialog. */
	static void launch(adStockSummaryV2 ss, int i, int item) {
		ListView lv = (ListView) ss.findViewById(R.id.LV_SSL_STOCK);
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(ss, R.id.LV_SSL_STOCK, i), i, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void watchListShowsLastChangeAndBestPricesFollowsTradesAndRowsAreAddedEditedAndRemoved() throws Exception {
		// books and trades in stocks the feed leaves alone: LSIP up, PTBA down, INTP untraded
		for (Object[] o : new Object[][] {{'S', "LSIP", 1700, 500}, {'S', "LSIP", 1675, 300}, {'B', "LSIP", 1625, 1000},
				{'B', "LSIP", 1650, 200}, {'B', "LSIP", 1675, 100}, {'B', "PTBA", 14400, 300}, {'S', "PTBA", 14600, 500},
				{'S', "PTBA", 14400, 100}, {'B', "INTP", 19900, 400}, {'S', "INTP", 20100, 600}})
			market.place("KZ", null, (Character) o[0], (String) o[1], "RG", (Integer) o[2], (Integer) o[3]);
		// the watch list a former session saved
		RuntimeEnvironment.getApplication().getSharedPreferences("35651584", 0).edit().putString("0", "LSIP").commit();

		StartTest.login(host, "andi", "andi123");
		adHomeScreen home = host.await(adHomeScreen.class, 60000);
		assertNotNull(home);
		home.findViewById(R.id.LL_DMB_STOCK_SUMMARY).performClick();
		adStockSummaryV2 ss = host.await(adStockSummaryV2.class, 10000);
		assertNotNull(ss);
		assertTrue("saved row", host.runUntil(() -> shows(ss, 0, "LSIP"), 30000));

		ss.findViewById(R.id.B_SSL_ADD).performClick();
		pick(host, ss, "PT");
		assertTrue("added row", host.runUntil(() -> shows(ss, 1, "PTBA"), 30000));

		market.place("DB", null, 'S', "PTBA", "RG", 14400, 100);
		assertTrue("PTBA trade", host.runUntil(() -> shows(ss, 1, "PTBA") && highlighted(ss, 1) && !highlighted(ss, 0), 30000));
		market.place("DB", null, 'B', "LSIP", "RG", 1675, 200);
		assertTrue("LSIP trade", host.runUntil(() -> shows(ss, 0, "LSIP") && highlighted(ss, 0) && !highlighted(ss, 1), 30000));

		launch(ss, 0, 1);
		assertEquals("LSIP", SearchDialog.query);
		pick(host, ss, "INT");
		assertTrue("edited row", host.runUntil(() -> shows(ss, 0, "INTP"), 30000));
		assertEquals(2, ((ListView) ss.findViewById(R.id.LV_SSL_STOCK)).getAdapter().getCount());
		assertTrue(shows(ss, 1, "PTBA"));

		launch(ss, 1, 2);
		host.run(500);
		assertEquals(1, ((ListView) ss.findViewById(R.id.LV_SSL_STOCK)).getAdapter().getCount());
		assertTrue(shows(ss, 0, "INTP"));
	}
}
