/*
 * Part of the stand-in server: cash. Answers the bank query (T|Q|B) with the user's bank accounts
 * (banks.txt) and its end row, and keeps each deposit report (S|2|J) and withdrawal request
 * (S|2|K) sent to the finance recipient, with its fields as sent: recipient, subject, letter, user,
 * account, amount, bank, date.
 */
package stub.server;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.server.StubServer.Session;

public class Cash implements StubServer.Handler {

	/** The recipient the cash screens write to. */
	static final String FINANCE = "FINANCE-1371";

	public final List<String[]> deposits = new CopyOnWriteArrayList<>(), withdrawals = new CopyOnWriteArrayList<>();
	/** uid, bank name, branch, account no, account name. */
	private final List<String[]> banks;

	Cash(StubServer server) throws IOException {
		banks = server.data.read("banks.txt");
	}

	@Override
	public boolean handle(Session s, String[] f) {
		if (f.length > 5 && "T".equals(f[0]) && "Q".equals(f[1]) && "B".equals(f[2])) {
			if (s.pin) {
				for (String[] b : banks)
					if (b[0].equals(s.user.id)) s.send("T", "Q", "B", f[3], b[1], b[2], b[3], b[4]);
				s.send("T", "Q", "B", f[3]);
			}
			return true;
		}
		if (f.length < 11 || !"S".equals(f[0]) || !"2".equals(f[1]) || !("J".equals(f[2]) || "K".equals(f[2])))
			return false;
		if (s.pin && FINANCE.equals(f[3])) ("J".equals(f[2]) ? deposits : withdrawals).add(Arrays.copyOfRange(f, 3, 11));
		return true;
	}
}
