/*
 * Robolectric tests that start the app against the server from Run.server(), log in, open the
 * market statistic, index performance, chart, fundamental and target price screens, and compare
 * each shown figure with values recomputed from the server's trades, history and data files. A
 * market listener records, under the market's lock, every breadth count and index level seen after
 * each trade, so screens that show snapshots are accepted if they match any value the market
 * passed through. host.runUntil polls until the screen agrees. Expected strings go through the
 * app's own digit grouping, so each check is exact string equality.
 */
package ipot.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stub.AppStart;
import stub.Run;
import stub.host.Host;
import stub.host.SearchDialog;
import stub.server.Analysis;
import stub.server.Data;
import stub.server.Market;
import stub.server.StubServer;

/** Market statistic, index performance, chart, fundamental and target price from the phone menu; the tablet's statistic panel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SearchDialog.class)
public class AnalysisTest {

	StubServer server;
	Market market;
	/**
	 * Built in start from the server's data and market; the period closes and averages are
	 * computed from it.
	 */
	Analysis.History history;
	Host host;
	/** Breadths and index values the market has had since the start (the screens show snapshots). */
	final Set<String> breadths = ConcurrentHashMap.newKeySet();
	/**
	 * Maps each index code to every last value recorded for it.
	 */
	final Map<String, Set<Double>> indexValues = new ConcurrentHashMap<>();

	@Before
	public void start() throws Exception {
		server = Run.server();
		market = server.market;
		history = new Analysis.History(server.data, market);
		// record must run inside the market's lock, and holding the lock here also keeps the first
		// record and the listener's registration together.
		synchronized (market) {
			record();
			market.listen(new Market.Listener() {
				public void traded(Market.Trade t) {
					record();
				}

				public void quoted(Data.Quote q) {
				}
			});
		}
	}

	/** Starts the app from the launcher and logs in. */
	<T extends Activity> T app(Class<T> launcher) {
		host = Run.app(server, launcher, Run.log(), false);
		StartTest.login(host, "andi", "andi123");
		// Waits up to 60 s for the launcher activity after login.
		T t = host.await(launcher, 60000);
		assertNotNull(launcher.getSimpleName(), t);
		return t;
	}

	@After
	public void stop() {
		// host is null when a test fails before app has run.
		if (host != null) host.close();
		server.stop();
	}

	/** The screen shows what the engine's trades make, and still does after more trades. */
	void showsAsTradesGoOn(String what, Predicate<List<Market.Trade>> shows) {
		// Two rounds: check, then wait for more than two trades beyond the count seen when the
		// check passed, then check again. A screen that filled once and then froze fails the
		// second round.
		for (int round = 0; round < 2; round++) {
			// A one-element array so the lambda can write the count.
			int[] seen = new int[1];
			assertTrue(what, host.runUntil(() -> {
				// The trade list and the screen are read under the lock, so no trade lands between
				// computing the expected figures and comparing them.
				synchronized (market) {
					List<Market.Trade> l = market.trades();
					seen[0] = l.size();
					return shows.test(l);
				}
			}, 60000));
			assertTrue(host.runUntil(() -> market.trades().size() > seen[0] + 2, 30000));
		}
	}

	boolean foreign(Market.Order o) {
		return server.data.brokers.get(o.broker).foreign;
	}

	/** Advancers, decliners, unchanged and untraded as the screen shows them, one the market had. */
	boolean showsBreadth(Activity a) {
		// Builds the "adv/dec/unch/untraded" key in the same form that record stores.
		return breadths.contains(text(a, R.id.TV_MSL_ADV) + "/" + text(a, R.id.TV_MSL_DEC) + "/" + text(a, R.id.TV_MSL_UCHG) + "/"
				+ text(a, R.id.TV_MSL_UTRD));
	}

	/** Runs inside the market's lock. */
	void record() {
		// Slots: 0 advancers, 1 decliners, 2 unchanged, 3 untraded.
		int[] n = new int[4];
		for (Data.Stock s : server.data.stocks.values()) {
			long last = market.day(s.code, "RG").last;
			// A last price of 0 on the RG board counts as untraded; otherwise the last price is
			// compared with the previous close. With prev 1000, last 1010 goes to slot 0, last 990
			// to slot 1, and last 1000 to slot 2.
			n[last == 0 ? 3 : last > s.prev ? 0 : last < s.prev ? 1 : 2]++;
		}
		breadths.add(n[0] + "/" + n[1] + "/" + n[2] + "/" + n[3]);
		// These are the codes the market knows. riPerformance reads the sector codes from the
		// screen and looks them up in this map.
		for (String code : List.of("COMPOSITE", "LQ45", "JII", "KOMPAS100", "AGRI", "MINING", "PROPERTY", "INFRASTRUC",
				"FINANCE", "TRADE", "MANUFACTUR", "CONSUMER", "BASIC-IND", "MISC-IND"))
			indexValues.computeIfAbsent(code, k -> ConcurrentHashMap.newKeySet()).add(market.index(code).last);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(Activity a, String id) {
		// Resolves an id by its name at run time, so ids built from strings, such as
		// "TV_RIPL_JCI_TDY", can be read.
		return text(a, a.getResources().getIdentifier(id, "id", a.getPackageName()));
	}

	static String grouped(Object v, int fraction, boolean sign, boolean divide) {
		// Uses the app's own formatter, so the expected text is exactly what the screen prints.
		return adGlobal.format_text.DigitGrouping(String.valueOf(v), fraction, sign, divide);
	}

	/** Opens a screen from the phone menu, which the footer's menu button opens. */
	<T extends Activity> T open(int button, Class<T> cls) {
		// The footer's LL_DMB_HOME button on whichever activity is on top opens the sub-menu.
		host.top().findViewById(R.id.LL_DMB_HOME).performClick();
		adMainSubMenu menu = host.await(adMainSubMenu.class, 10000);
		assertNotNull("menu", menu);
		menu.findViewById(button).performClick();
		T t = host.await(cls, 10000);
		assertNotNull(cls.getSimpleName(), t);
		return t;
	}

	/** The last day before a period that ends today. */
	static LocalDate since(String type) {
		LocalDate d = LocalDate.now();
		// minusMonths clamps to the last valid day of a shorter month. "0D" and any unknown type
		// fall to the day before today.
		return switch (type) {
			case "1W" -> d.minusWeeks(1);
			case "1M" -> d.minusMonths(1);
			case "3M" -> d.minusMonths(3);
			case "6M" -> d.minusMonths(6);
			case "1Y" -> d.minusYears(1);
			default -> d.minusDays(1);
		};
	}

	/** The close of the last day on or before the period's start, as the history has it. */
	double closeBefore(String code, String type) {
		double c = 0;
		// Keeps the close of the last bar, in the history's order, that is not after the start.
		// Returns 0 when there is no such bar.
		for (Analysis.Bar b : history.bars(code))
			if (!b.date.isAfter(since(type))) c = b.close;
		return c;
	}

	/** A stock's trades of the day. */
	List<Market.Trade> trades(String code) {
		List<Market.Trade> l = new ArrayList<>();
		synchronized (market) {
			for (Market.Trade t : market.trades())
				if (t.code.equals(code)) l.add(t);
		}
		return l;
	}

	static int whole(double v) {
		// Truncates after rounding to cents, so 1234.567 becomes 1234.57 and then 1234.
		return (int) cents(v);
	}

	/** The value as the server sends it, to two decimals, read back as the app reads it. */
	static float cents(double v) {
		// Rounding to two decimals and parsing back as float matches the app's precision; 0.1 +
		// 0.2 (0.30000000000000004) becomes "0.30" and then 0.3f.
		return Float.parseFloat(String.format(Locale.ROOT, "%.2f", v));
	}

	@Test
	public void statisticShowsTheEnginesTotalsAndBreadthAndIndexPerformanceFillsForEachIndex() {
		app(adHomeScreen.class);
		adMarketStatisticV3 ms = open(R.id.IB_SML_MARKET_STATISTIC, adMarketStatisticV3.class);
		// Totals count regular-board trades only, while the foreign figures below count trades on
		// every board.
		showsAsTradesGoOn("regular board totals, foreign bought and sold value, lots and frequency", l -> {
			long val = 0, vol = 0, freq = 0;
			// Layout: buy value, buy lots, buy frequency, then the same three for sells.
			long[] f = new long[6];
			for (Market.Trade t : l) {
				if (t.board.equals("RG")) {
					val += t.price * t.shares;
					vol += t.shares;
					freq++;
				}
				for (int k = 0; k < 2; k++)
					if (foreign(k == 0 ? t.buy : t.sell)) {
						f[3 * k] += t.price * t.shares;
						// Each trade's lots are floored on their own, so two trades of 150 shares
						// add 2 lots, not 3.
						f[3 * k + 1] += t.shares / 100;
						f[3 * k + 2]++;
					}
			}
			// freq > 0 requires at least one regular-board trade before the screen can pass.
			return freq > 0 && text(ms, R.id.TV_MSL_REG_VAL).equals(grouped(val, 1, false, true))
					&& text(ms, R.id.TV_MSL_REG_VOL).equals(grouped(vol / 100, 1, false, true))
					&& text(ms, R.id.TV_MSL_REG_FREQ).equals(grouped(freq, 1, false, true))
					&& List.of(text(ms, R.id.TV_MSL_FB_VAL), text(ms, R.id.TV_MSL_FB_VOL), text(ms, R.id.TV_MSL_FB_FREQ),
							text(ms, R.id.TV_MSL_FS_VAL), text(ms, R.id.TV_MSL_FS_VOL), text(ms, R.id.TV_MSL_FS_FREQ))
							.equals(Arrays.stream(f).mapToObj(v -> grouped(v, 1, false, true)).toList());
		});
		assertTrue("advancers, decliners, unchanged, untraded", host.runUntil(() -> showsBreadth(ms), 10000));
		// The first child of the chart container is taken as the sector chart.
		View sectors = ((ViewGroup) ms.findViewById(R.id.LL_MSL_CHART)).getChildAt(0);
		assertTrue("sector chart", host.runUntil(() -> sectors.getVisibility() == View.VISIBLE, 10000));

		riPerformance(open(R.id.IB_SML_RI_PERFORMANCE, adRIPerformance.class));
	}

	/**
	 * Each index and sector row shows its change over each period from the history to a value the
	 * market had; still so after a sort by today's change and a switch of the last column to 1-Y.
	 */
	void riPerformance(Activity rip) {
		// types and cols are paired by index. The last column, TIME, starts on 6M and is switched
		// to 1Y later.
		String[] types = {"0D", "1W", "1M", "3M", "6M"}, cols = {"TDY", "1W", "1M", "3M", "TIME"};
		List<String[]> rows = new ArrayList<>(); // code, row name in the layout
		for (String[] r : new String[][] {{"COMPOSITE", "JCI"}, {"LQ45", "LQ45"}, {"JII", "JII"}, {"KOMPAS100", "KOMPAS100"}})
			rows.add(r);
		// Sector rows have no fixed code; each row's code is read from its CODE text view.
		for (String n : new String[] {"AGRI", "MINING", "PROPERTY", "INFRASTRUC", "FINANCE", "TRADE", "MANUFACTURE", "CONSUMER",
				"BASIC_IND", "MISC_IND"})
			rows.add(new String[] {null, n});
		List<String> wrong = new ArrayList<>();
		BooleanSupplier shows = () -> {
			wrong.clear();
			for (String[] r : rows) {
				String code = r[0] != null ? r[0] : text(rip, "TV_RIPL_" + r[1] + "_CODE");
				for (int k = 0; k < types.length; k++) {
					String shown = text(rip, "TV_RIPL_" + r[1] + "_" + cols[k]);
					boolean ok = false;
					// Any recorded last value may match, because the screen shows a snapshot from
					// some earlier trade.
					for (double last : indexValues.getOrDefault(code, Set.of())) {
						float prev = cents(closeBefore(code, types[k]));
						// With prev 100.00 and last 101.50, pchg is 1.5; it is formatted with a
						// sign and then "%" is appended.
						float pchg = ((cents(last) - prev) / prev) * 100;
						ok |= shown.equals(grouped(pchg, 1, true, false) + "%");
					}
					// Mismatches are collected so that a failure message names each wrong cell.
					if (!ok) wrong.add(r[1] + " " + types[k] + " " + shown);
				}
			}
			return wrong.isEmpty();
		};
		boolean filled = host.runUntil(shows, 60000);
		assertTrue(wrong.toString(), filled);
		// Sorted by today's change, then switched to one year: each sector's row shows its own figures.
		rip.findViewById(R.id.TV_RIPL_HTDY).performClick();
		((Spinner) rip.findViewById(R.id.S_RIPL_TIME)).setSelection(1);
		// The supplier reads types on every call, so the same check now expects one-year figures
		// in the last column.
		types[4] = "1Y";
		filled = host.runUntil(shows, 60000);
		assertTrue(wrong.toString(), filled);
	}

	@Test
	public void tabletStatisticShowsTheTotalForeignFlowsAndBreadthItsQueriesEndAndRIPerformanceItsRows() {
		adMainFragment main = app(adMainFragment.class);
		// The statistic panel lives inside the main fragment activity, so the test waits for its
		// view to appear.
		assertTrue("market statistic panel", host.runUntil(() -> main.findViewById(R.id.TV_MSL_TOTAL_VAL) != null, 30000));
		showsAsTradesGoOn("total, foreign bought and sold value and frequency", l -> {
			// Unlike the phone screen, these totals count every trade on every board.
			long val = 0, fb = 0, fs = 0, fbn = 0, fsn = 0;
			for (Market.Trade t : l) {
				long v = t.price * t.shares;
				val += v;
				fb += foreign(t.buy) ? v : 0;
				fs += foreign(t.sell) ? v : 0;
				fbn += foreign(t.buy) ? 1 : 0;
				fsn += foreign(t.sell) ? 1 : 0;
			}
			return val > 0 && text(main, R.id.TV_MSL_TOTAL_VAL).equals(grouped(val, 1, false, true))
					&& text(main, R.id.TV_MSL_FB_VAL).equals(grouped(fb, 1, false, true))
					&& text(main, R.id.TV_MSL_FS_VAL).equals(grouped(fs, 1, false, true))
					&& text(main, R.id.TV_MSL_TOTAL_FREQ).equals(grouped(l.size(), 1, false, true))
					&& text(main, R.id.TV_MSL_FB_FREQ).equals(grouped(fbn, 1, false, true))
					&& text(main, R.id.TV_MSL_FS_FREQ).equals(grouped(fsn, 1, false, true));
		});
		assertTrue("advancers, decliners, unchanged, untraded", host.runUntil(() -> showsBreadth(main), 10000));
		// the RI performance in the home slot, through its sub-menu
		main.findViewById(R.id.FL_F2).findViewById(R.id.LL_DMB_HOME).performClick();
		assertTrue(host.runUntil(() -> main.findViewById(R.id.IB_SML_RI_PERFORMANCE) != null, 10000));
		main.findViewById(R.id.IB_SML_RI_PERFORMANCE).performClick();
		assertTrue(host.runUntil(() -> main.findViewById(R.id.TV_RIPL_HTDY) != null, 10000));
		riPerformance(main);
	}

	@Test
	public void chartFundamentalAndTargetPriceOfAStockPickedInTheSearch() {
		app(adHomeScreen.class);
		adChart ch = open(R.id.IB_SML_CHARTING, adChart.class);
		// It opens on the app's last stock, TLKM; the search then picks BBCA and Show asks for it.
		assertTrue(host.runUntil(() -> text(ch, R.id.TV_CL_CODE).equals("TLKM")
				&& text(ch, R.id.TV_CL_1Y_PREV).equals(grouped(whole(closeBefore("TLKM", "1Y")), 0, false, false)), 60000));
		ch.findViewById(R.id.TV_CL_CODE).performClick();
		DepthTest.pick(host, ch, "BBCA");
		// Gives the pick time to reach the screen before the name is read.
		host.run(500);
		assertEquals("BANK CENTRAL ASIA", text(ch, R.id.TV_CL_NAME));
		ch.findViewById(R.id.IB_CL_SHOW).performClick();
		// types and rows are paired by index, one table row per period.
		String[] types = {"0D", "1W", "1M", "3M", "6M", "1Y"}, rows = {"TDY", "1W", "1M", "3M", "6M", "1Y"};
		assertTrue("period table", host.runUntil(() -> {
			for (int r = 0; r < 6; r++)
				if (!text(ch, "TV_CL_" + rows[r] + "_PREV").equals(grouped(whole(closeBefore("BBCA", types[r])), 0, false, false)))
					return false;
			return true;
		}, 30000));
		// Each period's change is the last price minus the close that period back, and its average the
		// value a day since: as the table showed them after one of BBCA's trades of the day.
		boolean changes = false;
		// Running total of today's value. At each trade it holds the value of every trade up to
		// and including that one.
		long today = 0;
		for (Market.Trade t : trades("BBCA")) {
			today += t.price * t.shares;
			boolean all = true;
			for (int r = 0; r < 6; r++) {
				// days starts at 1 for today and gains one per history bar after the period start.
				// With five such bars, the average is (today + their values) / 6.
				long val = today, days = 1;
				for (Analysis.Bar b : history.bars("BBCA"))
					if (b.date.isAfter(since(types[r]))) {
						val += b.val;
						days++;
					}
				all &= text(ch, "TV_CL_" + rows[r] + "_CHG").equals(grouped(t.price - whole(closeBefore("BBCA", types[r])), 0, true, false))
						&& text(ch, "TV_CL_" + rows[r] + "_AVG").equals(grouped((double) val / days, 1, false, true));
			}
			// Passes if the table matched the state after any one of the day's trades.
			changes |= all;
		}
		assertTrue(text(ch, R.id.TV_CL_1W_CHG) + " " + text(ch, R.id.TV_CL_1Y_AVG), changes);

		// The candles: one for each day of the history since the start date, and today's.
		ViewGroup frame = (ViewGroup) ch.findViewById(R.id.LL_CL_CHART);
		assertTrue("chart", host.runUntil(() -> frame.getChildCount() > 0, 30000));
		// The start date is shown with slashes and is turned into ISO form for parsing.
		String from = text(ch, R.id.TV_CL_SDATE).replace("/", "-");
		long days = history.bars("BBCA").stream().filter(b -> !b.date.isBefore(LocalDate.parse(from))).count();
		// One candle for each history bar on or after the start date, plus one for today, counted
		// in the last child of the chart frame.
		assertEquals(days + 1, candles(frame.getChildAt(frame.getChildCount() - 1)));

		adFundamental fu = open(R.id.IB_SML_FUNDAMENTAL, adFundamental.class);
		assertTrue(host.runUntil(() -> text(fu, R.id.TV_FL_TITLE_4).equals("9M 2024"), 30000));
		assertEquals(List.of("9M 2026", "Anlz 2026", "9M 2025"),
				List.of(text(fu, R.id.TV_FL_TITLE_1), text(fu, R.id.TV_FL_TITLE_2), text(fu, R.id.TV_FL_TITLE_3)));
		String[] names = {"CASH", "T_ASSET", "S_T_BORROWING", "L_T_BORROWING", "T_EQUITY", "REVENUE", "GROSS_PROFIT", "OP_PROFIT",
				"NET_PROFIT", "EBITDA", "INTEREST_EXPENSE"};
		long shares = server.data.stocks.get("BBCA").shares;
		// Grouping commas are removed; the price must equal one of BBCA's trades.
		long price = Long.parseLong(text(fu, R.id.TV_FL_LAST_PRICE_1).replace(",", ""));
		assertTrue(price + "", trades("BBCA").stream().anyMatch(t -> t.price == price));
		int col = 1;
		// Column 1 and column 2 both read the same year's row; only column 2 is scaled.
		for (String year : new String[] {"2026", "2026", "2025", "2024"}) {
			String[] f = null;
			try {
				for (String[] r : server.data.read("fundamentals.txt"))
					if (r[0].equals("BBCA") && r[1].equals(year)) f = r;
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
			// Column 2 scales by 4/3, but only for the fields at index 5 and up; the first five
			// fields are taken as they are. A file value of 300 in such a field becomes 400 ×
			// 1,000,000,000.
			double scale = col == 2 ? 4.0 / 3 : 1;
			long[] v = new long[11];
			for (int k = 0; k < 11; k++) {
				// Fields start at index 3 of the row, and each is multiplied by 1,000,000,000.
				v[k] = (long) (Long.parseLong(f[3 + k]) * 1000000000L * (k < 5 ? 1 : scale));
				assertEquals(names[k] + " " + col, grouped(v[k], 0, false, true), text(fu, "TV_FL_" + names[k] + "_" + col));
			}
			// EPS is net profit (v[8]) over shares; ROE below is net profit over total equity
			// (v[4]).
			double eps = (double) v[8] / shares;
			assertEquals(grouped(shares, 0, false, true), text(fu, "TV_FL_SHARE_OUT_" + col));
			assertEquals(grouped(price * shares, 0, false, true), text(fu, "TV_FL_MARKET_CAP_" + col));
			assertEquals(ratio(eps), text(fu, "TV_FL_EPS_" + col));
			assertEquals(ratio(price / eps) + "x", text(fu, "TV_FL_PER_" + col));
			assertEquals(ratio(100.0 * v[8] / v[4]) + "%", text(fu, "TV_FL_ROE_" + col));
			col++;
		}
		// Show asks again: a cell emptied is filled again.
		((TextView) fu.findViewById(R.id.TV_FL_TITLE_4)).setText("");
		fu.findViewById(R.id.IB_FL_SHOW).performClick();
		assertTrue("shown again", host.runUntil(() -> text(fu, R.id.TV_FL_TITLE_4).equals("9M 2024"), 30000));

		adTargetPrice tp = open(R.id.IB_SML_TARGET_PRICE, adTargetPrice.class);
		List<String> since90 = List.of("3 DEUTSCHE SECURITIES INDONESIA B-BUY 11,000", "21 CLSA INDONESIA H-HOLD 9,800",
				"46 CREDIT SUISSE SECURITIES IND B-OUTPERFORM 10,500");
		assertTrue(host.runUntil(() -> targets(tp).equals(since90), 30000));
		TextView date = (TextView) tp.findViewById(R.id.TV_TPL_DATE);
		date.performClick();
		DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are 0-based, hence getMonthValue() - 1.
		LocalDate d = LocalDate.now().minusDays(200);
		dp.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
		dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.runUntil(() -> date.getText().toString().equals(d.toString().replace('-', '/')), 5000));
		tp.findViewById(R.id.IB_TPL_SHOW).performClick();
		List<String> since200 = new ArrayList<>(since90);
		// Moving the start back adds one older row, 150 days before today.
		since200.add("150 UBS SECURITIES INDONESIA S-UNDERPERFORM 8,900");
		assertTrue(host.runUntil(() -> targets(tp).equals(since200), 30000));
		tp.findViewById(R.id.TV_TPL_CODE).performClick();
		DepthTest.pick(host, tp, "LSIP");
		host.run(500);
		assertEquals("LSIP", text(tp, R.id.TV_TPL_CODE));
		// Waits so that a late answer would show before the list is checked as empty.
		host.run(3000);
		assertEquals(List.of(), targets(tp));
	}

	static String ratio(double v) {
		// Rounds to two decimals in the root locale before grouping, so the decimal point is
		// always a dot.
		return adGlobal.format_text.DigitGrouping(String.format(Locale.ROOT, "%.2f", v), 2, false, false);
	}

	/** The target price rows, top first, as days before today, broker, recommendation and target. */
	static List<String> targets(adTargetPrice tp) {
		ListView lv = (ListView) tp.findViewById(R.id.LV_TPL_DATA);
		List<String> l = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// getView with no convertView builds each row fresh, without the list needing a layout
			// pass.
			View v = lv.getAdapter().getView(i, null, lv);
			LocalDate d = LocalDate.parse(((TextView) v.findViewById(R.id.TV_TPL_DATE)).getText().toString().replace('/', '-'));
			// Days are measured as the difference in epoch days between today and the row's date.
			l.add(LocalDate.now().toEpochDay() - d.toEpochDay() + " " + ((TextView) v.findViewById(R.id.TV_TPL_FNAME)).getText() + " "
					+ ((TextView) v.findViewById(R.id.TV_TPL_SUGGESTION)).getText() + " "
					+ ((TextView) v.findViewById(R.id.TV_TPL_TPRICE)).getText());
		}
		return l;
	}

	/** Draws the chart and counts the candles (runs of columns in the candle colours) in its price pane. */
	static int candles(View chart) {
		// Only the top two thirds of the 800 × 400 drawing is scanned as the price pane.
		int w = 800, h = 400;
		Bitmap b = AppStart.draw(chart, w, h);
		int n = 0;
		boolean in = false;
		for (int x = 0; x < w; x++) {
			boolean candle = false;
			for (int y = 0; y < h * 2 / 3; y++) {
				int c = b.getPixel(x, y);
				for (int k : new int[] {0x39B54A, 0xF00028, 0xF2B807}) // rising, falling, unchanged (drawn smoothed)
					candle |= c >>> 24 > 0x10 && Math.abs((c >> 16 & 255) - (k >> 16)) < 16 && Math.abs((c >> 8 & 255) - (k >> 8 & 255)) < 16
							&& Math.abs((c & 255) - (k & 255)) < 16;
			}
			// Counts only where a run starts, so adjacent candle columns count once and candles
			// must be separated by a gap to count apart.
			if (candle && !in) n++;
			in = candle;
		}
		return n;
	}
}
