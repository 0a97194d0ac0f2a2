/*
 * Drives the broker screens through a logged-in app against the test server, and checks what they
 * show against totals rebuilt from the server market's own trade list. Each screen check is a
 * predicate over a list of trades. atSomeMoment feeds it every prefix of the market's trades under
 * the market's lock, so a screen that lags the live feed still matches the last state it got.
 * ranked builds the expected totals per key, and sides and cells compare two-sided lists row by
 * row. open and pick move between screens as a user would, through the sub menu and the search
 * suggestions.
 */
package ipot.android.app;

import static ipot.android.app.MarketTest.row;
import static ipot.android.app.MarketTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.Run;
import stub.host.Host;
import stub.server.Market;
import stub.server.StubServer;

/** Broker summary, done summary, top stock, top broker and stock activity, on the stand-in market's trades. */
@RunWith(RobolectricTestRunner.class)
public class BrokerActivityTest {

	/**
	 * Cell ids of one broker summary row, in the order cells reads them: buyer, value and average,
	 * then the same three for the seller, so index 3 starts the sell side.
	 */
	static final int[] BS = {R.id.TV_BSL_BUYER, R.id.TV_BSL_BVAL, R.id.TV_BSL_BAVG, R.id.TV_BSL_SELLER, R.id.TV_BSL_SVAL,
			R.id.TV_BSL_SAVG};
	/**
	 * The stock activity row's cell ids, in the same layout as BS.
	 */
	static final int[] SA = {R.id.TV_SAL_BUYER, R.id.TV_SAL_BVAL, R.id.TV_SAL_BAVG, R.id.TV_SAL_SELLER, R.id.TV_SAL_SVAL,
			R.id.TV_SAL_SAVG};

	StubServer server;
	Market market;
	Host host;

	/**
	 * Each test starts from a new server and app, logged in and on the home screen; the one-minute
	 * wait covers the login round trip.
	 */
	@Before
	public void start() throws Exception {
		server = Run.server();
		market = server.market;
		host = Run.app(server, adHomeScreen.class, Run.log(), false);
		StartTest.login(host, "andi", "andi123");
		assertNotNull(host.await(adHomeScreen.class, 60000));
	}

	@After
	public void stop() {
		host.close();
		server.stop();
	}

	<T extends Activity> T open(int button, Class<T> cls) {
		// Goes from the home screen tile to the sub menu and then to the given button; each await
		// fails the test, naming the screen class, if the screen does not appear within ten
		// seconds.
		host.top().findViewById(R.id.LL_DMB_HOME).performClick();
		adMainSubMenu menu = host.await(adMainSubMenu.class, 10000);
		assertNotNull(menu);
		menu.findViewById(button).performClick();
		T t = host.await(cls, 10000);
		assertNotNull(cls.getSimpleName(), t);
		return t;
	}

