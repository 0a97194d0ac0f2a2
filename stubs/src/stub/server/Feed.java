/*
 * Part of the stand-in server: plays feed.txt into the market at its own pace, one line every
 * stub.feed.ms milliseconds (400 by default), from the top again at its end, while the server
 * runs. O lines are orders of other brokers; X lines move an outside quote (regional index or
 * rate). Everything the clients see is computed from the state these lines leave.
 */
package stub.server;

import java.io.IOException;

class Feed implements Runnable {

	private final StubServer server;

	Feed(StubServer server) {
		this.server = server;
	}

	@Override
	public void run() {
		long pace = Long.getLong("stub.feed.ms", 400);
		try {
			java.util.List<String[]> lines = server.data.read("feed.txt");
			while (server.running)
				for (String[] f : lines) {
					Thread.sleep(pace);
					if (!server.running) return;
					if ("O".equals(f[0]))
						server.market.place(f[1], null, f[2].charAt(0), f[3], f[4], Long.parseLong(f[5]), Long.parseLong(f[6]));
					else
						server.market.quote(f[1], Double.parseDouble(f[2]), Double.parseDouble(f[f.length > 3 ? 3 : 2]),
								Double.parseDouble(f[f.length > 4 ? 4 : 2]));
				}
		} catch (IOException | InterruptedException e) {
		}
	}
}
