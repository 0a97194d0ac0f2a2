/*
 * Part of the stand-in server: a stock's depth and day figures for the order book (C) and stock
 * summary (D) screens, computed from the market. C|code|board|1 gets a C|I snapshot (the day,
 * then B, the bid price levels best first, S and the offer levels; each level 0|price|orders|
 * shares|0), then C|B / C|S whenever what rests at a price changes and C|T on each trade.
 * D|code|board|1 gets D|I, then D|T on each trade. A 0 in the fourth field ends either.
 * Prices, volumes and values are plain integers (shares), as the screens parse them.
 */
package stub.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import stub.server.StubServer.Session;

class Depth implements StubServer.Handler, Market.Listener {

	private final StubServer server;
	private final Market market;
	/** Each session's subscriptions, "C" or "D" followed by code.board. */
	private final Map<Session, Set<String>> subs = new ConcurrentHashMap<>();

	Depth(StubServer server) {
		this.server = server;
		this.market = server.market;
		market.listen(this);
	}

	@Override
	public boolean handle(Session s, String[] f) {
		if (!("C".equals(f[0]) || "D".equals(f[0])) || f.length < 4) return false;
		Data.Stock st = server.data.stocks.get(f[1]);
		String key = f[0] + f[1] + "." + f[2];
		synchronized (market) {
			Set<String> mine = subs.computeIfAbsent(s, k -> ConcurrentHashMap.newKeySet());
			if (!"1".equals(f[3]) || st == null) mine.remove(key);
			else {
				mine.add(key);
				Market.Book b = market.book(f[1], f[2]);
				Market.Day d = market.day(f[1], f[2]);
				if ("C".equals(f[0])) {
					List<Object> r = new ArrayList<>(List.of("C", "I", f[1], f[2], st.prev, d.open, d.last, d.high, d.low,
							d.vol == 0 ? 0 : d.val / d.vol, d.freq, total(b.bids), total(b.offers), d.vol, d.val, "B"));
					for (long[] l : levels(b.bids)) r.addAll(List.of(0, l[0], l[2], l[1], 0));
					r.add("S");
					for (long[] l : levels(b.offers)) r.addAll(List.of(0, l[0], l[2], l[1], 0));
					s.send(r.toArray());
				} else {
					long[] best = best(b), bs = aggressors(f[1], f[2]);
					s.send("D", "I", f[1], f[2], st.prev, d.high, d.low, d.last, d.last == 0 ? 0 : d.last - st.prev, d.vol,
							d.val, d.freq, d.open, best[0], best[2], best[1], best[3], bs[0], bs[1]);
				}
			}
		}
		return true;
	}

	@Override
	public void traded(Market.Trade t) {
		long prev = server.data.stocks.get(t.code).prev;
		Market.Book b = market.book(t.code, t.board);
		Market.Day d = market.day(t.code, t.board);
		long[] best = best(b), bs = aggressors(t.code, t.board);
		for (Session s : subscribers("C", t.code, t.board))
			s.send("C", "T", t.code, t.board, t.price, t.shares, t.buy.left, t.sell.left, d.vol, d.val, prev, best[0],
					best[1], best[2], best[3], total(b.bids), total(b.offers));
		for (Session s : subscribers("D", t.code, t.board))
			s.send("D", "T", t.code, t.board, prev, t.price, t.shares, best[0], best[1], best[2], best[3], d.vol, d.val,
					d.open, d.high, d.low, d.freq, bs[0], bs[1]);
	}

	@Override
	public void quoted(Data.Quote q) {
	}

	@Override
	public void booked(Market.Order o) {
		Market.Book b = market.book(o.code, o.board);
		List<Market.Order> side = o.side == 'B' ? b.bids : b.offers;
		long left = 0, orders = 0;
		for (Market.Order x : side)
			if (x.price == o.price) {
				left += x.left;
				orders++;
			}
		long[] best = best(b);
		for (Session s : subscribers("C", o.code, o.board))
			s.send("C", o.side, o.code, o.board, o.price, o.no, left, orders, total(side), best[0], best[1],
					best[2], best[3]);
	}

	private List<Session> subscribers(String kind, String code, String board) {
		subs.keySet().retainAll(server.sessions);
		List<Session> l = new ArrayList<>();
		for (Map.Entry<Session, Set<String>> e : subs.entrySet())
			if (e.getValue().contains(kind + code + "." + board)) l.add(e.getKey());
		return l;
	}

	/** A side's price levels, best first: {price, shares, orders}. */
	private static List<long[]> levels(List<Market.Order> side) {
		List<long[]> l = new ArrayList<>();
		for (Market.Order o : side) {
			if (l.isEmpty() || l.get(l.size() - 1)[0] != o.price) l.add(new long[] {o.price, 0, 0});
			l.get(l.size() - 1)[1] += o.left;
			l.get(l.size() - 1)[2]++;
		}
		return l;
	}

	/** {best bid, best offer, shares at the best bid, at the best offer}; 0 for an empty side. */
	private static long[] best(Market.Book b) {
		List<long[]> bids = levels(b.bids), offers = levels(b.offers);
		return new long[] {bids.isEmpty() ? 0 : bids.get(0)[0], offers.isEmpty() ? 0 : offers.get(0)[0],
				bids.isEmpty() ? 0 : bids.get(0)[1], offers.isEmpty() ? 0 : offers.get(0)[1]};
	}

	private static long total(List<Market.Order> side) {
		long n = 0;
		for (Market.Order o : side) n += o.left;
		return n;
	}

	/** Shares the day's trades bought and sold on the initiative of the later order: {buyers', sellers'}. */
	private long[] aggressors(String code, String board) {
		long[] bs = new long[2];
		for (Market.Trade t : market.trades())
			if (t.code.equals(code) && t.board.equals(board)) bs[t.buy.no > t.sell.no ? 0 : 1] += t.shares;
		return bs;
	}
}
