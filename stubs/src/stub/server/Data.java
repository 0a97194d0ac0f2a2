/*
 * Part of the stand-in server: the data files of stubs/data, one record a line, fields split on
 * '|', '#' starting a comment line.
 */
package stub.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Data {

	public static class User {
		public String id, password, pin, alias;
		public long ability;
		public final List<Account> accounts = new ArrayList<>();
	}

	public static class Account {
		public String no, type, name, id;
		/** Cash in hand and the trading limit the broker grants on top of it, at the day's start. */
		public long cash, limit;
		/** What earlier trades settle today (T0) and on the next two trading days (T1, T2). */
		public final long[] unsettled = new long[3];
		/** The stocks held at the day's start: code → {shares, average price}. */
		public final Map<String, long[]> holdings = new LinkedHashMap<>();
	}

	public static class Stock {
		public String code, name;
		public long prev, shares;
		public int sector;
		/** The day's last price, 0 while untraded. */
		public volatile long last;
	}

	public static class Broker {
		public String code, name;
		public boolean foreign;
	}

	/** A market outside this one (regional index or exchange rate), moved only by the feed. */
	public static class Quote {
		public String code, name;
		public double prev, last, bid, offer, high, low;
	}

	public final File dir;
	public final Map<String, User> users = new LinkedHashMap<>();
	public final Map<String, Account> accounts = new LinkedHashMap<>();
	public final Map<String, Stock> stocks = new LinkedHashMap<>();
	public final Map<String, Broker> brokers = new LinkedHashMap<>();
	public final Map<String, Quote> regional = new LinkedHashMap<>();
	public final Map<String, Quote> rates = new LinkedHashMap<>();

	public Data(File dir) throws IOException {
		this.dir = dir;
		for (String[] f : read("users.txt")) {
			User u = new User();
			u.id = f[0];
			u.password = f[1];
			u.pin = f[2];
			u.ability = Long.parseLong(f[3]);
			u.alias = f[4];
			users.put(u.id, u);
		}
		for (String[] f : read("accounts.txt")) {
			Account a = new Account();
			a.no = f[1];
			a.type = f[2];
			a.name = f[3];
			a.id = f[4];
			a.cash = Long.parseLong(f[5]);
			a.limit = Long.parseLong(f[6]);
			for (int i = 0; i < 3; i++) a.unsettled[i] = Long.parseLong(f[7 + i]);
			users.get(f[0]).accounts.add(a);
			accounts.put(a.no, a);
		}
		for (String[] f : read("holdings.txt"))
			accounts.get(f[0]).holdings.put(f[1], new long[] {Long.parseLong(f[2]), Long.parseLong(f[3])});
		for (String[] f : read("stocks.txt")) {
			Stock s = new Stock();
			s.code = f[0];
			s.name = f[1];
			s.prev = Long.parseLong(f[2]);
			s.sector = Integer.parseInt(f[3]);
			s.shares = Long.parseLong(f[4]);
			stocks.put(s.code, s);
		}
		for (String[] f : read("brokers.txt")) {
			Broker b = new Broker();
			b.code = f[0];
			b.name = f[1];
			b.foreign = "F".equals(f[2]);
			brokers.put(b.code, b);
		}
		for (String[] f : read("regional.txt")) {
			Quote q = quote(f[0], f[2], f[3], f[3], f[3]);
			q.name = f[1];
			regional.put(q.code, q);
		}
		for (String[] f : read("rates.txt")) rates.put(f[0], quote(f[0], f[1], f[2], f[3], f[4]));
	}

	private static Quote quote(String code, String prev, String last, String bid, String offer) {
		Quote q = new Quote();
		q.code = code;
		q.prev = Double.parseDouble(prev);
		q.last = q.high = q.low = Double.parseDouble(last);
		q.bid = Double.parseDouble(bid);
		q.offer = Double.parseDouble(offer);
		return q;
	}

	/** The records of a data file. */
	public List<String[]> read(String name) throws IOException {
		List<String[]> l = new ArrayList<>();
		for (String line : Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8))
			if (!line.isBlank() && !line.startsWith("#")) l.add(line.split("\\|", -1));
		return l;
	}
}
