// Replacement server (a stand-in): the IM socket server the app's PushService talks to.
// Wire form (as PushService reads and writes it): UTF-8 text, each packet led by the delimiter U+307C U+2228,
// code(4) + fields; F20(x) = x right-aligned in 20 columns. The server writes every packet with the leading
// delimiter, one packet per write, so that packets read together still split apart on the client.
//   0000 F20(userId) token   login; the token must be the user's login token (else 1001 and close)
//   0999                     heartbeat -> 1999
//   0900                     logout (the user is offline; the client closes the socket)
//   other 0xxx               relayed with the first digit 0 -> 1 to its targets (see targets()):
//                            a ',' + id list after the fixed fields names them; else the peer in [24,44);
//                            group calls (04xx) and company-wide calls (05xx) also go to the call's known members.
package stubserver;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ImServer {

	public static final String DELIMITER = "\u307c\u2228";

	/** One connected client. */
	final class Conn {
		final Socket socket;
		final Writer writer;
		String userId;

		Conn(Socket socket) throws Exception {
			this.socket = socket;
			this.writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		}

		synchronized void write(String packet) {
			try {
				writer.write(DELIMITER + packet);
				writer.flush();
			} catch (Exception e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (Exception e) {
				// closed already
			}
			synchronized (online) {
				if (userId != null && online.get(userId) == this) {
					online.remove(userId);
				}
			}
		}
	}

	private final StubServer server;
	private final ServerSocket serverSocket;
	private final Map<String, Conn> online = new LinkedHashMap<String, Conn>();
	/** group / company-wide call id -> members (inviter and invitees, minus those who left) */
	private final Map<String, Set<String>> calls = new LinkedHashMap<String, Set<String>>();
	/** every packet the server took in but heartbeats, "userId:packet", for a look at the traffic */
	public final List<String> received = new ArrayList<String>();

	ImServer(StubServer server, InetAddress address, int port) throws Exception {
		this.server = server;
		this.serverSocket = new ServerSocket(port, 50, address);
	}

	public int port() {
		return serverSocket.getLocalPort();
	}

	void start() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!serverSocket.isClosed()) {
					try {
						final Conn c = new Conn(serverSocket.accept());
						Thread rt = new Thread(new Runnable() {
							@Override
							public void run() {
								readLoop(c);
							}
						}, "stubserver-im-conn");
						rt.setDaemon(true);
						rt.start();
					} catch (Exception e) {
						// accept failed; keep serving
					}
				}
			}
		}, "stubserver-im");
		t.setDaemon(true);
		t.start();
	}

	// ---- for route files and tests ----

	/** Sends one packet to a user when connected; false when not online. */
	public boolean send(String userId, String packet) {
		Conn c;
		synchronized (online) {
			c = online.get(userId);
		}
		if (c == null) {
			return false;
		}
		c.write(packet);
		return true;
	}

	public boolean isOnline(String userId) {
		synchronized (online) {
			return online.containsKey(userId);
		}
	}

	public List<String> onlineUsers() {
		synchronized (online) {
			return new ArrayList<String>(online.keySet());
		}
	}

	/** Sends 1001 (logged in elsewhere) to a user and drops the connection. */
	public void kick(String userId) {
		Conn c;
		synchronized (online) {
			c = online.remove(userId);
		}
		if (c != null) {
			c.write("1001");
			c.close();
		}
	}

	/** F20: right-aligned in 20 columns, a char above U+00FF counting 2; longer text is cut. */
	public static String f20(String s) {
		return pad(s == null ? "" : s, 20);
	}

	public static String pad(String s, int width) {
		StringBuilder out = new StringBuilder();
		int w = 0;
		for (int i = 0; i < s.length(); i++) {
			int cw = s.charAt(i) > 0xff ? 2 : 1;
			if (w + cw > width) {
				break;
			}
			out.append(s.charAt(i));
			w += cw;
		}
		while (w < width) {
			out.insert(0, ' ');
			w++;
		}
		return out.toString();
	}

	// ---- reading ----

	/** Packets are cut at each delimiter; the text after the last one is taken once 30 ms pass without more. */
	private void readLoop(Conn c) {
		try {
			c.socket.setSoTimeout(30);
			Reader in = new InputStreamReader(c.socket.getInputStream(), StandardCharsets.UTF_8);
			char[] buf = new char[20480];
			StringBuilder pending = new StringBuilder();
			while (!c.socket.isClosed()) {
				int n;
				try {
					n = in.read(buf);
				} catch (SocketTimeoutException e) {
					handleAll(c, pending.toString());
					pending.setLength(0);
					continue;
				}
				if (n < 0) {
					break;
				}
				pending.append(buf, 0, n);
				int last = pending.lastIndexOf(DELIMITER);
				if (last > 0) {
					handleAll(c, pending.substring(0, last));
					pending.delete(0, last);
				}
			}
			handleAll(c, pending.toString());
		} catch (Exception e) {
			// connection dropped
		} finally {
			c.close();
		}
	}

	private void handleAll(Conn c, String text) {
		for (String p : text.split(DELIMITER)) {
			if (!p.isEmpty() && !c.socket.isClosed()) {
				handle(c, p);
			}
		}
	}

	private static String field(String p, int start, int len) {
		if (p.length() <= start) {
			return "";
		}
		return p.substring(start, Math.min(p.length(), start + len)).trim();
	}

	private void handle(Conn c, String p) {
		String code = p.length() >= 4 ? p.substring(0, 4) : p;
		if (!"0999".equals(code)) {
			synchronized (received) {
				received.add((c.userId == null ? "" : c.userId) + ":" + p);
			}
		}
		if ("0000".equals(code)) {
			login(c, field(p, 4, 20), p.length() > 24 ? p.substring(24).trim() : "");
			return;
		}
		if ("0999".equals(code)) {
			c.write("1999");
			return;
		}
		if (c.userId == null) {
			return; // not logged in: nothing else is taken
		}
		if ("0900".equals(code)) {
			synchronized (online) { // offline now; the client closes the socket itself
				if (online.get(c.userId) == c) {
					online.remove(c.userId);
				}
				c.userId = null;
			}
			return;
		}
		if (code.length() == 4 && code.charAt(0) == '0') {
			String out = "1" + p.substring(1);
			for (String to : targets(c.userId, code, p)) {
				send(to, out);
			}
		}
	}

	private void login(Conn c, String userId, String token) {
		boolean ok;
		synchronized (server.store) {
			Store.User u = server.store.user(userId);
			ok = u != null && !token.isEmpty() && token.equals(u.token);
		}
		if (!ok) {
			c.write("1001");
			c.close();
			return;
		}
		Conn old;
		synchronized (online) {
			old = online.put(userId, c);
			c.userId = userId;
		}
		if (old != null && old != c) {
			try {
				old.socket.close();
			} catch (Exception e) {
				// gone
			}
		}
	}

	// ---- routing ----

	/** Whom a client packet goes to. */
	List<String> targets(String me, String code, String p) {
		Set<String> to = new LinkedHashSet<String>();
		char kind = code.charAt(1);
		if (kind == '4' || kind == '5') {
			// group call: F20(from) F20(gid) callId(32) tail; company-wide: F20(from) meetingId(32) tail
			int idAt = kind == '4' ? 44 : 24;
			String callId = field(p, idAt, 32);
			List<String> listed = ids(p.length() > idAt + 32 ? p.substring(idAt + 32) : "");
			Set<String> members;
			synchronized (calls) {
				members = calls.get(callId);
				if (members == null) {
					members = new LinkedHashSet<String>();
					calls.put(callId, members);
				}
				members.add(me);
				members.addAll(listed);
				if (members.size() == 1 && kind == '4') {
					synchronized (server.store) {
						Store.Group g = server.store.group(field(p, 24, 20));
						if (g != null) {
							for (Integer m : g.members) {
								members.add(String.valueOf(m));
							}
						}
					}
				}
				char last = code.charAt(3);
				if (last == '4') {
					to.addAll(listed); // a later invite rings the invitees only
				} else {
					to.addAll(members);
				}
				if (last == '2' || last == '3') {
					members.remove(me);
				}
			}
		} else if (commaIds(code)) {
			int comma = p.indexOf(',', 44);
			List<String> listed = ids(comma < 0 ? "" : p.substring(comma));
			if (listed.isEmpty() && (code.startsWith("020") || code.startsWith("021"))) {
				synchronized (server.store) {
					Store.Group g = server.store.group(field(p, 24, 20));
					if (g != null) {
						for (Integer m : g.members) {
							listed.add(String.valueOf(m));
						}
					}
				}
			}
			to.addAll(listed);
			if (code.equals("0200") || code.equals("0201") || code.equals("0202") || code.equals("0203")) {
				to.remove(me);
			}
		} else {
			to.add(field(p, 24, 20));
		}
		to.remove("");
		if (!code.startsWith("021")) {
			to.remove(me);
		}
		return new ArrayList<String>(to);
	}

	/** packets that carry "," + ids after the fixed fields */
	private static boolean commaIds(String code) {
		return code.equals("0200") || code.equals("0201") || code.equals("0202") || code.equals("0203")
				|| code.startsWith("021");
	}

	private static List<String> ids(String tail) {
		List<String> out = new ArrayList<String>();
		for (String s : tail.split(",")) {
			s = s.trim();
			if (s.matches("\\d+")) {
				out.add(s);
			}
		}
		return out;
	}
}
