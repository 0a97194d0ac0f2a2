/*
 * Part of the stand-in server: trading. Takes the clients' orders (T|O|B, T|O|S), amends (T|O|AP),
 * withdrawals (T|O|WS) and rejects (T|O|RS) into the market, after the checks a broker makes: a
 * known stock, whole lots, a price on the tick and inside the day's band around the previous close,
 * and for a buy enough buying power (cash, what settles on T0..T2, today's trades and the trading
 * limit, less the open buys), for a sell enough free shares. A refused order is listed with status
 * R and its reason, and the reason pops up (S|0). Answers the order list (T|Q|O), the trade list (T|Q|D) and the
 * portfolio (T|Q|P: a d row per stock, then the e cash row) from the accounts' day-start data
 * (accounts.txt, holdings.txt) and the market, and pushes them again to the sessions that asked
 * whenever an order of the account rests, trades or ends.
 */
package stub.server;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import stub.server.StubServer.Session;

class Trading implements StubServer.Handler, Market.Listener {

	/** The stand-in's own broker, one of brokers.txt. */
	static final String BROKER = "CC";

	/** A client's order, with the status and reason of one refused (R) or ended (W, R) by the client. */
	private static class Placed {
		Market.Order o;
		String user, status, message = "";
	}

	/** An account's stock now: shares at the day's start, held, their cost, today's trades, open orders. */
	private static class Stock {
		long start, held, cost, bought, sold, boughtVal, soldVal, buyOpen, sellOpen, buyOpenVal, sellOpenVal;
	}

	private final StubServer server;
	private final Market market;
	/** The clients' orders by number; read and changed inside synchronized (market). */
	private final Map<Long, Placed> placed = new LinkedHashMap<>();
	/** Each session's lists asked for: O, D or P followed by the account no. */
	private final Map<Session, Set<String>> subs = new ConcurrentHashMap<>();

	Trading(StubServer server) {
		this.server = server;
		this.market = server.market;
		market.listen(this);
	}

	@Override
	public boolean handle(Session s, String[] f) {
		if (!"T".equals(f[0]) || f.length < 5 || !List.of("OB", "OS", "OAP", "OWS", "ORS", "QO", "QD", "QP").contains(f[1] + f[2]))
			return false;
		if (!s.pin) return true;
		synchronized (market) {
			switch (f[1] + f[2]) {
				case "OB", "OS" -> order(s, f[2].charAt(0), f[3], num(f[5]), num(f[6]), account(s, f[7]));
				case "OAP" -> amend(s, placed.get(num(f[3])), num(f[4]), num(f[5]));
				case "OWS", "ORS" -> end(s, placed.get(num(f[3])), f[2].substring(0, 1));
				default -> query(s, f[2], f[3], account(s, f[4]));
			}
		}
		return true;
	}

