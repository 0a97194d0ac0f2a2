/*
 * Part of the stand-in server: the market itself. A matching engine per stock and board (best
 * price first, then time) turns orders into trades at the resting order's price; the market keeps
 * the day's trades, each stock's day figures per board, each broker's buys and sells, and the
 * indices of indices.txt, computed from last prices and listed shares against their previous
 * values. Outside quotes (regional indices, rates) move only when told. Every method locks the
 * market and listeners run inside that lock, so whatever they send follows the state in order;
 * read the objects it hands out inside synchronized (market).
 */
package stub.server;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class Market {

	public interface Listener {
		void traded(Trade t);

		void quoted(Data.Quote q);

		/** What rests of an order changed: it went into the book, or a trade took shares of it (o.left rests). */
		default void booked(Order o) {
		}
	}

	public static class Order {
		public long no;
		public String time, broker, account, code, board;
		/** 'B' buy or 'S' sell. */
		public char side;
		public long price, shares;
		/** Shares still open. */
		public long left;
	}

	public static class Trade {
		public long no;
		public String time, code, board;
		public long price, shares;
		public Order buy, sell;
	}

	/** Value, volume (shares) and frequency of some trades. */
	public static class Totals {
		public long val, vol, freq;

		public void add(Trade t) {
			val += t.price * t.shares;
			vol += t.shares;
			freq++;
		}
	}

	/** A stock's figures of the day on one board; all 0 while untraded. */
	public static class Day extends Totals {
		public long open, high, low, last;
	}

	public static class BrokerDay {
		public final Totals buy = new Totals(), sell = new Totals();
	}

	/** Open orders, best first: bids by price down, offers by price up, then by time. */
	public static class Book {
		public final List<Order> bids = new ArrayList<>(), offers = new ArrayList<>();
	}

	public static class Index {
		public String code, time = "";
		public double prev, last, high, low;
		final Set<Integer> sectors = new HashSet<>();
		/** Each value of the day: {time, value}. */
		public final List<Object[]> points = new ArrayList<>();

		public boolean covers(Data.Stock s) {
			return sectors.contains(s.sector);
		}
	}

	private final Data data;
	private final Map<String, Book> books = new HashMap<>();
	private final Map<String, Day> days = new HashMap<>();
	private final Map<String, BrokerDay> brokers = new HashMap<>();
	private final Map<String, Index> indices = new LinkedHashMap<>();
	private final List<Trade> trades = new ArrayList<>();
	private final List<Listener> listeners = new CopyOnWriteArrayList<>();
	private long orders;
	/** The market's trading-day clock reads 09:00:00 at this moment (the stand-in's start) and runs on with real time. */
	private final long start = System.nanoTime();

	public Market(Data data) throws java.io.IOException {
		this.data = data;
		for (String[] f : data.read("indices.txt")) {
			Index x = new Index();
			x.code = f[0];
			x.prev = x.last = x.high = x.low = Double.parseDouble(f[1]);
			for (String s : f[2].split(",")) x.sectors.add(Integer.parseInt(s));
			indices.put(x.code, x);
		}
	}

	public void listen(Listener l) {
		listeners.add(l);
	}

	/** Places an order (account null for other brokers' orders); returns the trades it made. */
	public synchronized List<Trade> place(String broker, String account, char side, String code, String board,
			long price, long shares) {
		return enter(order(broker, account, side, code, board, price, shares));
	}

	/** A new numbered order, not yet in the market. */
	public synchronized Order order(String broker, String account, char side, String code, String board, long price,
			long shares) {
		Order o = new Order();
		o.no = ++orders;
		o.time = now();
		o.broker = broker;
		o.account = account;
		o.side = side;
		o.code = code;
		o.board = board;
		o.price = price;
		o.shares = o.left = shares;
		return o;
	}

	/** Matches what is left of an order against the book and rests the rest; returns the trades it made. */
	public synchronized List<Trade> enter(Order o) {
		long price = o.price;
		Book b = book(o.code, o.board);
		boolean buy = o.side == 'B';
		List<Order> own = buy ? b.bids : b.offers, other = buy ? b.offers : b.bids;
		List<Trade> done = new ArrayList<>();
		while (o.left > 0 && !other.isEmpty() && (buy ? other.get(0).price <= price : other.get(0).price >= price)) {
			Order r = other.get(0);
			long n = Math.min(o.left, r.left);
			o.left -= n;
			r.left -= n;
			if (r.left == 0) other.remove(0);
			done.add(trade(buy ? o : r, buy ? r : o, r.price, n));
			booked(r);
		}
		if (o.left > 0) {
			int i = 0;
			while (i < own.size() && (buy ? own.get(i).price >= price : own.get(i).price <= price)) i++;
			own.add(i, o);
			booked(o);
		}
		return done;
	}

	/** Takes an order's open shares out of the book. */
	public synchronized void withdraw(Order o) {
		Book b = book(o.code, o.board);
		(o.side == 'B' ? b.bids : b.offers).remove(o);
		o.left = 0;
		booked(o);
	}

	/** Gives an open order a new price and shares (those matched included); it leaves the book and enters again. */
	public synchronized List<Trade> amend(Order o, long price, long shares) {
		long done = o.shares - o.left;
		withdraw(o);
		o.price = price;
		o.shares = shares;
		o.left = shares - done;
		return enter(o);
	}

	private Trade trade(Order buy, Order sell, long price, long shares) {
		Trade t = new Trade();
		t.no = trades.size() + 1;
		t.time = now();
		t.code = buy.code;
		t.board = buy.board;
		t.price = price;
		t.shares = shares;
		t.buy = buy;
		t.sell = sell;
		trades.add(t);
		Day d = day(t.code, t.board);
		if (d.freq == 0) d.open = d.high = d.low = price;
		d.high = Math.max(d.high, price);
		d.low = Math.min(d.low, price);
		d.last = price;
		d.add(t);
		broker(buy.broker).buy.add(t);
		broker(sell.broker).sell.add(t);
		Data.Stock s = data.stocks.get(t.code);
		if ("RG".equals(t.board)) {
			s.last = price;
			for (Index x : indices.values())
				if (x.covers(s)) move(x, t.time);
		}
		for (Listener l : listeners) l.traded(t);
		return t;
	}

	private void booked(Order o) {
		for (Listener l : listeners) l.booked(o);
	}

	/** An index is its previous value times the listed shares' worth now over their worth at the previous close. */
	private void move(Index x, String time) {
		double now = 0, before = 0;
		for (Data.Stock s : data.stocks.values())
			if (x.covers(s)) {
				now += (double) (s.last > 0 ? s.last : s.prev) * s.shares;
				before += (double) s.prev * s.shares;
			}
		x.last = x.prev * now / before;
		x.high = Math.max(x.high, x.last);
		x.low = Math.min(x.low, x.last);
		x.time = time;
		x.points.add(new Object[] {time, x.last});
	}

	/** Moves an outside quote (bid and offer as given). */
	public synchronized void quote(String code, double last, double bid, double offer) {
		Data.Quote q = data.regional.containsKey(code) ? data.regional.get(code) : data.rates.get(code);
		q.last = last;
		q.bid = bid;
		q.offer = offer;
		q.high = Math.max(q.high, last);
		q.low = Math.min(q.low, last);
		for (Listener l : listeners) l.quoted(q);
	}

	public synchronized Book book(String code, String board) {
		return books.computeIfAbsent(code + "." + board, k -> new Book());
	}

	public synchronized Day day(String code, String board) {
		return days.computeIfAbsent(code + "." + board, k -> new Day());
	}

	public synchronized BrokerDay broker(String code) {
		return brokers.computeIfAbsent(code, k -> new BrokerDay());
	}

	public synchronized Index index(String code) {
		return indices.get(code);
	}

	/** The day's trades, oldest first. */
	public synchronized List<Trade> trades() {
		return new ArrayList<>(trades);
	}

	String now() {
		return LocalTime.of(9, 0).plusNanos(System.nanoTime() - start).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
	}
}
