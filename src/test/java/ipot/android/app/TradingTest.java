package ipot.android.app;

import static ipot.android.app.MarketTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.Run;
import stub.host.Host;
import stub.server.Market;
import stub.server.StubServer;

/** Trading on the stand-in: buy and sell screens, orders placed and matched, amend and withdraw, portfolio, the quick popup. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = stub.host.SearchDialog.class)
public class TradingTest {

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

	static final int[] PLACED = {R.id.TV_OPL_CODE, R.id.TV_OPL_BS, R.id.TV_OPL_STATUS, R.id.TV_OPL_PRICE, R.id.TV_OPL_OPEN,
			R.id.TV_OPL_MATCHED};

	/** The texts of each row of a list, top first. */
	static List<List<String>> rows(Activity a, int list, int... ids) {
		Adapter ad = ((AdapterView<?>) a.findViewById(list)).getAdapter();
		List<List<String>> l = new ArrayList<>();
		for (int i = 0; ad != null && i < ad.getCount(); i++) {
			List<String> r = new ArrayList<>();
			for (int id : ids) r.add(text(ad.getView(i, null, null), id));
			l.add(r);
		}
		return l;
	}

	static String text(View root, int id) {
		return MarketTest.text(root, id);
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** Presses a button and answers Yes to the confirmation, once the screen has the service. */
	void confirm(adBaseActivity a, int button) {
		assertTrue(host.runUntil(a::GetServiceStatus, 10000));
		a.findViewById(button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(300);
	}

	/** Waits until the placed orders list shows these rows, top first. */
	boolean placed(adOrderPlacedMatchedV2 pm, List<?>... rows) {
		return host.runUntil(() -> rows(pm, R.id.LV_OPML_ORDER_PLACED, PLACED).equals(List.of(rows)), 30000);
	}

	/** The first row of a list whose view codeId shows code. */
	static View rowOf(Activity a, int list, int codeId, String code) {
		Adapter ad = ((AdapterView<?>) a.findViewById(list)).getAdapter();
		for (int i = 0; i < ad.getCount(); i++)
			if (text(ad.getView(i, null, null), codeId).equals(code)) return ad.getView(i, null, null);
		return null;
	}

	/** A guarded button offers the "Login Pin" dialog: picks it and logs the PIN in there. */
	static void pinOffered(Host host, View button, String pin) {
		button.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		adLoginPin lp = host.await(adLoginPin.class, 10000);
		assertNotNull("PIN screen", lp);
		assertTrue(host.runUntil(lp::GetServiceStatus, 10000));
		type(lp, R.id.ED_LPL_PIN, pin);
		lp.findViewById(R.id.B_LPL_OK).performClick();
		assertTrue(host.runUntil(() -> pinned(host), 20000));
	}

	/** The PIN login took and the accounts came. */
	static boolean pinned(Host host) {
		try {
			return host.service().GetTotalUserAccount() == 2;
		} catch (Exception e) {
			return false;
		}
	}

	/** Picks a stock from the portfolio list of an order screen. */
	void pick(Activity a, int list, String code) {
		assertTrue(host.runUntil(() -> rowOf(a, list, R.id.TV_PL_STOCK, code) != null, 30000));
		rowOf(a, list, R.id.TV_PL_STOCK, code).performClick();
	}

	/** Waits for the server's popup with that text and closes it. */
	void popup(String content) {
		assertTrue(content, host.runUntil(() -> host.find(adPopupDialog.class) != null
				&& text(host.find(adPopupDialog.class), R.id.TV_PDL_CONTENT).equals(content), 20000));
		host.find(adPopupDialog.class).finish();
	}

	<T extends Activity> T open(Activity from, Class<T> cls) {
		from.startActivity(new Intent(from, cls).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
		T a = host.await(cls, 10000);
		assertNotNull(cls.getSimpleName(), a);
		return a;
	}

	@Test
	public void pinGuardsBuyAndABuyAtTheOfferMatchesIntoTheListsAndPortfolioWhileTooBigOrdersAreRefused() throws Exception {
		StartTest.login(host, "andi", "andi123");
		adHomeScreen home = host.await(adHomeScreen.class, 60000);
		assertNotNull(home);
		assertTrue(host.runUntil(() -> {
			try {
				return host.service().GetInitDataReady();
			} catch (Exception e) {
				return false;
			}
		}, 30000));
		// without a PIN login, Buy/Sell offers it instead of the screen
		pinOffered(host, home.findViewById(R.id.LL_DMB_BUY_SELL), "1234");
		assertTrue(host.top() instanceof adHomeScreen);
		home.findViewById(R.id.LL_DMB_BUY_SELL).performClick();
		adOrderBuyV2 buy = host.await(adOrderBuyV2.class, 10000);
		assertNotNull("buy screen", buy);
		// its tab bar reaches the orders list and the portfolio
		buy.findViewById(R.id.IB_BSTB_ORDER).performClick();
		assertTrue("orders list", host.await(adOrderPlacedMatchedV2.class, 10000) != null);
		host.top().onBackPressed();
		buy.findViewById(R.id.IB_BSTB_PORTFOLIO).performClick();
		assertTrue("portfolio", host.await(adPortfolioV2.class, 10000) != null);
		host.top().onBackPressed();
		assertTrue(host.await(adOrderBuyV2.class, 10000) == buy);

		// offers of another broker in stocks the feed leaves alone; the account's cash shows
		market.place("DB", null, 'S', "PTBA", "RG", 14500, 1000);
		market.place("DB", null, 'S', "GJTL", "RG", 1805, 1000);
		market.place("DB", null, 'S', "GJTL", "RG", 1810, 2000);
		assertTrue(host.runUntil(() -> text(buy, R.id.TV_OBL_CASH).equals("20,000,000")
				&& text(buy, R.id.TV_AMB_ACC_NAME).equals("ANDI SUTANTO"), 30000));
		buy.findViewById(R.id.TV_OBL_CODE).performClick();
		DepthTest.pick(host, buy, "PTBA");
		assertTrue(host.runUntil(() -> text(row(buy, R.id.LV_OBL_ORDER_BOOK, 0), R.id.TV_OBL_OPRICE).equals("14,500"), 30000));
		buy.findViewById(R.id.TV_OBL_CODE).performClick();
		DepthTest.pick(host, buy, "GJ");
		assertTrue(host.runUntil(() -> text(row(buy, R.id.LV_OBL_ORDER_BOOK, 0), R.id.TV_OBL_OPRICE).equals("1,805"), 30000));
		// GJTL's two offers and no more: PTBA, shown before, leaves none of its levels behind
		assertEquals(List.of("1,805", "1,810", ""), List.of(text(row(buy, R.id.LV_OBL_ORDER_BOOK, 0), R.id.TV_OBL_OPRICE),
				text(row(buy, R.id.LV_OBL_ORDER_BOOK, 1), R.id.TV_OBL_OPRICE), text(row(buy, R.id.LV_OBL_ORDER_BOOK, 2), R.id.TV_OBL_OPRICE)));
		// left for the portfolio and come back to, the book still follows GJTL
		buy.findViewById(R.id.IB_BSTB_PORTFOLIO).performClick();
		assertTrue("portfolio", host.await(adPortfolioV2.class, 10000) != null);
		host.top().onBackPressed();
		assertTrue(host.await(adOrderBuyV2.class, 10000) == buy);
		market.place("DB", null, 'S', "GJTL", "RG", 1815, 500);
		assertTrue("book after return", host.runUntil(() -> text(row(buy, R.id.LV_OBL_ORDER_BOOK, 2), R.id.TV_OBL_OPRICE).equals("1,815"), 30000));
		// the return reloads the accounts, whose selection clears the quantity and cash; the cash comes back
		host.run(2000);
		assertTrue(host.runUntil(() -> text(buy, R.id.TV_OBL_CASH).equals("20,000,000"), 30000));
		type(buy, R.id.TV_OBL_PRICE, "1805");
		type(buy, R.id.TV_OBL_QTY, "5");
		confirm(buy, R.id.IB_OBL_CONFIRM);
		assertTrue(host.runUntil(() -> ours().size() == 1, 20000));
		assertEquals("A0001", ours().get(0).buy.account);

		// the portfolio: the holding bought and the cash less its value
		assertTrue(host.await(adHomeScreen.class, 10000) == home);
		adPortfolioV2 pf = open(home, adPortfolioV2.class);
		assertTrue(host.runUntil(() -> rowOf(pf, R.id.LV_PL_PORTFOLIO, R.id.TV_PL_STOCK, "GJTL") != null
				&& text(pf, R.id.TV_PL_REAL_CASH).equals("19,097,500"), 30000));
		assertEquals(List.of("1,805", "5", "0"), rows(pf, R.id.LV_PL_PORTFOLIO, R.id.TV_PL_STOCK, R.id.TV_PL_AVERAGE,
				R.id.TV_PL_AVAILABLE, R.id.TV_PL_BUY_OPEN).stream().filter(r -> r.get(0).equals("GJTL")).findFirst().get()
				.subList(1, 4));
		assertEquals("20", text(rowOf(pf, R.id.LV_PL_PORTFOLIO, R.id.TV_PL_STOCK, "LSIP"), R.id.TV_PL_AVAILABLE));
		assertEquals("902,500", text(pf, R.id.TV_PL_BUY_DONE));
		assertEquals("19,097,500", text(pf, R.id.TV_PL_REM_LIMIT));

		// the order tab: the order matched, and its trade
		pf.findViewById(R.id.IB_BSTB_ORDER).performClick();
		adOrderPlacedMatchedV2 pm = host.await(adOrderPlacedMatchedV2.class, 10000);
		assertNotNull(pm);
		assertTrue(placed(pm, List.of("GJTL", "B", "M", "1805", "0", "5")));
		assertTrue(host.runUntil(() -> rows(pm, R.id.LV_OPML_ORDER_MATCHED, R.id.TV_OML_CODE, R.id.TV_OML_BS,
				R.id.TV_OML_PRICE, R.id.TV_OML_QTY).equals(List.of(List.of("GJTL", "B", "1805", "5"))), 30000));

		// a buy beyond the cash left, from the portfolio row of the buy screen, is refused
		pm.findViewById(R.id.IB_BSTB_BUY).performClick();
		adOrderBuyV2 buy2 = host.await(adOrderBuyV2.class, 10000);
		assertTrue(buy2 != null && buy2 != buy);
		pick(buy2, R.id.LV_OBL_PORTFOLIO, "GJTL");
		assertTrue(host.runUntil(() -> text(row(buy2, R.id.LV_OBL_ORDER_BOOK, 0), R.id.TV_OBL_OPRICE).equals("1,805"), 30000));
		type(buy2, R.id.TV_OBL_PRICE, "1810");
		type(buy2, R.id.TV_OBL_QTY, "200");
		confirm(buy2, R.id.IB_OBL_CONFIRM);
		popup("Order refused: not enough buying power for 36200000");

		// a sell of more shares than held is refused
		pm.findViewById(R.id.IB_BSTB_SELL).performClick();
		adOrderSellV2 sell = host.await(adOrderSellV2.class, 10000);
		assertNotNull(sell);
		market.place("KZ", null, 'B', "LSIP", "RG", 1645, 500);
		pick(sell, R.id.LV_OSL_PORTFOLIO, "LSIP");
		assertTrue(host.runUntil(() -> text(row(sell, R.id.LV_OSL_ORDER_BOOK, 0), R.id.TV_OBL_BPRICE).equals("1,645"), 30000));
		type(sell, R.id.ET_OSL_PRICE, "1650");
		type(sell, R.id.ET_OSL_QTY, "30");
		confirm(sell, R.id.IB_OSL_CONFIRM);
		popup("Order refused: only 2000 shares free to sell");
		// a buy confirmed with no price is not sent, and the user is told
		pm.findViewById(R.id.IB_BSTB_BUY).performClick();
		adOrderBuyV2 buy3 = host.await(adOrderBuyV2.class, 10000);
		pick(buy3, R.id.LV_OBL_PORTFOLIO, "GJTL");
		type(buy3, R.id.TV_OBL_QTY, "1");
		confirm(buy3, R.id.IB_OBL_CONFIRM);
		assertTrue(host.runUntil(() -> "Order not sent ...!".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(placed(pm, List.of("LSIP", "S", "R", "1650", "0", "0"), List.of("GJTL", "B", "R", "1810", "0", "0"),
				List.of("GJTL", "B", "M", "1805", "0", "5")));
		assertEquals(1, ours().size());
	}

	@Test
	public void theTabletOrderBookPopupPlacesABuyThatRestsAndIsAmendedThenWithdrawnFromThePlacedList() throws Exception {
		StartTest.login(host, "andi", "andi123");
		adHomeScreen home = host.await(adHomeScreen.class, 60000);
		assertNotNull(home);
		StartTest.pin(host, "1234");
		assertTrue(host.runUntil(() -> pinned(host), 20000));
		market.place("DB", null, 'S', "BSDE", "RG", 1410, 1000);
		market.place("KZ", null, 'B', "BSDE", "RG", 1395, 500);

		// the tablet's order book, in the home screen, opens the buy popup on a long-pressed bid
		adHomeScreen h = host.await(adHomeScreen.class, 10000);
		adOrderBookFragment ob = new adOrderBookFragment();
		ob.SetFragmentID(android.R.id.content);
		ob.SetDefaultStockCode("BSDE");
		h.getFragmentManager().beginTransaction().add(android.R.id.content, ob).commit();
		assertTrue(host.runUntil(() -> ob.getView() != null && text(((ListView) ob.getView().findViewById(R.id.LV_OBL_LIST))
				.getAdapter().getView(0, null, null), R.id.TV_OBL_BPRICE).equals("1,395"), 30000));
		assertTrue(((ListView) ob.getView().findViewById(R.id.LV_OBL_LIST)).getAdapter().getView(0, null, null)
				.findViewById(R.id.TV_OBL_BPRICE).performLongClick());
		adPopUpBuySell pop = host.await(adPopUpBuySell.class, 10000);
		assertNotNull("popup", pop);
		assertEquals("BUMI SERPONG DAMAI", text(pop, R.id.TV_PBSL_SNAME));
		assertEquals("1,395", text(pop, R.id.ET_PBSL_BPRICE));
		assertTrue(host.runUntil(() -> text(row(pop, R.id.LV_PBSL_LIST, 0), R.id.TV_OBL_BPRICE).equals("1,395"), 30000));
		type(pop, R.id.ET_PBSL_BPRICE, "1390");
		type(pop, R.id.ET_PBSL_BQTY, "10");
		confirm(pop, R.id.B_PBSL_BOK);
		assertTrue("rests", host.runUntil(() -> mine(market.book("BSDE", "RG").bids, 1390), 20000));

		adOrderPlacedMatchedV2 pm = open(host.await(adHomeScreen.class, 10000), adOrderPlacedMatchedV2.class);
		assertTrue(placed(pm, List.of("BSDE", "B", "O", "1390", "10", "0")));

		// a price off the tick is refused, then the price is amended
		ListView placed = (ListView) pm.findViewById(R.id.LV_OPML_ORDER_PLACED);
		placed.performItemClick(row(pm, R.id.LV_OPML_ORDER_PLACED, 0), 0, 0);
		adOrderAmendWithdrawV2 aw = host.await(adOrderAmendWithdrawV2.class, 10000);
		assertNotNull(aw);
		assertEquals("BUMI SERPONG DAMAI", text(aw, R.id.TV_OAWL_NAME));
		assertEquals("10", text(aw, R.id.TV_OAWL_OQTY));
		type(aw, R.id.ET_OAWL_NPRICE, "1387");
		confirm(aw, R.id.IB_OAWL_AMEND);
		popup("Amend refused: the price must be a multiple of 5");
		assertTrue(mine(market.book("BSDE", "RG").bids, 1390));
		assertTrue(placed(pm, List.of("BSDE", "B", "O", "1390", "10", "0")));
		placed.performItemClick(row(pm, R.id.LV_OPML_ORDER_PLACED, 0), 0, 0);
		aw = host.await(adOrderAmendWithdrawV2.class, 10000);
		assertNotNull(aw);
		type(aw, R.id.ET_OAWL_NPRICE, "1385");
		confirm(aw, R.id.IB_OAWL_AMEND);
		assertTrue(placed(pm, List.of("BSDE", "B", "O", "1385", "10", "0")));
		assertTrue(mine(market.book("BSDE", "RG").bids, 1385));

		// then withdraw it
		placed.performItemClick(row(pm, R.id.LV_OPML_ORDER_PLACED, 0), 0, 0);
		aw = host.await(adOrderAmendWithdrawV2.class, 10000);
		assertNotNull(aw);
		confirm(aw, R.id.IB_OAWL_WITHDRAW);
		assertTrue(placed(pm, List.of("BSDE", "B", "W", "1385", "0", "0")));
		assertTrue(!mine(market.book("BSDE", "RG").bids, 1385) && market.book("BSDE", "RG").bids.size() == 1);
	}

	/** The trades of the users' accounts. */
	List<Market.Trade> ours() {
		return market.trades().stream().filter(t -> t.buy.account != null || t.sell.account != null).toList();
	}

	/** The book side holds an order of account A0001 at that price. */
	boolean mine(List<Market.Order> side, long price) {
		synchronized (market) {
			return side.stream().anyMatch(o -> "A0001".equals(o.account) && o.price == price);
		}
	}
}
