/*
 * Part of the stand-in server: the analysis screens' queries, answered from the market's state and
 * from data files: i (each stock's last price on the board asked, for the breadth), 0x9E (each
 * sector's index and the totals of the day's trades in its stocks), O (daily candles from the
 * history plus today), 0x9D (per period: the close a period back, open, high, low, last, volume,
 * value and days since), Q|..|% (fundamentals.txt with market cap and ratios computed at the last
 * price) and 0x8E (target_prices.txt since a date, oldest first, as the screens put each row on
 * top). Queries h and g and the E records are MarketData's. The history is not stored: each line
 * of price_history.txt is expanded the same way on every run into daily bars up to the stock's previous
 * close, and an index's bars are its stocks' worth against their worth at the previous close, as
 * the market computes the index today.
 */
package stub.server;

import java.io.IOException;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import stub.server.StubServer.Session;

public class Analysis implements StubServer.Handler {

	static final DateTimeFormatter SLASH = DateTimeFormatter.ofPattern("yyyy/MM/dd");
	private static final long BILLION = 1000000000L;

	/** One day's prices (an index's with two decimals), volume (shares) and value. */
	public static class Bar {
		public LocalDate date;
		public double open, high, low, close;
		public long vol, val;
	}

	/** Daily bars of each stock and index, oldest first, one per weekday before today. */
	public static class History {
		static final int DAYS = 280;
		private final Map<String, List<Bar>> bars = new HashMap<>();

		public History(Data data, Market market) throws IOException {
			List<LocalDate> days = new ArrayList<>();
			for (LocalDate d = LocalDate.now().minusDays(1); days.size() < DAYS; d = d.minusDays(1))
				if (d.getDayOfWeek().getValue() < 6) days.add(0, d);
			for (String[] f : data.read("price_history.txt")) bars.put(f[0], walk(data.stocks.get(f[0]), days, f));
			for (String[] f : data.read("indices.txt")) {
				Market.Index x = market.index(f[0]);
				double base = 0;
				for (Data.Stock s : data.stocks.values())
					if (x.covers(s)) base += (double) s.prev * s.shares;
				List<Bar> l = new ArrayList<>();
				for (int k = 0; k < DAYS; k++) {
					Bar b = new Bar();
					b.date = days.get(k);
					for (Data.Stock s : data.stocks.values())
						if (x.covers(s)) {
							Bar sb = bars.get(s.code).get(k);
							b.open += sb.open * s.shares;
							b.high += sb.high * s.shares;
							b.low += sb.low * s.shares;
							b.close += sb.close * s.shares;
							b.vol += sb.vol;
							b.val += sb.val;
						}
					b.open = round(x.prev * b.open / base);
					b.high = round(x.prev * b.high / base);
					b.low = round(x.prev * b.low / base);
					b.close = round(x.prev * b.close / base);
					l.add(b);
				}
				bars.put(x.code, l);
			}
		}

		/** Walks back from the previous close: each day moves by the trend plus up to the swing either way. */
		private static List<Bar> walk(Data.Stock s, List<LocalDate> days, String[] f) {
			Random r = new Random(s.code.hashCode());
			double trend = Double.parseDouble(f[1]) / 100 / DAYS, swing = Double.parseDouble(f[2]) / 100;
			long lots = Long.parseLong(f[3]);
			List<Bar> l = new ArrayList<>();
			double close = s.prev;
			for (int k = DAYS - 1; k >= 0; k--) {
				Bar b = new Bar();
				b.date = days.get(k);
				b.close = close;
				double before = tick(close / (1 + trend + swing * (2 * r.nextDouble() - 1)));
				b.open = tick(before * (1 + swing / 2 * (2 * r.nextDouble() - 1)));
				b.high = tick(Math.max(b.open, b.close) * (1 + swing / 2 * r.nextDouble()));
				b.low = tick(Math.min(b.open, b.close) * (1 - swing / 2 * r.nextDouble()));
				b.vol = 100 * (long) (lots * (0.5 + r.nextDouble()));
				b.val = (long) (b.vol * (b.open + b.close) / 2);
				l.add(0, b);
				close = before;
			}
			return l;
		}

		/** The exchange's price steps: 1 below 500, 5 below 5000, 25 above. */
		private static double tick(double p) {
			long t = p < 500 ? 1 : p < 5000 ? 5 : 25;
			return Math.max(t, Math.round(p / t) * t);
		}

