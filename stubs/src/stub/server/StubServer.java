/*
 * Stand-in for the broker's server, which can't be had here. A plain port answers each connect
 * with NEXT|<host>|<tls port>; the TLS port speaks the client's protocol (CRLF framed records,
 * Latin-1, fields split on '|'). Users, accounts, stocks, brokers and outside quotes come from the
 * data files in stubs/data; the market (Market) trades the orders that the feed (Feed) plays into
 * it. Each part of the protocol is a Handler; the server hands every record to each of them in
 * turn. Run it alone with: java stub.server.StubServer <plain port> <tls port> [data dir] (the
 * keystore comes from the stub.keystore property).
 */
package stub.server;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class StubServer {

	/** One part of the protocol: answers the records it knows and says so. */
	public interface Handler {
		boolean handle(Session s, String[] f) throws IOException;
	}

	public final Data data;
	public final Market market;
	public final Cash cash;
	public final List<Session> sessions = new CopyOnWriteArrayList<>();
	private final List<Handler> handlers = new CopyOnWriteArrayList<>();
	private ServerSocket plain;
	private SSLServerSocket tls;
	volatile boolean running;

	public StubServer(File dir) throws IOException {
		data = new Data(dir);
		market = new Market(data);
		handlers.add(new Login(this));
		handlers.add(new News(this));
		handlers.add(new Messages(this));
		handlers.add(new MarketData(this));
		handlers.add(new Summaries(this));
		handlers.add(new Depth(this));
		handlers.add(new Analysis(this));
		handlers.add(new Trading(this));
		handlers.add(cash = new Cash(this));
	}

	public void add(Handler h) {
		handlers.add(h);
	}

	public int plainPort() {
		return plain.getLocalPort();
	}

	public int tlsPort() {
		return tls.getLocalPort();
	}

	/** Listens on 127.0.0.1; a port of 0 takes a free one. */
	public StubServer start(int plainPort, int tlsPort) throws Exception {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		String store = System.getProperty("stub.keystore");
		char[] pass = System.getProperty("stub.keystore.password", "stubpass").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		tls = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(tlsPort, 50, lo);
		plain = new ServerSocket(plainPort, 50, lo);
		running = true;
		daemon("stub-feed", new Feed(this));
		daemon("stub-plain", () -> {
			while (running) {
				try (Socket s = plain.accept()) {
					s.getOutputStream().write(("NEXT|127.0.0.1|" + tlsPort() + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
				} catch (IOException e) {
				}
			}
		});
		daemon("stub-tls", () -> {
			while (running) {
				try {
					Socket s = tls.accept();
					Session session = new Session(this, s);
					sessions.add(session);
					daemon("stub-session", () -> serve(session));
				} catch (IOException e) {
				}
			}
		});
		return this;
	}

	public void stop() {
		running = false;
		try {
			plain.close();
			tls.close();
		} catch (IOException e) {
		}
		for (Session s : sessions) s.close();
	}

	static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	/** Reads CRLF framed records and hands each to the handlers. */
	private void serve(Session s) {
		try (InputStream in = new BufferedInputStream(s.socket.getInputStream())) {
			StringBuilder line = new StringBuilder();
			int c;
			while ((c = in.read()) != -1) {
				if (c == '\n') {
					int n = line.length();
					if (n > 0 && line.charAt(n - 1) == '\r') line.setLength(n - 1);
					if (line.length() > 0) dispatch(s, line.toString().split("\\|", -1));
					line.setLength(0);
				} else line.append((char) c);
			}
		} catch (IOException e) {
		} finally {
			sessions.remove(s);
			s.close();
		}
	}

	private void dispatch(Session s, String[] f) throws IOException {
		for (Handler h : handlers)
			if (h.handle(s, f)) return;
	}

	/** A session of one connected client. */
	public static class Session {
		public final StubServer server;
		final Socket socket;
		private final OutputStream out;
		public volatile Data.User user;
		public volatile String sessionId = "";
		public volatile boolean pin;

		Session(StubServer server, Socket socket) throws IOException {
			this.server = server;
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		/** Writes one record; every field is followed by '|', the record by CRLF. */
		public synchronized void send(Object... fields) {
			StringBuilder b = new StringBuilder();
			for (Object f : fields) b.append(f).append('|');
			b.append("\r\n");
			try {
				out.write(b.toString().getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	public static void main(String[] args) throws Exception {
		File dir = new File(args.length > 2 ? args[2] : "stubs/data");
		StubServer s = new StubServer(dir).start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
		System.out.println("stand-in server: plain " + s.plainPort() + ", tls " + s.tlsPort());
		Thread.currentThread().join();
	}
}
