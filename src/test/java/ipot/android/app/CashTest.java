/*
 * Logs in, unlocks trading with a PIN, then fills in and sends the deposit and withdraw forms. It
 * checks the cash figures and bank lists the screens load from the server, and the records the
 * server's cash side receives. The helpers read texts and spinner items, count trading days for
 * the expected settlement dates, drive the date picker and confirm sends. The single test runs
 * deposit before withdraw and depends on that order, since the deposit list must still hold
 * exactly one record at the end.
 */
package ipot.android.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Spinner;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stub.Run;
import stub.host.Host;
import stub.server.StubServer;

/** Cash deposit and withdraw from the phone menu, against the stand-in's accounts and banks. */
@RunWith(RobolectricTestRunner.class)
public class CashTest {

	StubServer server;
	Host host;

	/**
	 * Each test gets a new server and app; logging in is left to the test.
	 */
	@Before
	public void start() throws Exception {
		server = Run.server();
		host = Run.app(server, adHomeScreen.class, Run.log(), false);
	}

	@After
	public void stop() {
		host.close();
		server.stop();
	}

	/** The texts of the screen's views. */
	static List<String> texts(adBaseActivity a, int... ids) {
		List<String> l = new ArrayList<>();
		for (int id : ids) l.add(TradingTest.text(a, id));
		return l;
	}

	static List<String> items(Spinner s) {
		List<String> l = new ArrayList<>();
		// A spinner without an adapter yields an empty list, so polling can start before the
		// screen fills it.
		for (int i = 0; s.getAdapter() != null && i < s.getAdapter().getCount(); i++) l.add(s.getAdapter().getItem(i).toString());
		return l;
	}

	/** The n-th trading day from today. */
	static String day(int n) {
		LocalDate d = LocalDate.now();
		// Only Monday to Friday count, since those compare below SATURDAY; day(0) is today even on
		// a weekend, and from a Friday, day(1) is the following Monday.
		while (n > 0)
			if ((d = d.plusDays(1)).getDayOfWeek().compareTo(DayOfWeek.SATURDAY) < 0) n--;
		return d.toString();
	}

