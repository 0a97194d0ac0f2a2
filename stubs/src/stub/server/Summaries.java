/*
 * Part of the stand-in server: summaries of the trades. Answers the queries Y and Z (broker
 * summary: the brokers that bought, resp. sold, a stock), 0x93 and 0x94 (stock activity: the stocks
 * a broker bought, resp. sold), both over a date range, a board (% all) and an investor type (%, F
 * or D, of the broker on that side); X (done summary: today's lots per price, on the buy side where
 * the buyer took a resting offer, on the sell side where the seller took a resting bid); B (top
 * broker: each broker's buys and sells today) and D (top stock: each stock's regular day). Today's
 * trades come from the market, earlier days' from history.txt. Rows go by value, largest first (done
 * summary by price, highest first); each query ends with G|id|cmd|0|0||.
 */
package stub.server;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import stub.server.StubServer.Session;

class Summaries implements StubServer.Handler {

	private final StubServer server;
	private final Market market;
	/** Earlier days' trades by date (yyyyMMdd). */
	private final Map<String, List<Market.Trade>> history = new TreeMap<>();

	Summaries(StubServer server) throws IOException {
		this.server = server;
		this.market = server.market;
		for (String[] f : server.data.read("history.txt")) {
			Market.Trade t = new Market.Trade();
			t.code = f[1];
			t.board = f[2];
			t.price = Long.parseLong(f[3]);
			t.shares = Long.parseLong(f[4]);
			t.buy = new Market.Order();
			t.buy.broker = f[5];
			t.sell = new Market.Order();
			t.sell.broker = f[6];
			history.computeIfAbsent(f[0].replace("/", ""), k -> new ArrayList<>()).add(t);
		}
	}

	@Override
	public boolean handle(Session s, String[] f) {
		if (!"G".equals(f[0]) || f.length < 4) return false;
		String id = f[1], cmd = f[2];
		synchronized (market) {
			Map<String, Market.Totals> rows = new TreeMap<>();
			switch (cmd) {
				case "Y":
				case "Z":
				case "\u0093":
				case "\u0094": {
					if (f.length < 8) return false;
					boolean buy = "Y".equals(cmd) || "\u0093".equals(cmd), byStock = "Y".equals(cmd) || "Z".equals(cmd);
					for (Market.Trade t : trades(f[4].replace("/", ""), f[5].replace("/", ""))) {
						String broker = (buy ? t.buy : t.sell).broker;
						if ((byStock ? t.code : broker).equals(f[3]) && ("%".equals(f[6]) || f[6].equals(t.board))
								&& ("%".equals(f[7]) || f[7].equals(server.data.brokers.get(broker).foreign ? "F" : "D")))
							rows.computeIfAbsent(byStock ? broker : t.code, k -> new Market.Totals()).add(t);
					}
					int i = 0;
					for (Map.Entry<String, Market.Totals> e : byValue(rows)) {
						Market.Totals x = e.getValue();
						if (byStock) s.send("G", id, cmd, rows.size(), i++, e.getKey(), x.vol, x.val, x.freq);
						else s.send("G", id, cmd, rows.size(), i++, e.getKey(), x.vol, x.val);
					}
					break;
				}
				case "X": {
					// per price: buy side, sell side
					Map<Long, Market.Totals[]> prices = new TreeMap<>(Comparator.reverseOrder());
					for (Market.Trade t : market.trades())
						if (t.code.equals(f[3]) && "RG".equals(t.board))
							prices.computeIfAbsent(t.price, k -> new Market.Totals[] {new Market.Totals(), new Market.Totals()})[
									t.buy.no > t.sell.no ? 0 : 1].add(t);
					int i = 0;
					for (Map.Entry<Long, Market.Totals[]> e : prices.entrySet()) {
						Market.Totals b = e.getValue()[0], sl = e.getValue()[1];
						s.send("G", id, cmd, prices.size(), i++, e.getKey(), b.vol / 100, sl.vol / 100, b.freq, sl.freq);
					}
					break;
				}
				case "B": {
					for (Data.Broker b : server.data.brokers.values()) {
						Market.BrokerDay d = market.broker(b.code);
						if (d.buy.freq + d.sell.freq > 0) rows.put(b.code, sum(d.buy, d.sell));
					}
					int i = 0;
					for (Map.Entry<String, Market.Totals> e : byValue(rows)) {
						Market.BrokerDay d = market.broker(e.getKey());
						Market.Totals t = e.getValue();
						s.send("G", id, cmd, rows.size(), i++, e.getKey(), server.data.brokers.get(e.getKey()).name, d.buy.vol,
								d.sell.vol, t.vol, d.buy.val, d.sell.val, t.val, d.buy.freq, d.sell.freq, t.freq);
					}
					break;
				}
				case "D": {
					for (Data.Stock st : server.data.stocks.values())
						if (market.day(st.code, "RG").freq > 0) rows.put(st.code, market.day(st.code, "RG"));
					int i = 0;
					for (Map.Entry<String, Market.Totals> e : byValue(rows)) {
						Data.Stock st = server.data.stocks.get(e.getKey());
						Market.Day d = (Market.Day) e.getValue();
						s.send("G", id, cmd, rows.size(), i++, st.code, st.name, "RG", d.last, d.last - st.prev,
								String.format(Locale.ROOT, "%.2f", (d.last - st.prev) * 100.0 / st.prev), d.vol, d.val, d.freq);
					}
					break;
				}
				default:
					return false;
			}
			s.send("G", id, cmd, 0, 0, "");
			return true;
		}
	}

	/** The trades from one date to another (yyyyMMdd): earlier days' and, if the range holds it, today's. */
	private List<Market.Trade> trades(String from, String to) {
		List<Market.Trade> l = new ArrayList<>();
		for (Map.Entry<String, List<Market.Trade>> e : history.entrySet())
			if (e.getKey().compareTo(from) >= 0 && e.getKey().compareTo(to) <= 0) l.addAll(e.getValue());
		String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
		if (today.compareTo(from) >= 0 && today.compareTo(to) <= 0) l.addAll(market.trades());
		return l;
	}

	private static List<Map.Entry<String, Market.Totals>> byValue(Map<String, Market.Totals> rows) {
		List<Map.Entry<String, Market.Totals>> l = new ArrayList<>(rows.entrySet());
		l.sort((a, b) -> Long.compare(b.getValue().val, a.getValue().val));
		return l;
	}

	private static Market.Totals sum(Market.Totals a, Market.Totals b) {
		Market.Totals t = new Market.Totals();
		t.val = a.val + b.val;
		t.vol = a.vol + b.vol;
		t.freq = a.freq + b.freq;
		return t;
	}
}
