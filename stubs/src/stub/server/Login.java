/*
 * Part of the stand-in server: the idle answer, login (K|C), re-login (K|H), PIN (K|F), the
 * account list (T|Q|A), logouts (K|D, K|I) and the initial stock data (G|!|J). Passwords and PINs
 * are checked against the MD5 hashes of users.txt.
 */
package stub.server;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import stub.server.StubServer.Session;

class Login implements StubServer.Handler {

	private final StubServer server;
	private final Map<String, String> sessionUser = new ConcurrentHashMap<>();
	private final AtomicLong nextSession = new AtomicLong(System.currentTimeMillis() % 100000 * 10);

	Login(StubServer server) {
		this.server = server;
	}

	@Override
	public boolean handle(Session s, String[] f) {
		String head = f[0] + "|" + (f.length > 1 ? f[1] : "");
		switch (head) {
			case "I|0":
				s.send("I", "0", "0", new SimpleDateFormat("HHmmss").format(new Date()));
				return true;
			case "K|C":
				login(s, "C", f[3], f[4], null);
				return true;
			case "K|H":
				login(s, "H", f[3], f[4], f[5]);
				return true;
			case "K|F": {
				boolean ok = s.user != null && s.user.pin.equalsIgnoreCase(f[3]) && s.sessionId.equals(f[4]);
				s.pin = ok;
				if (ok) s.send("K", "F", "1", "1", s.sessionId, "", s.user.ability);
				else s.send("K", "F", "1", "0", s.sessionId, "", "0");
				return true;
			}
			case "K|D":
				sessionUser.remove(s.sessionId);
				s.user = null;
				s.pin = false;
				s.sessionId = "";
				return true;
			case "K|I":
				s.pin = false;
				s.send("K", "I", "0");
				return true;
			case "T|Q":
				if (!"A".equals(f[2])) return false;
				if (s.pin)
					for (Data.Account a : s.user.accounts)
						s.send("T", "Q", "A", f[3], a.no, a.type, a.name, a.id, a.no, "");
				return true;
			case "G|!":
				stockData(s);
				return true;
			default:
				return false;
		}
	}

	private void login(Session s, String kind, String uid, String md5, String session) {
		Data.User u = server.data.users.get(uid);
		boolean ok = u != null && u.password.equalsIgnoreCase(md5)
				&& (session == null || uid.equals(sessionUser.get(session)));
		if (!ok) {
			s.send("K", kind, "1", "0", "0", "0");
			return;
		}
		s.user = u;
		s.pin = false;
		s.sessionId = session != null ? session : String.valueOf(nextSession.incrementAndGet());
		sessionUser.put(s.sessionId, uid);
		s.send("K", kind, "1", "1", s.sessionId, u.ability);
	}

	private void stockData(Session s) {
		int n = server.data.stocks.size(), i = 0;
		for (Data.Stock st : server.data.stocks.values())
			s.send("G", "!", "J", n, i++, st.code, st.name, st.prev, st.prev, st.sector, st.last);
		s.send("G", "!", "J", n, n);
	}
}