	private static long num(String s) {
		try {
			return Long.parseLong(s.replace(",", ""));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** The session's user's account of that number, or null. */
	private static Data.Account account(Session s, String no) {
		for (Data.Account a : s.user.accounts)
			if (a.no.equals(no)) return a;
		return null;
	}

	private void order(Session s, char side, String code, long price, long shares, Data.Account a) {
		if (a == null) return;
		Placed p = new Placed();
		p.o = market.order(BROKER, a.no, side, code, "RG", price, shares);
		p.user = s.user.id;
		String why = refusal(a, side, code, price, shares, null);
		placed.put(p.o.no, p);
		if (why == null) {
			market.enter(p.o);
			return;
		}
		p.status = "R";
		p.message = why;
		p.o.left = 0;
		push("O" + a.no, row("0", p));
		s.send("S", "0", "R", "Order refused: " + why);
	}

	private void amend(Session s, Placed p, long price, long shares) {
		if (p == null || p.status != null || p.o.left == 0 || account(s, p.o.account) == null) return;
		long left = shares - matched(p.o);
		String why = left <= 0 ? "nothing left open" : refusal(account(s, p.o.account), p.o.side, p.o.code, price, left, p.o);
		if (why == null) market.amend(p.o, price, shares);
		else s.send("S", "0", "R", "Amend refused: " + why);
	}

	/** Withdraws (W) or rejects (R) what is open of an order. */
	private void end(Session s, Placed p, String status) {
		if (p == null || p.status != null || p.o.left == 0 || account(s, p.o.account) == null) return;
		p.status = status;
		p.message = "W".equals(status) ? "Withdrawn" : "Rejected";
		market.withdraw(p.o);
	}

	/** Why a broker refuses the order (null if it doesn't); 'was' is the open order an amend replaces. */
	private String refusal(Data.Account a, char side, String code, long price, long shares, Market.Order was) {
		Data.Stock st = server.data.stocks.get(code);
		if (st == null) return "unknown stock " + code;
		if (shares <= 0 || shares % 100 != 0) return "the quantity must be whole lots of 100 shares";
		long tick = price < 500 ? 1 : price < 5000 ? 5 : 25, band = st.prev * (st.prev <= 200 ? 35 : st.prev <= 5000 ? 25 : 20) / 100;
		if (price <= 0 || price % tick != 0) return "the price must be a multiple of " + tick;
		if (price < st.prev - band || price > st.prev + band)
			return "the price must be within " + (st.prev - band) + " - " + (st.prev + band);
		Map<String, Stock> pos = position(a);
		if (side == 'B') {
			long need = price * shares - (was == null ? 0 : was.price * was.left);
			if (need > remaining(a, pos)) return "not enough buying power for " + need;
		} else {
			Stock x = pos.get(code);
			long free = (x == null ? 0 : x.held - x.sellOpen) + (was == null ? 0 : was.left);
			if (shares > free) return "only " + free + " shares free to sell";
		}
		return null;
	}

	private void query(Session s, String kind, String ref, Data.Account a) {
		if (a == null) return;
		subs.computeIfAbsent(s, k -> ConcurrentHashMap.newKeySet()).add(kind + a.no);
		if ("O".equals(kind)) {
			for (Placed p : placed.values())
				if (a.no.equals(p.o.account)) s.send(row(ref, p));
		} else if ("D".equals(kind)) {
			for (Market.Trade t : market.trades())
				for (Market.Order o : new Market.Order[] {t.buy, t.sell})
					if (a.no.equals(o.account)) s.send(row(ref, t, o));
		} else
			for (Object[] r : portfolio(a)) s.send(r);
	}

	@Override
	public void traded(Market.Trade t) {
		for (Market.Order o : new Market.Order[] {t.buy, t.sell})
			if (o.account != null) {
				push("D" + o.account, row("0", t, o));
				booked(o);
			}
	}

	@Override
	public void quoted(Data.Quote q) {
	}

	@Override
	public void booked(Market.Order o) {
		Placed p = o.account == null ? null : placed.get(o.no);
		if (p == null) return;
		push("O" + o.account, row("0", p));
		for (Object[] r : portfolio(server.data.accounts.get(o.account))) push("P" + o.account, r);
	}

	private void push(String key, Object... row) {
		subs.keySet().retainAll(server.sessions);
		for (Map.Entry<Session, Set<String>> e : subs.entrySet())
			if (e.getValue().contains(key)) e.getKey().send(row);
	}

	private long matched(Market.Order o) {
		long n = 0;
		for (Market.Trade t : market.trades())
			if (t.buy == o || t.sell == o) n += t.shares;
		return n;
	}

	/** A T|Q|O order row. */
	private Object[] row(String ref, Placed p) {
		Market.Order o = p.o;
		long done = matched(o);
		String status = p.status != null ? p.status : o.left == 0 ? "M" : done > 0 ? "P" : "O";
		return new Object[] {"T", "Q", "O", ref, o.account, o.time, o.no, o.no, o.time, o.side, o.code, o.board, status,
				o.price, o.shares, done, o.left, "R".equals(p.status) && done == 0 ? "" : o.no, p.message, p.user};
	}

	/** A T|Q|D row of a trade, for the side of order o. */
	private Object[] row(String ref, Market.Trade t, Market.Order o) {
		Market.Order other = o == t.buy ? t.sell : t.buy;
		return new Object[] {"T", "Q", "D", ref, o.account, o.no, o.no, t.no, t.time, o.side, t.code, t.board, t.price,
				t.shares, o.no, other.no, other.broker, "", t.no, placed.get(o.no).user};
	}

	/** The account's stocks now, from its day-start holdings, the day's trades and its open orders. */
	private Map<String, Stock> position(Data.Account a) {
		Map<String, Stock> m = new TreeMap<>();
		a.holdings.forEach((code, h) -> {
			Stock x = m.computeIfAbsent(code, k -> new Stock());
			x.start = x.held = h[0];
			x.cost = h[0] * h[1];
		});
		for (Market.Trade t : market.trades()) {
			long v = t.price * t.shares;
			if (a.no.equals(t.buy.account)) {
				Stock x = m.computeIfAbsent(t.code, k -> new Stock());
				x.cost += v;
				x.held += t.shares;
				x.bought += t.shares;
				x.boughtVal += v;
			}
			if (a.no.equals(t.sell.account)) {
				Stock x = m.computeIfAbsent(t.code, k -> new Stock());
				x.cost -= x.cost * t.shares / x.held;
				x.held -= t.shares;
				x.sold += t.shares;
				x.soldVal += v;
			}
		}
		for (Placed p : placed.values())
			if (a.no.equals(p.o.account) && p.status == null && p.o.left > 0) {
				Stock x = m.computeIfAbsent(p.o.code, k -> new Stock());
				if (p.o.side == 'B') {
					x.buyOpen += p.o.left;
					x.buyOpenVal += p.o.left * p.o.price;
				} else {
					x.sellOpen += p.o.left;
					x.sellOpenVal += p.o.left * p.o.price;
				}
			}
		return m;
	}

	/** Cash now: the day's start and what settles on T0..T2, plus sales less buys. */
	private static long cash(Data.Account a, Map<String, Stock> pos) {
		long c = a.cash + a.unsettled[0] + a.unsettled[1] + a.unsettled[2];
		for (Stock x : pos.values()) c += x.soldVal - x.boughtVal;
		return c;
	}

	/** What the account may still buy for: cash and trading limit, less the open buys. */
	private static long remaining(Data.Account a, Map<String, Stock> pos) {
		long r = cash(a, pos) + a.limit;
		for (Stock x : pos.values()) r -= x.buyOpenVal;
		return r;
	}

	/** The n-th trading day (Monday to Friday) from today, yyyy-MM-dd. */
	private static String day(int n) {
		LocalDate d = LocalDate.now();
		while (n > 0) {
			d = d.plusDays(1);
			if (d.getDayOfWeek().getValue() < 6) n--;
		}
		return d.toString();
	}

	/** A d row per stock, then the e cash row. */
	private List<Object[]> portfolio(Data.Account a) {
		Map<String, Stock> pos = position(a);
		List<Object[]> rows = new ArrayList<>();
		long bv = 0, sv = 0, bo = 0, so = 0, worth = 0;
		for (Map.Entry<String, Stock> e : pos.entrySet()) {
			Stock x = e.getValue();
			Data.Stock st = server.data.stocks.get(e.getKey());
			long last = st.last > 0 ? st.last : st.prev, avg = x.held == 0 ? 0 : x.cost / x.held, gl = (last - avg) * x.held;
			List<Object> r = new ArrayList<>(List.of("d", a.no, e.getKey(), avg, x.start, x.held - x.start, x.bought + x.buyOpen,
					x.bought, x.sold + x.sellOpen, x.sold, "", last, x.held, x.held * last, gl,
					avg == 0 ? 0 : (last - avg) * 100 / avg, 0));
			while (r.size() < 28) r.add("");
			r.add(x.held - x.sellOpen);
			rows.add(r.toArray());
			bv += x.boughtVal;
			sv += x.soldVal;
			bo += x.buyOpenVal;
			so += x.sellOpenVal;
			worth += x.held * last;
		}
		long cash = cash(a, pos), rem = remaining(a, pos);
		long[] u = a.unsettled;
		rows.add(new Object[] {"e", a.no, a.cash, u[0] + u[1] + u[2], bv + bo, bv, sv + so, sv, rem, a.limit, 0, cash, cash + worth, a.limit,
				a.limit, rem, "", 0, worth, -cash, cash + worth, 0, a.name, day(0), u[0], day(1), u[1], day(2), u[2]});
		return rows;
	}
}
