/*
 * Part of the stand-in server: messages (S|2) and notices (S|0). It keeps each user's alias
 * (users.txt), contacts, inbox not yet delivered and notices (messages.txt, then its memory). The
 * messaging login (S|2|0) and init (S|2|N) get the alias (S|2|N|0), the contacts (S|2|N|1) and the
 * undelivered inbox (S|2|N|4, handed over once); the login also gets the user's notices as S|0. A
 * compose (S|2|3) addressed to an alias goes to the recipient's sessions as S|2|3, or waits for
 * their next login, and is echoed to the sender as S|2|F; contact add, update and delete (S|2|6,
 * S|2|7, S|2|8) are kept and answered in kind.
 */
package stub.server;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stub.server.StubServer.Session;

class Messages implements StubServer.Handler {

	private final StubServer server;
	private final Map<String, Map<String, String>> contacts = new HashMap<>();
	/** Per uid: date, time, from, subject, content of each message not yet delivered. */
	private final Map<String, List<String[]>> inbox = new HashMap<>();
	/** Per uid: code and text of each notice. */
	private final Map<String, List<String[]>> notices = new HashMap<>();

	Messages(StubServer server) throws IOException {
		this.server = server;
		for (String[] f : server.data.read("messages.txt")) {
			if (f[1].equals("contact")) contacts(f[0]).put(f[2], f[3]);
			else list(f[1].equals("inbox") ? inbox : notices, f[0]).add(Arrays.copyOfRange(f, 2, f.length));
		}
	}

	@Override
	public synchronized boolean handle(Session s, String[] f) {
		if (f.length < 3 || !f[0].equals("S") || !f[1].equals("2") || s.user == null) return false;
		Map<String, String> c = contacts(s.user.id);
		switch (f[2]) {
			case "0":
				init(s);
				for (String[] n : list(notices, s.user.id)) s.send("S", "0", n[0], n[1]);
				return true;
			case "N":
				init(s);
				return true;
			case "3":
				compose(s, f[3], f[4], f[5]);
				return true;
			case "6":
				c.put(f[3], f[4]);
				s.send("S", "2", "6", f[3], f[4]);
				return true;
			case "7":
				c.remove(f[3]);
				c.put(f[4], f[5]);
				s.send("S", "2", "7", f[3], f[4], f[5]);
				return true;
			case "8":
				c.remove(f[3]);
				s.send("S", "2", "8", f[3]);
				return true;
			default:
				return false;
		}
	}

	private void init(Session s) {
		s.send("S", "2", "N", "0", s.user.alias);
		List<Object> r = new ArrayList<>(List.of("S", "2", "N", "1"));
		contacts(s.user.id).forEach((name, info) -> {
			r.add(name);
			r.add(info);
		});
		s.send(r.toArray());
		for (String[] m : list(inbox, s.user.id)) s.send(record("N", "4", m));
		inbox.remove(s.user.id);
	}

	private void compose(Session s, String to, String subject, String content) {
		Data.User r = null;
		for (Data.User u : server.data.users.values())
			if (u.alias.equalsIgnoreCase(to)) r = u;
		if (r == null) return;
		Date now = new Date();
		String[] m = {new SimpleDateFormat("yyyyMMdd").format(now), new SimpleDateFormat("HHmmss").format(now),
				s.user.alias, subject, content};
		boolean delivered = false;
		for (Session o : server.sessions)
			if (o.user == r) {
				o.send(record("3", null, m));
				delivered = true;
			}
		if (!delivered) list(inbox, r.id).add(m);
		m = m.clone();
		m[2] = r.alias;
		s.send(record("F", null, m));
	}

	/** S|2|<c>[|<c2>]|date|time|name|subject|content */
	private static Object[] record(String c, String c2, String[] m) {
		List<Object> r = new ArrayList<>(List.of("S", "2", c));
		if (c2 != null) r.add(c2);
		r.addAll(Arrays.asList(m));
		return r.toArray();
	}

	private Map<String, String> contacts(String uid) {
		return contacts.computeIfAbsent(uid, k -> new LinkedHashMap<>());
	}

	private static List<String[]> list(Map<String, List<String[]>> m, String uid) {
		return m.computeIfAbsent(uid, k -> new ArrayList<>());
	}
}