	/** Picks a search suggestion as the search manager hands it to the screen (CODE: the code it showed). */
	void pick(Activity a, String authority, String path, String typed, String shown) {
		Uri base = Uri.parse("content://" + authority);
		// The one-element array lets the lambda keep the cursor it got; the query is retried until
		// the provider returns a non-null cursor.
		Cursor[] c = new Cursor[1];
		assertTrue(typed, host.runUntil(() -> (c[0] = a.getContentResolver().query(
				Uri.withAppendedPath(base, SearchManager.SUGGEST_URI_PATH_QUERY), null, " ?", new String[] {typed}, null)) != null, 20000));
		while (!typed.equals(c[0].getString(c[0].getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)))) c[0].moveToNext();
		// Rows are skipped until TEXT_1 equals the typed text exactly, so a prefix that also
		// matches longer codes still lands on the intended row; that row's intent data id is what
		// gets appended to the path.
		String id = c[0].getString(c[0].getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
		c[0].close();
		Bundle b = new Bundle();
		b.putString("CODE", shown);
		// The screen is started on its own class with a VIEW intent whose data is
		// authority/path/id, the shape a picked suggestion takes, and with APP_DATA carrying the
		// bundle.
		a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(base, path + "/" + id)).setClass(a, a.getClass())
				.putExtra(SearchManager.APP_DATA, b));
	}

	static int count(Activity a, int list) {
		return ((AdapterView<?>) a.findViewById(list)).getCount();
	}

	static List<String> column(Activity a, int list, int id) {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < count(a, list); i++) l.add(text(row(a, list, i), id));
		return l;
	}

	static String shown(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String group(String v, int fraction, boolean sign, boolean divide) {
		return adGlobal.format_text.DigitGrouping(v, fraction, sign, divide);
	}

	/**
	 * Looks the order's broker up in the server's broker data; a code missing from that map throws
	 * instead of counting as domestic.
	 */
	boolean foreign(Market.Order o) {
		return server.data.brokers.get(o.broker).foreign;
	}

	/** Value, shares and count per key (a trade may give one per side), largest value first, then by key. */
	@SafeVarargs
	static List<Map.Entry<String, Market.Totals>> ranked(List<Market.Trade> ts, Function<Market.Trade, String>... keys) {
		// The TreeMap keeps keys in ascending order, and a key function that returns null leaves
		// the trade out for that key; with two key functions a trade adds to two entries, or adds
		// twice to one entry when both return the same key.
		Map<String, Market.Totals> m = new TreeMap<>();
		for (Market.Trade t : ts)
			for (Function<Market.Trade, String> key : keys)
				if (key.apply(t) != null) m.computeIfAbsent(key.apply(t), k -> new Market.Totals()).add(t);
		List<Map.Entry<String, Market.Totals>> l = new ArrayList<>(m.entrySet());
		// Negating the value sorts largest first, and because List.sort is stable, equal values
		// keep the TreeMap's key order: values A=500, B=900, C=500 come out B, A, C.
		l.sort(Comparator.comparingLong(e -> -e.getValue().val));
		return l;
	}

	/** Whether the screen shows the market as it was at some moment of the day (the first k trades). */
	boolean atSomeMoment(Predicate<List<Market.Trade>> shows) {
		// Holding the market's lock stops trades being appended while the prefixes are tested.
		synchronized (market) {
			List<Market.Trade> ts = market.trades();
			// Tries the longest prefix first, down to a single trade; with no trades the answer is
			// false, so a screen is never accepted before the market has traded.
			for (int k = ts.size(); k > 0; k--)
				if (shows.test(ts.subList(0, k))) return true;
			return false;
		}
	}

	/** The two-sided list: broker or stock, value and average per share, buys on the left, sells on the right. */
	static boolean sides(Activity a, int list, int[] ids, List<Map.Entry<String, Market.Totals>> left,
			List<Map.Entry<String, Market.Totals>> right) {
		// n is the longer side; the list must have exactly n rows, and an empty expectation never
		// matches, so an empty screen cannot pass.
		int n = Math.max(left.size(), right.size());
		if (n == 0 || count(a, list) != n) return false;
		for (int i = 0; i < n; i++) {
			View r = row(a, list, i);
			// The shorter side's missing entries are passed as null, which requires blank cells in
			// those rows.
			if (!(cells(r, ids, 0, i < left.size() ? left.get(i) : null) && cells(r, ids, 3, i < right.size() ? right.get(i) : null)))
				return false;
		}
		return true;
	}

	static boolean cells(View r, int[] ids, int at, Map.Entry<String, Market.Totals> e) {
		// Value is formatted with one fraction digit and the divide flag; average is value over
		// shares with no fraction digits. The double cast keeps the fraction, e.g. 1,234,500 over
		// 300 shares gives 4115.0 before formatting.
		if (e == null) return text(r, ids[at]).isEmpty();
		Market.Totals t = e.getValue();
		return text(r, ids[at]).equals(e.getKey()) && text(r, ids[at + 1]).equals(group(String.valueOf((double) t.val), 1, false, true))
				&& text(r, ids[at + 2]).equals(group(String.valueOf((double) t.val / t.vol), 0, false, false));
	}

	/** BBCA's buyers and sellers of the type (null: all), and its value and lots in the totals when unfiltered. */
	boolean summaryShows(adBrokerSummaryV2 bs, List<Market.Trade> ts, Boolean foreign) {
		// A null foreign accepts every order; otherwise an order passes when its broker's foreign
		// flag equals foreign.
		Predicate<Market.Order> type = o -> foreign == null || foreign(o) == foreign;
		long val = 0, vol = 0;
		// Sums value and shares of every trade in the stock, whatever the side or type; these are
		// what the unfiltered totals show, with lots being shares over 100.
		for (Market.Trade t : ts)
			if (t.code.equals("BBCA")) {
				val += t.price * t.shares;
				vol += t.shares;
			}
		// The type filter applies to each side separately, so under the foreign filter a trade
		// between a foreign buyer and a domestic seller appears on the buy side only.
		return sides(bs, R.id.LV_BSL_DATA, BS, ranked(ts, t -> t.code.equals("BBCA") && type.test(t.buy) ? t.buy.broker : null),
				ranked(ts, t -> t.code.equals("BBCA") && type.test(t.sell) ? t.sell.broker : null))
				&& (foreign != null || shown(bs, R.id.TV_BSL_TVAL).equals(group(String.valueOf(val), 1, false, true))
						&& shown(bs, R.id.TV_BSL_TLOT).equals(group(String.valueOf(vol / 100), 1, false, true)));
	}

	/** BBCA's lots per price, highest first: on the buy side those where the buyer took an offer, and all. */
	static boolean doneShows(adDoneSummary ds, List<Market.Trade> ts) {
		// Reverse order puts the highest price first; x[0] holds the buy-side shares and x[1] all
		// shares at that price.
		Map<Long, long[]> m = new TreeMap<>(Comparator.reverseOrder());
		long vol = 0, lots = 0;
		for (Market.Trade t : ts)
			if (t.code.equals("BBCA")) {
				long[] x = m.computeIfAbsent(t.price, p -> new long[2]);
				// A trade counts on the buy side when its buy order number is above its sell order
				// number, and the sell side is the remainder. For example, 500 shares with buy 7
				// and sell 3, plus 300 shares with buy 2 and sell 5, at one price give 5 buy lots
				// and 3 sell lots.
				x[0] += t.buy.no > t.sell.no ? t.shares : 0;
				x[1] += t.shares;
				vol += t.shares;
			}
		if (count(ds, R.id.LV_DSL_DATA) != m.size()) return false;
		int i = 0;
		for (Map.Entry<Long, long[]> e : m.entrySet()) {
			View r = row(ds, R.id.LV_DSL_DATA, i++);
			if (!(text(r, R.id.TV_DSL_PRICE).equals(group(String.valueOf(e.getKey()), 0, false, false))
					&& text(r, R.id.TV_DSL_BLOT).equals(group(String.valueOf(e.getValue()[0] / 100), 0, false, false))
					&& text(r, R.id.TV_DSL_SLOT).equals(group(String.valueOf((e.getValue()[1] - e.getValue()[0]) / 100), 0, false, false))))
				return false;
			// The total column is not compared row by row; its numbers, with commas removed, are
			// summed and must equal all of the stock's lots.
			lots += Long.parseLong(text(r, R.id.TV_DSL_TLOT).replace(",", ""));
		}
		return lots == vol / 100;
	}

	@Test
	public void brokerSummaryOfAStockListsItsBuyersAndSellersFiltersByTypeBoardAndDateThenDoneSummaryItsLots() {
		// Waits for a trade in the stock with at least one domestic side, so the unfiltered
		// summary holds a row that the foreign filter drops.
		assertTrue("BBCA traded by a domestic broker", host.runUntil(() -> market.trades().stream()
				.anyMatch(t -> t.code.equals("BBCA") && !(foreign(t.buy) && foreign(t.sell))), 60000));
		adBrokerSummaryV2 bs = open(R.id.IB_SML_BROKER_SUMMARY, adBrokerSummaryV2.class);
		pick(bs, adDictionaryProvider.AUTHORITY, "dictionary", "BBCA", "");
		// Accepted if the summary matches any prefix of the day's trades; with no filter the
		// totals are checked as well.
		assertTrue("buyers, sellers and totals", host.runUntil(() -> atSomeMoment(ts -> summaryShows(bs, ts, null)), 20000));
		assertEquals("BANK CENTRAL ASIA", shown(bs, R.id.TV_BSL_NAME));

		((Spinner) bs.findViewById(R.id.S_BSL_TYPE)).setSelection(1);
		// Spinner index 1 is the foreign type, as the following check with foreign set to true
		// expects.
		bs.findViewById(R.id.IB_BSL_SHOW).performClick();
		assertTrue("foreign only", host.runUntil(() -> atSomeMoment(ts -> summaryShows(bs, ts, true)), 20000));

		// Earlier days (history.txt): the regular board, then all boards with the negotiated deal.
		((Spinner) bs.findViewById(R.id.S_BSL_TYPE)).setSelection(0);
		// The dates are picked through the date dialogs that NewsTest.pick drives; the expected
		// rows and totals below come from the server's stored history, not from the live market.
		NewsTest.pick(host, bs, R.id.TV_BSL_SDATE, LocalDate.of(2013, 12, 9));
		NewsTest.pick(host, bs, R.id.TV_BSL_EDATE, LocalDate.of(2013, 12, 10));
		bs.findViewById(R.id.IB_BSL_SHOW).performClick();
		// the total comes with the end row, after the rows
		assertTrue(host.runUntil(() -> column(bs, R.id.LV_BSL_DATA, R.id.TV_BSL_SELLER).equals(List.of("DB", "KZ"))
				&& shown(bs, R.id.TV_BSL_TVAL).equals(group("95675000", 1, false, true)), 20000));
		// Buyers are read only after the sellers and the total have matched, because the total
		// arrives last.
		assertEquals(List.of("NI", "KZ"), column(bs, R.id.LV_BSL_DATA, R.id.TV_BSL_BUYER));
		((Spinner) bs.findViewById(R.id.S_BSL_BOARD)).setSelection(0);
		// Board index 0 widens the query to all boards, which adds the negotiated deal's broker on
		// each side and its value to the total.
		bs.findViewById(R.id.IB_BSL_SHOW).performClick();
		// the total comes with the end row, after the rows
		assertTrue(host.runUntil(() -> column(bs, R.id.LV_BSL_DATA, R.id.TV_BSL_SELLER).equals(List.of("AK", "DB", "KZ"))
				&& shown(bs, R.id.TV_BSL_TVAL).equals(group("1045675000", 1, false, true)), 20000));
		assertEquals(List.of("CC", "NI", "KZ"), column(bs, R.id.LV_BSL_DATA, R.id.TV_BSL_BUYER));

		// A swipe from x 300 to 100 over the list opens the done summary for the same stock.
		MarketTest.swipe(bs.findViewById(R.id.LV_BSL_DATA), 300, 100);
		adDoneSummary ds = host.await(adDoneSummary.class, 10000);
		assertNotNull(ds);
		assertTrue("lots per price", host.runUntil(() -> atSomeMoment(ts -> doneShows(ds, ts)), 20000));
		assertEquals("BBCA", shown(ds, R.id.TV_DSL_CODE));
	}

	/** The regular board's traded stocks by value, as the top stock list shows them. */
	static boolean topStockShows(adTopStock a, List<Market.Trade> ts, StubServer server) {
		// Only regular-board trades are ranked, keyed by stock code.
		List<Map.Entry<String, Market.Totals>> r = ranked(ts, t -> "RG".equals(t.board) ? t.code : null);
		if (count(a, R.id.LV_TSL_DATA) != r.size()) return false;
		Map<String, Long> last = new TreeMap<>();
		// Later trades overwrite earlier ones, so each code maps to its last traded price in the
		// prefix, on any board.
		for (Market.Trade t : ts) last.put(t.code, t.price);
		for (int i = 0; i < r.size(); i++) {
			View v = row(a, R.id.LV_TSL_DATA, i);
			String code = r.get(i).getKey();
			// Change is last minus the server's previous close, formatted with the sign flag; e.g.
			// last 1,450 against previous 1,400 gives +50.
			if (!(text(v, R.id.TV_TSL_CODE).equals(code)
					&& text(v, R.id.TV_TSL_TVAL).equals(group(String.valueOf(r.get(i).getValue().val), 2, false, true))
					&& text(v, R.id.TV_TSL_LAST).equals(group(String.valueOf(last.get(code)), 0, false, false))
					&& text(v, R.id.TV_TSL_CHG).equals(group(String.valueOf(last.get(code) - server.data.stocks.get(code).prev), 0, true, false))))
				return false;
		}
		return true;
	}

	/** Brokers by value of their buys and sells, as the top broker list shows them. */
	static boolean topBrokerShows(adTopBroker a, List<Market.Trade> ts) {
		// The two key functions make each trade count once for its buying broker and once for its
		// selling broker.
		List<Map.Entry<String, Market.Totals>> r = ranked(ts, t -> t.buy.broker, t -> t.sell.broker);
		if (count(a, R.id.LV_TBL_DATA) != r.size()) return false;
		for (int i = 0; i < r.size(); i++) {
			View v = row(a, R.id.LV_TBL_DATA, i);
			Market.Totals t = r.get(i).getValue();
			if (!(text(v, R.id.TV_TBL_CODE).equals(r.get(i).getKey())
					&& text(v, R.id.TV_TBL_TVAL).equals(group(String.valueOf(t.val), 2, false, true))
					&& text(v, R.id.TV_TBL_TVOL).equals(group(String.valueOf(t.vol), 2, false, true))
					&& text(v, R.id.TV_TBL_TFREQ).equals(group(String.valueOf(t.freq), 0, false, false))))
				return false;
		}
		return true;
	}

	boolean activityShows(adStockActivity sa, List<Market.Trade> ts, String broker) {
		// The header must name the broker; the buy side lists the stocks it bought and the sell
		// side those it sold, each ranked by value.
		return shown(sa, R.id.TV_SAL_CODE).equals(broker) && shown(sa, R.id.TV_SAL_NAME).equals(server.data.brokers.get(broker).name)
				&& sides(sa, R.id.LV_SAL_DATA, SA, ranked(ts, t -> t.buy.broker.equals(broker) ? t.code : null),
						ranked(ts, t -> t.sell.broker.equals(broker) ? t.code : null));
	}

	/** After a tap on the code header the list shows at least n codes, each once, from A to Z. */
	static boolean onceEach(Activity a, int list, int header, int code, int n) {
		// Each call taps once, and each tap flips the sort, so inside runUntil the check passes
		// once the taps have left the list ascending and free of duplicates.
		a.findViewById(header).performClick();
		List<String> c = column(a, list, code);
		return c.size() >= n && c.equals(c.stream().distinct().sorted().toList());
	}

	@Test
	public void topStockRanksAndResortsTopBrokerRanksAndOpensABrokersStockActivity() {
		adTopStock ts = open(R.id.IB_SML_TOP_STOCK, adTopStock.class);
		assertTrue("stocks by value", host.runUntil(() -> atSomeMoment(t -> topStockShows(ts, t, server)), 30000));

		// The first tap on the code header sorts ascending; listed is captured once and reused as
		// the reference set of codes.
		ts.findViewById(R.id.TV_TSL_HCODE).performClick();
		List<String> listed = column(ts, R.id.LV_TSL_DATA, R.id.TV_TSL_CODE);
		assertTrue("by code", host.runUntil(() -> {
			List<String> c = column(ts, R.id.LV_TSL_DATA, R.id.TV_TSL_CODE);
			return c.equals(listed.stream().sorted().toList());
		}, 10000));
		// Each tap on the same header turns the order round and shows the values with the live trades since the list came.
		long seen = market.trades().size();
		int[] taps = {0};
		assertTrue("turned, with live trades", host.runUntil(() -> {
			synchronized (market) {
				ts.findViewById(R.id.TV_TSL_HCODE).performClick();
				List<Market.Trade> all = market.trades();
				List<String> c = column(ts, R.id.LV_TSL_DATA, R.id.TV_TSL_CODE);
				// taps counts passes, and each pass tapped once: odd counts expect descending
				// order, even counts ascending. The count rises even on a failing pass, so it
				// stays in step with the header.
				if (!c.equals(listed.stream().sorted(++taps[0] % 2 == 1 ? Comparator.reverseOrder() : Comparator.naturalOrder()).toList())
						|| all.subList((int) seen, all.size()).stream().noneMatch(t -> listed.contains(t.code)))
					return false;
				// The expected values come from all trades so far, so the rows must include the
				// live trades and not only the first snapshot.
				Map<String, Market.Totals> now = new TreeMap<>();
				for (Map.Entry<String, Market.Totals> e : ranked(all, t -> "RG".equals(t.board) ? t.code : null)) now.put(e.getKey(), e.getValue());
				for (int i = 0; i < c.size(); i++)
					if (!text(row(ts, R.id.LV_TSL_DATA, i), R.id.TV_TSL_TVAL).equals(group(String.valueOf(now.get(c.get(i)).val), 2, false, true)))
						return false;
				return true;
			}
		}, 60000));

		MarketTest.swipe(ts.findViewById(R.id.LV_TSL_DATA), 100, 300);
		adTopBroker tb = host.await(adTopBroker.class, 10000);
		assertNotNull(tb);
		assertTrue("brokers by value", host.runUntil(() -> atSomeMoment(t -> topBrokerShows(tb, t)), 30000));
		// Back to the stocks and on to the brokers again: each list comes again with each row once.
		int brokers = count(tb, R.id.LV_TBL_DATA);
		MarketTest.swipe(tb.findViewById(R.id.LV_TBL_DATA), 300, 100);
		// assertSame shows that the swipe returns to the existing top stock screen, not to a new
		// one.
		assertSame(ts, host.await(adTopStock.class, 10000));
		assertTrue("stocks again", host.runUntil(() -> onceEach(ts, R.id.LV_TSL_DATA, R.id.TV_TSL_HCODE, R.id.TV_TSL_CODE, listed.size()), 30000));
		MarketTest.swipe(ts.findViewById(R.id.LV_TSL_DATA), 100, 300);
		assertSame(tb, host.await(adTopBroker.class, 10000));
		assertTrue("brokers again", host.runUntil(() -> onceEach(tb, R.id.LV_TBL_DATA, R.id.TV_TBL_HCODE, R.id.TV_TBL_CODE, brokers), 30000));

		// After onceEach the rows are in code order, so top and other are the first and last
		// broker codes.
		String top = text(row(tb, R.id.LV_TBL_DATA, 0), R.id.TV_TBL_CODE);
		String other = text(row(tb, R.id.LV_TBL_DATA, count(tb, R.id.LV_TBL_DATA) - 1), R.id.TV_TBL_CODE);
		ListView lv = (ListView) tb.findViewById(R.id.LV_TBL_DATA);
		// performItemClick runs the list's item click listener for row 0, which opens the stock
		// activity awaited next.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		adStockActivity sa = host.await(adStockActivity.class, 10000);
		assertNotNull(sa);
		assertTrue(top + " bought and sold", host.runUntil(() -> atSomeMoment(t -> activityShows(sa, t, top)), 20000));

		// Searching for another broker from the activity screen, with top as the shown code,
		// switches the screen to other.
		pick(sa, adBrokerProvider.AUTHORITY, "broker", other, top);
		assertTrue(other + " bought and sold", host.runUntil(() -> atSomeMoment(t -> activityShows(sa, t, other)), 20000));

		NewsTest.pick(host, sa, R.id.TV_SAL_SDATE, LocalDate.of(2013, 12, 11));
		NewsTest.pick(host, sa, R.id.TV_SAL_EDATE, LocalDate.of(2013, 12, 11));
		sa.findViewById(R.id.IB_SAL_SHOW).performClick();
		// There is no condition to poll for an empty list, so the test runs the app for a fixed
		// three seconds before reading it.
		host.run(3000);
		assertEquals("a day without trades", 0, count(sa, R.id.LV_SAL_DATA));
		assertEquals("0", shown(sa, R.id.TV_SAL_TVAL));
	}
}
