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
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.Run;
import stub.host.Host;
import stub.host.SearchDialog;
import stub.server.Market;
import stub.server.StubServer;

/** The order book of a stock picked through the stock search, on the stand-in market. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchDialog.class)
public class OrderBookTest {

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
	public void searchPickShowsTheDepthAndDayFollowsATradeAndAPriceOpensBuyOrSell() throws Exception {
		StartTest.login(host, "andi", "andi123");
		assertNotNull(host.await(adHomeScreen.class, 60000));
		StartTest.pin(host, "1234");
		adHomeScreen home = host.await(adHomeScreen.class, 20000);
		assertNotNull(home);
		home.findViewById(R.id.LL_DMB_ORDER_BOOK).performClick();
		adOrderBookV2 ob = host.await(adOrderBookV2.class, 10000);
		assertNotNull(ob);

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

		String bid = text(row(ob, R.id.LV_OBL_LIST, 0), R.id.TV_OBL_BPRICE);
		launch(ob, R.id.TV_OBL_BPRICE, 0);
		adOrderBuyV2 buy = host.await(adOrderBuyV2.class, 10000);
		assertNotNull("buy", buy);
		assertEquals("BSDE", buy.getIntent().getStringExtra("CODE"));
		assertEquals(bid, buy.getIntent().getStringExtra("PRICE"));
		buy.onBackPressed();
		assertTrue(host.await(adOrderBookV2.class, 10000) == ob);
		launch(ob, R.id.TV_OBL_OPRICE, 1);
		assertNotNull("sell", host.await(adOrderSellV2.class, 10000));
	}
}
