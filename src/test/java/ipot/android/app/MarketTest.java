/*
 * Drives the app under Robolectric against a StubServer whose Market keeps trading, and checks
 * that the home screen and the live-trade tape show what that market did. Each test gets a fresh
 * server and app host from start() and closes both in stop(), logs in through StartTest.login,
 * then polls with host.runUntil until a predicate holds or its timeout runs out. The predicates
 * composite, totals and tapeShowsNewest hold the market's monitor while they read both the market
 * and the views, so trades cannot change between the two reads. Expected text goes through the
 * app's own DigitGrouping formatter via shown and money.
 */
package ipot.android.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stub.Run;
import stub.host.Host;
import stub.server.Data;
import stub.server.Market;
import stub.server.StubServer;

/** Home, live trade and the phone menus, on the stand-in market the feed trades in. */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {

	/**
	 * Built fresh for each test; market is the server's and is also the monitor every predicate
	 * synchronizes on.
	 */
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
		// The host is closed before the server, the reverse of start()'s order.
		host.close();
		server.stop();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Builds a new row view from the adapter instead of reading a laid-out child, so position i
	 * can be checked whether or not the list has drawn it.
	 */
	static View row(Activity a, int list, int i) {
		Adapter ad = ((AdapterView<?>) a.findViewById(list)).getAdapter();
		return ad.getView(i, null, null);
	}

	/** As the screens show a figure the server sent with two decimals. */
	static String shown(double v, boolean sign) {
		// Locale.ROOT keeps the decimal point a dot on any test machine before the app groups
		// digits; for example shown(-12.5, true) hands "-12.50" and sign true to the formatter.
		return adGlobal.format_text.DigitGrouping(String.format(Locale.ROOT, "%.2f", v), 0, sign, false);
	}

	/**
	 * Whole amounts are formatted with no decimals, and the last flag is true here where shown
	 * passes false.
	 */
	static String money(long v) {
		return adGlobal.format_text.DigitGrouping(String.valueOf(v), 0, false, true);
	}

	/**
	 * Looks the order's broker up in the server data's broker map and reads its foreign flag.
	 */
	static boolean foreign(StubServer server, Market.Order o) {
		return server.data.brokers.get(o.broker).foreign;
	}

	/**
	 * Sends a DOWN at fromX, then an UP at toX 100 ms later, both at y = 100, with no MOVE in
	 * between; (300, 100) moves 200 px leftward and (100, 300) moves rightward.
	 */
	static void swipe(View v, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	@Test
	public void homeShowsTheCompositeTheFeedMovedTheOutsideQuotesAndTheTotals() throws Exception {
		StartTest.login(host, "andi", "andi123");
		adHomeScreen home = host.await(adHomeScreen.class, 60000);
		assertNotNull(home);
		View hv = home.getWindow().getDecorView();
		assertTrue("composite value, change and arrow", host.runUntil(() -> composite(home), 90000));

		// Copies the regional map's values in iteration order; slot i of the home grid must hold
		// regional.get(i).code.
		List<Data.Quote> regional = List.copyOf(server.data.regional.values());
		Data.Quote djia = server.data.regional.get("DJIA"), idr = server.data.rates.get("USD - IDR");
		assertTrue("regional indices in their slots, DJIA as the feed moved it, USD - IDR", host.runUntil(() -> {
			synchronized (market) {
				for (int i = 0; i < regional.size(); i++)
					if (!text(row(home, R.id.GV_HL_REGIDX, i), R.id.TV_IL_CODE).equals(regional.get(i).code)) return false;
				if (((AdapterView<?>) home.findViewById(R.id.GV_HL_FOREX)).getCount() == 0) return false;
				View rate = row(home, R.id.GV_HL_FOREX, 0);
				// DJIA is checked in grid slot 3 only once the feed has moved it (last differs
				// from prev), so a value taken from the first snapshot alone cannot pass.
				return djia.last != djia.prev && text(row(home, R.id.GV_HL_REGIDX, 3), R.id.TV_IL_VAL).equals(shown(djia.last, false))
						&& text(rate, R.id.TV_CL_CODE).equals(idr.code) && text(rate, R.id.TV_CL_VAL).equals(shown(idr.last, false));
			}
		}, 60000));

		assertTrue("total, regular and net foreign value", host.runUntil(() -> totals(hv, server), 30000));
		// Reads the private a_chart_data list by reflection; the same list object is polled below,
		// so points added later are seen.
		List<?> points = ReflectionHelpers.getField(home, "a_chart_data");
		assertTrue("the day's points in the chart", host.runUntil(() -> !points.isEmpty(), 10000));

		// Left for the tape and back, home joins again and follows the market's later trades.
		home.findViewById(R.id.LL_DMB_LIVE_TRADE).performClick();
		// A 300-to-100 swipe on the tape goes back home; assertSame proves the earlier home
		// instance resumes rather than a new one.
		swipe(host.await(adLiveTradeV2.class, 10000).findViewById(R.id.LL_LTL_MAIN), 300, 100);
		assertSame(home, host.await(adHomeScreen.class, 10000));
		// The composite is captured before waiting, so a trade must arrive after the return and
		// home must then show it together with matching totals.
		double before = market.index("COMPOSITE").last;
		assertTrue("home after a return", host.runUntil(() -> market.index("COMPOSITE").last != before && composite(home) && totals(hv, server), 30000));
	}

	/**
	 * True only when the composite has moved, home shows its last value and signed change, and the
	 * arrow was inflated from greenarrow when last > prev, else redarrow; for example prev 7000.00
	 * and last 7012.50 expect the change formatted from 12.50 and the green arrow. A missing
	 * background returns false.
	 */
	boolean composite(adHomeScreen home) {
		synchronized (market) {
			Market.Index x = market.index("COMPOSITE");
			View hv = home.getWindow().getDecorView();
			Drawable arrow = home.findViewById(R.id.IV_HL_UP_DOWN_FLAT).getBackground();
			return x.last != x.prev && text(hv, R.id.TV_HL_VAL).equals(shown(x.last, false))
					&& text(hv, R.id.TV_HL_CHG).equals(shown(x.last - x.prev, true)) && arrow != null
					&& shadowOf(arrow).getCreatedFromResId() == (x.last > x.prev ? R.drawable.greenarrow : R.drawable.redarrow);
		}
	}

	/** Home's total, regular and net foreign value are those of the market's trades. */
	static boolean totals(View hv, StubServer server) {
		synchronized (server.market) {
			// Each trade's value is price times shares; 500 shares at 1200 add 600000 to all, add
			// the same to foreignNet if only the buyer's broker is foreign, subtract it if only
			// the seller's is, and cancel out if both are; the regular value is expected to equal
			// the total.
			long all = 0, foreignNet = 0;
			for (Market.Trade t : server.market.trades()) {
				long v = t.price * t.shares;
				all += v;
				foreignNet += (foreign(server, t.buy) ? v : 0) - (foreign(server, t.sell) ? v : 0);
			}
			return text(hv, R.id.TV_HL_TVAL).equals(money(all)) && text(hv, R.id.TV_HL_RVAL).equals(money(all))
					&& text(hv, R.id.TV_HL_FNVAL).equals(money(foreignNet));
		}
	}

	/** The newest trades on the tape: the highlighted row holds the newest, the rows above the ones before. */
	boolean tapeShowsNewest(adLiveTradeV2 lt, int n, long after) {
		synchronized (market) {
			List<Market.Trade> ts = market.trades();
			// h ends as the last row whose background is a ColorDrawable of exactly that colour,
			// or -1 if none is.
			int h = -1;
			for (int i = 0; i < ((AdapterView<?>) lt.findViewById(R.id.LV_LTL_DATA)).getCount(); i++)
				if (row(lt, R.id.LV_LTL_DATA, i).getBackground() instanceof ColorDrawable c && c.getColor() == 0xFF456B81) h = i;
			// Fails while fewer than n rows sit at or above h (h < n - 1), or while the newest
			// trade's no is not above after; with after 0, any trade numbered above 0 suffices.
			if (h < n - 1 || ts.get(ts.size() - 1).no <= after) return false;
			for (int j = 0; j < n; j++) {
				// Row h - j pairs with the j-th newest trade, so older trades sit above the
				// highlighted row; the volume shown is shares / 100 in integer division, so 2550
				// shares show 25.
				View r = row(lt, R.id.LV_LTL_DATA, h - j);
				Market.Trade t = ts.get(ts.size() - 1 - j);
				if (!(text(r, R.id.TV_LTL_TIME).equals(t.time) && text(r, R.id.TV_LTL_CODE).equals(t.code)
						&& text(r, R.id.TV_LTL_PRICE).equals(shown(t.price, false))
						&& text(r, R.id.TV_LTL_VOL).equals(String.valueOf(t.shares / 100))
						&& text(r, R.id.TV_LTL_B).equals(t.buy.broker) && text(r, R.id.TV_LTL_S).equals(t.sell.broker)))
					return false;
			}
			return true;
		}
	}

	@Test
	public void footerMenuAndSwipesOpenTheScreensAndTheTapeShowsTheFeedsTrades() throws Exception {
		StartTest.login(host, "andi", "andi123");
		adHomeScreen home = host.await(adHomeScreen.class, 60000);
		assertNotNull(home);
		home.findViewById(R.id.LL_DMB_LIVE_TRADE).performClick();
		adLiveTradeV2 lt = host.await(adLiveTradeV2.class, 10000);
		assertNotNull(lt);
		assertTrue("tape", host.runUntil(() -> tapeShowsNewest(lt, 3, 0), 60000));

		// A leftward swipe on the tape returns to the same home instance.
		swipe(lt.findViewById(R.id.LL_LTL_MAIN), 300, 100);
		assertSame(home, host.await(adHomeScreen.class, 10000));
		// Home's menu button opens the sub-menu, whose indices button leads back to that same
		// home.
		home.findViewById(R.id.LL_DMB_HOME).performClick();
		adMainSubMenu menu = host.await(adMainSubMenu.class, 10000);
		assertNotNull(menu);
		menu.findViewById(R.id.IB_SML_INDICES).performClick();
		assertSame(home, host.await(adHomeScreen.class, 10000));
		// A rightward swipe on home reopens the same tape instance.
		swipe(home.findViewById(R.id.LL_HL_MAIN), 100, 300);
		assertSame(lt, host.await(adLiveTradeV2.class, 10000));
		// The current trade count is passed as the bar the newest trade's no must exceed before
		// the tape is checked again.
		long seen = market.trades().size();
		assertTrue("tape goes on", host.runUntil(() -> tapeShowsNewest(lt, 1, seen), 30000));
	}
}