		private static double round(double v) {
			return Math.round(v * 100) / 100.0;
		}

		public List<Bar> bars(String code) {
			return bars.get(code);
		}
	}

	private final StubServer server;
	private final Market market;
	private final History history;
	private final List<String[]> fundamentals, targets;

	Analysis(StubServer server) throws IOException {
		this.server = server;
		this.market = server.market;
		history = new History(server.data, market);
		fundamentals = server.data.read("fundamentals.txt");
		targets = server.data.read("target_prices.txt");
		targets.sort(Comparator.comparingInt(t -> -Integer.parseInt(t[1])));
	}

	@Override
	public boolean handle(Session s, String[] f) {
		if ("Q".equals(f[0]) && f.length > 5 && "%".equals(f[4])) {
			fundamental(s, f[3], f[5]);
			return true;
		}
		if (!"G".equals(f[0]) || f.length < 4) return false;
		String id = f[1], cmd = f[2];
		List<Object[]> rows = new ArrayList<>();
		synchronized (market) {
			switch (cmd) {
				case "i":
					for (Data.Stock st : server.data.stocks.values()) rows.add(new Object[] {st.code, f[3], market.day(st.code, f[3]).last});
					break;
				case "\u009e":
					for (int k = 4; k < f.length && !f[k].isEmpty(); k++) {
						Market.Index x = market.index(f[k]);
						if (x == null) continue;
						long[] t = new long[6]; // volume, value, foreign bought and sold volume, foreign bought and sold value
						for (Market.Trade tr : market.trades())
							if (x.covers(server.data.stocks.get(tr.code))) {
								boolean fb = foreign(tr.buy), fs = foreign(tr.sell);
								long v = tr.price * tr.shares;
								t[0] += tr.shares;
								t[1] += v;
								t[2] += fb ? tr.shares : 0;
								t[3] += fs ? tr.shares : 0;
								t[4] += fb ? v : 0;
								t[5] += fs ? v : 0;
							}
						rows.add(new Object[] {x.code, n(x.prev), n(x.high), n(x.low), n(x.last), t[0], t[1], t[2], t[3], t[4], t[5]});
					}
					break;
				case "O": {
					List<Bar> l = f.length > 5 ? bars(f[3]) : null;
					for (Bar b : l != null ? l : List.<Bar>of()) {
						String d = b.date.format(SLASH);
						if (digits(d).compareTo(digits(f[4])) >= 0 && digits(d).compareTo(digits(f[5])) <= 0)
							rows.add(new Object[] {d, n(b.open), n(b.high), n(b.low), n(b.close), b.vol});
					}
					break;
				}
				case "\u009d": {
					List<Bar> l = f.length > 5 ? bars(f[5]) : null;
					if (l != null)
						for (String type : f[4].split(";")) rows.add(period(f[5], l, type, LocalDate.parse(f[3].replace('/', '-'))));
					break;
				}
				case "\u008e":
					for (String[] t : targets)
						if (t[0].equals(f[3])) {
							String d = LocalDate.now().minusDays(Integer.parseInt(t[1])).format(SLASH);
							if (f.length > 4 && digits(d).compareTo(digits(f[4])) >= 0)
								rows.add(new Object[] {t[0], d, server.data.brokers.get(t[2]).name, t[3], t[4], t[5], t[6]});
						}
					break;
				default:
					return false;
			}
		}
		int i = 0;
		for (Object[] r : rows) {
			List<Object> l = new ArrayList<>(List.of("G", id, cmd, rows.size(), i++));
			l.addAll(List.of(r));
			s.send(l.toArray());
		}
		s.send("G", id, cmd, 0, 0, "");
		return true;
	}

	/** The history's bars of a stock or index, and today's if it has traded (moved). */
	private List<Bar> bars(String code) {
		List<Bar> l = history.bars(code);
		if (l == null) return null;
		l = new ArrayList<>(l);
		Bar b = new Bar();
		b.date = LocalDate.now();
		Market.Index x = market.index(code);
		if (x != null) {
			if (x.time.isEmpty()) return l;
			b.open = x.prev;
			b.high = x.high;
			b.low = x.low;
			b.close = x.last;
			for (Market.Trade t : market.trades())
				if ("RG".equals(t.board) && x.covers(server.data.stocks.get(t.code))) {
					b.vol += t.shares;
					b.val += t.price * t.shares;
				}
		} else {
			Market.Day d = market.day(code, "RG");
			if (d.freq == 0) return l;
			b.open = d.open;
			b.high = d.high;
			b.low = d.low;
			b.close = d.last;
			b.vol = d.vol;
			b.val = d.val;
		}
		l.add(b);
		return l;
	}

