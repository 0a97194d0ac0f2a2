/*
 * Part of the stand-in server: the market data the home and live trade screens show, all computed
 * from the market's state. Answers the live trade subscription B|0|RG (B records of RG trades),
 * index subscriptions E|<code> (commands 10 and 14: E records now and after each trade that moves
 * the index), and the queries y (regional indices), z (rates), S (an index's points of the day),
 * h (domestic and foreign buys and sells, D row first) and g (board summary). Outside quotes the
 * feed moves go to every logged-in session as R|A / R|B. Each query ends with G|id|cmd|0|0||,
 * shorter than every row, as both the query manager and the screens take it.
 */
package stub.server;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import stub.server.StubServer.Session;

class MarketData implements StubServer.Handler, Market.Listener {

	private final StubServer server;
	private final Market market;
	private final Set<Session> tape = ConcurrentHashMap.newKeySet();
	private final Map<Session, Set<String>> indexSubs = new ConcurrentHashMap<>();

	MarketData(StubServer server) {
		this.server = server;
		this.market = server.market;
		market.listen(this);
	}

	@Override
	public boolean handle(Session s, String[] f) {
		if ("B".equals(f[0]) && f.length > 3 && "0".equals(f[1])) {
			if ("1".equals(f[3])) tape.add(s);
			else tape.remove(s);
			return true;
		}
		synchronized (market) {
			if ("E".equals(f[0]) && f.length > 1) {
				Market.Index x = market.index(f[1]);
				if (x == null) return false;
				indexSubs.computeIfAbsent(s, k -> ConcurrentHashMap.newKeySet()).add(x.code);
				index(s, x);
				return true;
			}
			if (!"G".equals(f[0]) || f.length < 4) return false;
			String id = f[1], cmd = f[2];
			int i = 0;
			switch (cmd) {
				case "y":
					for (Data.Quote q : server.data.regional.values())
						s.send("G", id, cmd, server.data.regional.size(), i++, q.code, q.name, n(q.last, 2),
								n(q.last - q.prev, 2), n(pct(q.last, q.prev), 2));
					break;
				case "z":
					for (Data.Quote q : server.data.rates.values())
						s.send("G", id, cmd, server.data.rates.size(), i++, q.code, n(q.last, 4), n(q.last - q.prev, 4),
								n(q.bid, 4), n(q.offer, 4), n(q.high, 4), n(q.low, 4));
					break;
				case "S": {
					Market.Index x = market.index(f[3]);
					if (x != null)
						for (Object[] p : x.points) s.send("G", id, cmd, x.points.size(), i++, p[0], n((Double) p[1], 2));
					break;
				}
				case "h": {
					// domestic buys, domestic sells, foreign buys, foreign sells
					Market.Totals[] t = {new Market.Totals(), new Market.Totals(), new Market.Totals(), new Market.Totals()};
					for (Market.Trade tr : market.trades()) {
						t[foreign(tr.buy) ? 2 : 0].add(tr);
						t[foreign(tr.sell) ? 3 : 1].add(tr);
					}
					for (int k = 0; k < 2; k++) {
						Market.Totals b = t[2 * k], sl = t[2 * k + 1];
						s.send("G", id, cmd, 2, k, k == 0 ? "D" : "F", b.val, sl.val, b.vol, sl.vol, b.freq, sl.freq);
					}
					break;
				}
				case "g": {
					String[] boards = {"RG", "TS", "NG", "TN"};
					Map<String, Market.Totals> t = new HashMap<>();
					for (String b : boards) t.put(b, new Market.Totals());
					for (Market.Trade tr : market.trades())
						if (t.containsKey(tr.board)) t.get(tr.board).add(tr);
					for (String b : boards) s.send("G", id, cmd, boards.length, i++, b, t.get(b).val, t.get(b).vol, t.get(b).freq);
					break;
				}
				default:
					return false;
			}
			s.send("G", id, cmd, 0, 0, "");
			return true;
		}
	}

	@Override
	public void traded(Market.Trade t) {
		if (!"RG".equals(t.board)) return;
		tape.retainAll(server.sessions);
		indexSubs.keySet().retainAll(server.sessions);
		Data.Stock st = server.data.stocks.get(t.code);
		for (Session s : tape)
			s.send("B", t.time, "0", t.code, t.board, t.no, t.price, t.shares, t.buy.broker, foreign(t.buy) ? "F" : "D",
					t.sell.broker, foreign(t.sell) ? "F" : "D", st.prev, t.buy.no, t.sell.no);
		for (Map.Entry<Session, Set<String>> e : indexSubs.entrySet())
			for (String code : e.getValue())
				if (market.index(code).covers(st)) index(e.getKey(), market.index(code));
	}

	@Override
	public void quoted(Data.Quote q) {
		boolean rate = server.data.rates.containsValue(q);
		for (Session s : server.sessions) {
			if (s.user == null) continue;
			if (rate)
				s.send("R", "B", "0", q.code, n(q.last, 4), n(q.last - q.prev, 4), n(q.bid, 4), n(q.offer, 4), n(q.high, 4),
						n(q.low, 4), "");
			else s.send("R", "A", "0", q.code, q.name, n(q.last, 2), n(q.last - q.prev, 2), n(pct(q.last, q.prev), 2), "");
		}
	}

	/** E|code|prev|last|chg|%chg|open|high|low|time (an index opens at its previous value). */
	private void index(Session s, Market.Index x) {
		s.send("E", x.code, n(x.prev, 2), n(x.last, 2), n(x.last - x.prev, 2), n(pct(x.last, x.prev), 2), n(x.prev, 2),
				n(x.high, 2), n(x.low, 2), x.time.isEmpty() ? market.now() : x.time);
	}

	private boolean foreign(Market.Order o) {
		return server.data.brokers.get(o.broker).foreign;
	}

	private static double pct(double last, double prev) {
		return (last - prev) * 100 / prev;
	}

	private static String n(double v, int places) {
		return String.format(Locale.ROOT, "%." + places + "f", v);
	}
}