	/** Picks a date in the date picker a field opens; the field shows it yyyy-MM-dd. */
	void date(adBaseActivity a, int view, LocalDate d) {
		a.findViewById(view).performClick();
		DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are zero-based, hence the minus one; the field is then polled
		// until it shows the ISO date.
		dp.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
		dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.runUntil(() -> TradingTest.text(a, view).equals(d.toString()), 5000));
	}

	/** Presses Send and answers Yes. */
	void send(adBaseActivity a, int button) {
		a.findViewById(button).performClick();
		// The latest alert is the confirmation that the Send button opened.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Send pressed before the bank list has come asks nothing. */
	static void sendBeforeTheBanks(adBaseActivity a, int button) {
		Dialog before = ShadowDialog.getLatestDialog();
		a.findViewById(button).performClick();
		// The same latest dialog before and after the tap means the tap opened no confirmation.
		assertSame(before, ShadowDialog.getLatestDialog());
	}

	static final List<String> BANKS = List.of("BANK CENTRAL ASIA;SUDIRMAN;0123456789;ANDI SUTANTO",
			"BANK MANDIRI;KUNINGAN;1230004567;ANDI SUTANTO");

	@Test
	public void depositAndWithdrawAfterThePinShowCashAndBanksAndReachTheFinanceDesk() throws Exception {
		StartTest.login(host, "andi", "andi123");
		adHomeScreen home = host.await(adHomeScreen.class, 60000);
		assertNotNull(home);
		home.findViewById(R.id.LL_DMB_HOME).performClick();
		adMainSubMenu menu = host.await(adMainSubMenu.class, 10000);
		assertNotNull(menu);
		// Polls until the menu reports the service ready and the service has its initial data; an
		// exception from either check counts as not ready.
		assertTrue(host.runUntil(() -> {
			try {
				return menu.GetServiceStatus() && host.service().GetInitDataReady();
			} catch (Exception e) {
				return false;
			}
		}, 30000));

		// without a PIN login, Deposit offers it instead of the screen
		TradingTest.pinOffered(host, menu.findViewById(R.id.IB_SML_DEPOSIT), "1234");
		// The PIN flow returns to the same sub menu instance.
		assertTrue(host.await(adMainSubMenu.class, 10000) == menu);

		// the deposit screen: the margin account's cash to settle on T0..T3 and the user's banks
		menu.findViewById(R.id.IB_SML_DEPOSIT).performClick();
		adCashDeposit dep = host.await(adCashDeposit.class, 10000);
		assertNotNull(dep);
		// Called as soon as the screen appears, while the bank list has not yet come.
		sendBeforeTheBanks(dep, R.id.B_CDL_SEND);
		Spinner acc = (Spinner) dep.findViewById(R.id.S_CDL_ACC_CODE), banks = (Spinner) dep.findViewById(R.id.S_CDL_BANK);
		assertTrue(host.runUntil(() -> items(acc).equals(List.of("A0001", "A0002")), 30000));
		// the first account's banks have come before the second account is picked
		assertTrue(host.runUntil(() -> items(banks).equals(BANKS), 30000));
		// Picking the second account loads that account's cash figures; the bank list must still
		// match afterwards, as the next check requires.
		acc.setSelection(1);
		// 10,000,000 in hand, -12,000,000 settling on T0, +1,500,000 on T1, -3,000,000 on T2
		assertTrue(host.runUntil(() -> texts(dep, R.id.TV_CDL_DATE_T0, R.id.TV_CDL_CASH_T0, R.id.TV_CDL_DATE_T1,
				R.id.TV_CDL_CASH_T1, R.id.TV_CDL_DATE_T2, R.id.TV_CDL_CASH_T2, R.id.TV_CDL_CASH_T3)
				.equals(List.of(day(0), "-2,000,000", day(1), "-500,000", day(2), "-3,500,000", "-3,500,000"))
				&& items(banks).equals(BANKS), 30000));
		assertEquals("ANDI SUTANTO MARGIN", TradingTest.text(dep, R.id.TV_CDL_ACC_NAME));
		banks.setSelection(1);
		// Clear empties the amount and the message typed
		TradingTest.type(dep, R.id.ET_CDL_DEPOSIT_CASH, "999");
		TradingTest.type(dep, R.id.ET_CDL_DEPOSIT_MESSAGE, "salah");
		dep.findViewById(R.id.B_CDL_CLEAR).performClick();
		assertEquals(List.of("", ""), texts(dep, R.id.ET_CDL_DEPOSIT_CASH, R.id.ET_CDL_DEPOSIT_MESSAGE));
		// The amount is typed with grouping commas; the record shows it reaches the server as
		// plain digits.
		TradingTest.type(dep, R.id.ET_CDL_DEPOSIT_CASH, "3,500,000");
		date(dep, R.id.TV_CDL_DEPOSIT_DATE, LocalDate.of(2024, 1, 5));
		send(dep, R.id.B_CDL_SEND);
		assertTrue(host.runUntil(() -> server.cash.deposits.size() == 1, 20000));
		// Field 2 is the message body, checked separately by containment because it holds the
		// whole form text; the other fields are compared exactly.
		String[] d = server.cash.deposits.get(0);
		assertArrayEquals(new String[] {"FINANCE-1371", "Konfirmasi Pengiriman Dana. [ANDROID]", "andi", "A0002", "3500000",
				BANKS.get(1), "2024-01-05"}, new String[] {d[0], d[1], d[3], d[4], d[5], d[6], d[7]});
		assertTrue(d[2].contains("Trading Account\t\t: ANDI SUTANTO MARGIN(A0002)\u0012"));

		// the withdraw screen likewise, for the regular account and its cash free to withdraw
		assertTrue(host.await(adMainSubMenu.class, 10000) == menu);
		menu.findViewById(R.id.IB_SML_WITHDRAW).performClick();
		adCashWithdraw wd = host.await(adCashWithdraw.class, 10000);
		assertNotNull(wd);
		sendBeforeTheBanks(wd, R.id.B_CWL_SEND);
		Spinner wbanks = (Spinner) wd.findViewById(R.id.S_CWL_BANK);
		// The withdraw screen needs no account pick: it shows the first account's name, the T2
		// date and the cash free to withdraw on T3.
		assertTrue(host.runUntil(() -> texts(wd, R.id.TV_CWL_ACC_NAME, R.id.TV_CWL_DATE_T2, R.id.TV_CWL_CASH_T3)
				.equals(List.of("ANDI SUTANTO", day(2), "20,000,000")) && items(wbanks).equals(BANKS), 30000));
		TradingTest.type(wd, R.id.ET_CWL_WITHDRAW_CASH, "999");
		wd.findViewById(R.id.B_CWL_CLEAR).performClick();
		assertEquals("", TradingTest.text(wd, R.id.ET_CWL_WITHDRAW_CASH));
		TradingTest.type(wd, R.id.ET_CWL_WITHDRAW_CASH, "1000000");
		date(wd, R.id.TV_CWL_WITHDRAW_DATE, LocalDate.of(2024, 12, 20));
		send(wd, R.id.B_CWL_SEND);
		assertTrue(host.runUntil(() -> server.cash.withdrawals.size() == 1, 20000));
		String[] w = server.cash.withdrawals.get(0);
		assertArrayEquals(new String[] {"FINANCE-1371", "Permohonan Penarikan Dana. [ANDROID]", "andi", "A0001", "1000000",
				BANKS.get(0), "2024-12-20"}, new String[] {w[0], w[1], w[3], w[4], w[5], w[6], w[7]});
		// The withdrawal added nothing to the deposit list.
		assertEquals(1, server.cash.deposits.size());
	}
}
