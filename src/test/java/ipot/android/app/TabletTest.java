package ipot.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ipot.android.service.adMainService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.Run;
import stub.host.Host;
import stub.server.Market;
import stub.server.StubServer;

/** The tablet launcher adMainFragment: its workspace slots, left menu and the fragments' own menus. */
@RunWith(RobolectricTestRunner.class)
public class TabletTest {

	StubServer server;
	Market market;
	Host host;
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
		host = Run.app(server, adMainFragment.class, log, true);
		StartTest.login(host, "andi", "andi123");
		main = host.await(adMainFragment.class, 60000);
		assertNotNull("tablet workspace", main);
	}

	/** The fragment in the slot, once it is of the class and shows its view. */
	<T extends Fragment> T slot(int fl, Class<T> cls) {
		boolean ok = host.runUntil(() -> {
			Fragment f = main.getFragmentManager().findFragmentById(fl);
			return cls.isInstance(f) && f.getView() != null;
		}, 30000);
		assertTrue(cls.getSimpleName() + " in slot: " + main.getFragmentManager().findFragmentById(fl), ok);
		return cls.cast(main.getFragmentManager().findFragmentById(fl));
	}

	static String text(Fragment f, int id) {
		return MarketTest.text(f.getView(), id);
	}

	static List<String> column(Fragment f, int list, int id) {
		AdapterView<?> lv = f.getView().findViewById(list);
		List<String> l = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			l.add(MarketTest.text(lv.getAdapter().getView(i, null, lv), id));
		return l;
	}

	@Test
	public void startFillsTheDefaultSlotsWithLiveDataAndFourByFourFillsEight() {
		start();
		adLiveTradeFragment lt = slot(R.id.FL_F1, adLiveTradeFragment.class);
		adHomeScreenFragment home = slot(R.id.FL_F2, adHomeScreenFragment.class);
		adStockSummaryFragment ss = slot(R.id.FL_F3, adStockSummaryFragment.class);
		adMarketStatisticFragment ms = slot(R.id.FL_F5, adMarketStatisticFragment.class);
		int[] books = {R.id.FL_F4, R.id.FL_F6, R.id.FL_F7};
		String[] codes = {"BLTA", "PGAS", "BBCA"};
		assertTrue("tape", host.runUntil(() -> {
			synchronized (market) {
				List<Market.Trade> ts = market.trades();
				List<String> tape = column(lt, R.id.LV_LTL_DATA, R.id.TV_LTL_CODE);
				return !ts.isEmpty() && tape.contains(ts.get(ts.size() - 1).code);
			}
		}, 60000));
		assertTrue("composite", host.runUntil(() -> {
			synchronized (market) {
				return text(home, R.id.TV_HL_VAL).equals(MarketTest.shown(market.index("COMPOSITE").last, false));
			}
		}, 30000));
		for (int i = 0; i < books.length; i++) {
			int k = i;
			adOrderBookFragment ob = slot(books[i], adOrderBookFragment.class);
			assertTrue(codes[i], host.runUntil(() -> text(ob, R.id.TV_OBL_CODE).equals(codes[k]), 30000));
		}
		System.out.println("SS " + column(ss, R.id.LV_SSL_STOCK, R.id.TV_SSL_CODE));
		System.out.println("MS " + text(ms, R.id.TV_MSL_TOTAL_VAL));

		main.findViewById(R.id.LL_MML_S4x4).performClick();
		assertNotNull(main.findViewById(R.id.FL_F8));
		adOrderBookFragment bmri = slot(R.id.FL_F8, adOrderBookFragment.class);
		assertTrue("BMRI", host.runUntil(() -> text(bmri, R.id.TV_OBL_CODE).equals("BMRI"), 30000));
		for (int fl : new int[] {R.id.FL_F1, R.id.FL_F2, R.id.FL_F3, R.id.FL_F4, R.id.FL_F5, R.id.FL_F6, R.id.FL_F7})
			System.out.println("SLOT " + main.getFragmentManager().findFragmentById(fl));
	}

	@Test
	public void slotChangedInTheSubMenuAndSavedComesBackOnTheNextStart() {
		start();
		slot(R.id.FL_F2, adHomeScreenFragment.class).getView().findViewById(R.id.LL_DMB_HOME).performClick();
		host.run(1000);
		for (adMainApplication.FragmentC c : ((adMainApplication) main.getApplication()).GetFragmentList()) System.out.println("KEPT1 " + c.fid + " " + c.wid);
		slot(R.id.FL_F2, adMainSubMenuFragment.class).getView().findViewById(R.id.IB_SML_NEWS).performClick();
		host.run(1000);
		for (adMainApplication.FragmentC c : ((adMainApplication) main.getApplication()).GetFragmentList()) System.out.println("KEPT2 " + c.fid + " " + c.wid);
		adNewsFragment news = slot(R.id.FL_F2, adNewsFragment.class);
		assertTrue("news", host.runUntil(() -> column(news, R.id.LV_NL_DATA, R.id.TV_NL_TITLE).containsAll(NewsTest.TODAY), 30000));
		main.findViewById(R.id.LL_MML_SAVE).performClick();
		host.run(500);
		System.out.println("SAVED " + main.getSharedPreferences("53477378", 0).getAll());
		host.close();
		start();
		System.out.println("SAVED " + main.getSharedPreferences("53477378", 0).getAll());
		adNewsFragment back = slot(R.id.FL_F2, adNewsFragment.class);
		assertTrue("news", host.runUntil(() -> column(back, R.id.LV_NL_DATA, R.id.TV_NL_TITLE).containsAll(NewsTest.TODAY), 30000));
		slot(R.id.FL_F1, adLiveTradeFragment.class);
		adOrderBookFragment ob = slot(R.id.FL_F4, adOrderBookFragment.class);
		assertTrue("BLTA", host.runUntil(() -> text(ob, R.id.TV_OBL_CODE).equals("BLTA"), 30000));
		for (int fl : new int[] {R.id.FL_F1, R.id.FL_F2, R.id.FL_F3, R.id.FL_F4, R.id.FL_F5, R.id.FL_F6, R.id.FL_F7})
			System.out.println("SLOT " + main.getFragmentManager().findFragmentById(fl));
	}
}
