/*
 * Part of the stand-in server: news from news.txt. Query 8 'j' lists the items that the request's
 * dates (yyyy-MM-dd or yyyy/MM/dd, both ends included) and its source, title, keyword and content
 * patterns match, newest first; a pattern is matched as SQL LIKE does ('%' any text, '_' one
 * character, case ignored) and all must hold. Query 9 'k' gives the content of the item with the
 * date, source and number asked for. Live news (command 13) sends the server nothing, so an item
 * that comes out while the server runs is pushed as an L record to every logged-in session.
 */
package stub.server;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import stub.server.StubServer.Session;

class News implements StubServer.Handler {

	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

	private static class Item {
		LocalDateTime at;
		/** True for an item that comes out while the server runs. */
		boolean live;
		String date, time, source, number, title, content, keyword;

		boolean out() {
			return !live || !LocalDateTime.now().isBefore(at);
		}
	}

	private final StubServer server;
	private final List<Item> items = new ArrayList<>();

	News(StubServer server) throws IOException {
		this.server = server;
		LocalDateTime start = LocalDateTime.now().withNano(0);
		for (String[] f : server.data.read("news.txt")) {
			Item it = new Item();
			it.live = f[1].startsWith("+");
			it.at = (it.live ? start.plusSeconds(Long.parseLong(f[1].substring(1)))
					: LocalDate.now().atTime(LocalTime.parse(f[1]))).minusDays(Long.parseLong(f[0]));
			it.date = it.at.format(DATE);
			it.time = it.at.format(TIME);
			it.source = f[2];
			it.number = f[3];
			it.title = f[4];
			it.content = f[5];
			it.keyword = f[6];
			items.add(it);
			if (it.live) StubServer.daemon("stub-news", () -> push(it));
		}
		items.sort(Comparator.comparing((Item it) -> it.at).reversed());
	}

	@Override
	public boolean handle(Session s, String[] f) {
		if (!f[0].equals("G") || f.length < 7) return false;
		if (f[2].equals("j") && f.length >= 9) {
			String from = digits(f[3]), to = digits(f[4]);
			List<Item> l = new ArrayList<>();
			for (Item it : items)
				if (it.out() && digits(it.date).compareTo(from) >= 0 && digits(it.date).compareTo(to) <= 0
						&& like(it.source, f[5]) && like(it.title, f[6]) && like(it.keyword, f[7]) && like(it.content, f[8]))
					l.add(it);
			int i = 0;
			for (Item it : l)
				s.send("G", f[1], "j", l.size(), i++, it.date, it.time, it.source, it.number, it.title, it.keyword);
			s.send("G", f[1], "j", l.size(), l.size());
			return true;
		}
		if (f[2].equals("k")) {
			int n = 0;
			for (Item it : items)
				if (it.out() && digits(it.date).equals(digits(f[3])) && it.source.equals(f[4]) && it.number.equals(f[5])) {
					s.send("G", f[1], "k", 1, n++, it.date, it.time, it.source, it.number, it.title, it.keyword, it.content);
					break;
				}
			s.send("G", f[1], "k", n, n);
			return true;
		}
		return false;
	}

	/** Waits until the item comes out and pushes it to every logged-in session. */
	private void push(Item it) {
		try {
			Thread.sleep(Math.max(0, Duration.between(LocalDateTime.now(), it.at).toMillis()));
		} catch (InterruptedException e) {
			return;
		}
		for (Session s : server.sessions)
			if (s.user != null) s.send("L", "0", "0", it.date, it.time, it.source, it.number, it.title, it.keyword);
	}

	private static String digits(String date) {
		return date.replaceAll("\\D", "");
	}

	/** SQL LIKE: '%' any text, '_' any one character, case ignored. */
	static boolean like(String value, String pattern) {
		StringBuilder re = new StringBuilder();
		for (char c : pattern.toCharArray())
			re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
		return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
	}
}