	/** STYPE, CODE, PREV (the close a period back), OPEN, HIGH, LOW, CLOSE (last), TVOL, TVAL, TSUM (trading days). */
	private static Object[] period(String code, List<Bar> l, String type, LocalDate day) {
		LocalDate since = switch (type) {
			case "1W" -> day.minusWeeks(1);
			case "1M" -> day.minusMonths(1);
			case "3M" -> day.minusMonths(3);
			case "6M" -> day.minusMonths(6);
			case "1Y" -> day.minusYears(1);
			default -> day.minusDays(1);
		};
		double prev = l.get(0).close, last = l.get(l.size() - 1).close, open = last, high = last, low = last;
		long vol = 0, val = 0, days = 0;
		for (Bar b : l)
			if (!b.date.isAfter(since)) prev = b.close;
			else if (!b.date.isAfter(day)) {
				if (days++ == 0) open = b.open;
				high = Math.max(high, b.high);
				low = Math.min(low, b.low);
				vol += b.vol;
				val += b.val;
			}
		return new Object[] {type, code, n(prev), n(open), n(high), n(low), n(last), vol, val, days};
	}

	/**
	 * The stock's latest quarter as reported, the same annualised, and that quarter one and two years
	 * before; each with the shares listed, market cap and ratios at the last price.
	 */
	private void fundamental(Session s, String id, String code) {
		String[] latest = null;
		for (String[] r : fundamentals)
			if (r[0].equals(code) && (latest == null || quarter(r) > quarter(latest))) latest = r;
		List<Object[]> rows = new ArrayList<>();
		if (latest != null) {
			Data.Stock st = server.data.stocks.get(code);
			long price = st.last > 0 ? st.last : st.prev;
			rows.add(figures(latest, "Q", 1, price, st.shares));
			rows.add(figures(latest, "A", 4.0 / Integer.parseInt(latest[2]), price, st.shares));
			for (int y = 1; y <= 2; y++)
				for (String[] r : fundamentals)
					if (r[0].equals(code) && quarter(r) == quarter(latest) - 4 * y) rows.add(figures(r, "Q", 1, price, st.shares));
		}
		int i = 0;
		for (Object[] r : rows) {
			List<Object> l = new ArrayList<>(List.of("Q", 0, 0, id, "%", rows.size(), i++));
			l.addAll(List.of(r));
			s.send(l.toArray());
		}
		s.send("Q", 0, 0, id, "%", 0, 0);
	}

	private static int quarter(String[] r) {
		return Integer.parseInt(r[1]) * 4 + Integer.parseInt(r[2]);
	}

	/** One column; the year's flows (revenue down to interest) are multiplied by scale. */
	private static Object[] figures(String[] r, String kind, double scale, long price, long shares) {
		// cash, assets, short and long term debt, equity, revenue, gross, operating and net profit, EBITDA, interest
		long[] v = new long[11];
		for (int k = 0; k < 11; k++) v[k] = (long) (Long.parseLong(r[3 + k]) * BILLION * (k < 5 ? 1 : scale));
		double debt = v[2] + v[3], eps = (double) v[8] / shares, bvps = (double) v[4] / shares, cap = (double) price * shares;
		String end = YearMonth.of(Integer.parseInt(r[1]), 3 * Integer.parseInt(r[2])).atEndOfMonth().format(SLASH);
		List<Object> l = new ArrayList<>(List.of(r[0], end, r[2], kind, price, shares));
		for (long x : v) l.add(x);
		for (double x : new double[] {eps, price / eps, bvps, price / bvps, 100.0 * v[8] / v[1], 100.0 * v[8] / v[4],
				(cap + debt - v[0]) / v[9], debt / v[4], debt / (debt + v[4]), debt / v[9], (double) v[9] / v[10]})
			l.add(String.format(Locale.ROOT, "%.2f", x));
		return l.toArray();
	}

	private boolean foreign(Market.Order o) {
		return server.data.brokers.get(o.broker).foreign;
	}

	/** A price as sent: a stock's whole, an index's with two decimals. */
	private static String n(double v) {
		return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.2f", v);
	}

	private static String digits(String date) {
		return date.replaceAll("\\D", "");
	}
}
