// Replacement server (a stand-in): answers the app's HTTP backend and IM socket server, which can't be had.
// Not the app's code; it lives only on the test class path and in the README's start command.
//
// API for route files (one class an area: stubserver.<Area>Api with `public static void register(StubServer s)`,
// listed by name in AREAS below; a listed class that doesn't exist yet is skipped):
//
//   StubServer s = StubServer.start();   // one instance per class loader; HTTP + IM socket on 127.0.0.1, ephemeral
//                                        // ports; sets System property zcgbim.server = s.baseUrl()
//   s.route("Home/DoLogin", h);          // path matched case-insensitively, no leading '/', query ignored;
//                                        // a trailing '*' matches a prefix ("files/*"). Every fixed host of the
//                                        // app lands on this one port, so the path alone routes.
//   interface Handler { Object handle(Request r) throws Exception; }
//       returns String / JSONObject / JSONArray (written as UTF-8 text), byte[] (octet-stream), or
//       Reply(status, type, bytes); null -> empty 200. Handlers run one at a time (under the Store's lock).
//       A path nobody registered answers 404 and is logged to stderr; -Dzcgbim.server.log=true logs every call.
//   Request: r.method, r.path, r.param("name") (query, then form/multipart field; names case-insensitive;
//       "" when absent), r.intParam(name, def), r.has(name), r.query / r.form (maps), r.files (multipart file
//       parts: Part{name, fileName, contentType, data}), r.firstFile(), r.body (raw bytes), r.header(name).
//   s.store  - the state (Store): users, friends, requests, groups, messages; s.store.table("x") (+ nextId, find)
//              for other areas, seeded from the top-level arrays of stubs/server/seed*.json.
//   s.im     - the IM socket server (ImServer): s.im.send(userId, packet) (the leading delimiter is added),
//              s.im.isOnline(userId), s.im.onlineUsers(), s.im.kick(userId), s.im.received, ImServer.f20(x).
//   s.saveFile(fileName, bytes) -> absolute URL files/NNNNNN/<fileName> (served back by GET); s.savedFile(url); s.baseUrl().
//   Uploads: POST multipart to Home/UploadFile answers the file's URL as plain text (FileApi).
//   StubServer.json(Object...) builds a JSONObject from key/value pairs (null values become JSON null).
//
// Run standalone: java -cp <test classes>:<android-all.jar> stubserver.StubServer [httpPort [socketPort]]
// (seed files found from the working folder up, or -Dzcgbim.seed=<folder>).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class StubServer {

	/** Route classes, by simple name in package stubserver; each has static register(StubServer). */
	private static final String[] AREAS = {
			"AccountApi", "ChatApi", "FriendApi", "GroupApi", "PersonalApi", "NoticeApi", "FileApi",
			"DingApi", "WorkApi", "CallApi" };

	public interface Handler {
		Object handle(Request r) throws Exception;
	}

	/** A reply with its own status and content type. */
	public static final class Reply {
		public final int status;
		public final String type;
		public final byte[] data;

		public Reply(int status, String type, byte[] data) {
			this.status = status;
			this.type = type;
			this.data = data;
		}
	}

	/** One multipart part. fileName is null for a plain field. */
	public static final class Part {
		public final String name, fileName, contentType;
		public final byte[] data;

		Part(String name, String fileName, String contentType, byte[] data) {
			this.name = name;
			this.fileName = fileName;
			this.contentType = contentType;
			this.data = data;
		}
	}

	public static final class Request {
		public final String method;
		public final String path;
		public final Map<String, String> query = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		public final Map<String, String> form = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		public final Map<String, Part> files = new LinkedHashMap<String, Part>();
		public final byte[] body;
		private final Map<String, List<String>> headers;

		Request(String method, String path, Map<String, List<String>> headers, byte[] body) {
			this.method = method;
			this.path = path;
			this.headers = headers;
			this.body = body;
		}

		/** Query parameter, else form field; "" when absent. */
		public String param(String name) {
			String v = query.get(name);
			if (v == null) {
				v = form.get(name);
			}
			return v == null ? "" : v;
		}

		public boolean has(String name) {
			return query.containsKey(name) || form.containsKey(name);
		}

		public int intParam(String name, int def) {
			try {
				return Integer.parseInt(param(name).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		public String header(String name) {
			for (Map.Entry<String, List<String>> e : headers.entrySet()) {
				if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
					return e.getValue().get(0);
				}
			}
			return null;
		}

		/** The first file part, or null. */
		public Part firstFile() {
			return files.isEmpty() ? null : files.values().iterator().next();
		}
	}

	private static StubServer instance;

	public final Store store;
	public final ImServer im;
	private final HttpServer http;
	private final Map<String, Handler> routes = new LinkedHashMap<String, Handler>();
	private final Map<String, Handler> prefixRoutes = new LinkedHashMap<String, Handler>();
	private final Map<String, Part> savedFiles = new LinkedHashMap<String, Part>();
	private final boolean logAll = Boolean.getBoolean("zcgbim.server.log");

	private StubServer(int httpPort, int socketPort) throws Exception {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		http = HttpServer.create(new InetSocketAddress(lo, httpPort), 50);
		store = Store.load(this);
		im = new ImServer(this, lo, socketPort);
		ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "stubserver-http");
				t.setDaemon(true);
				return t;
			}
		});
		http.setExecutor(pool);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) {
				serve(ex);
			}
		});
		for (String area : AREAS) {
			Class<?> c;
			try {
				c = Class.forName("stubserver." + area);
			} catch (ClassNotFoundException e) {
				continue;
			}
			Method m = c.getMethod("register", StubServer.class);
			m.invoke(null, this);
		}
		http.start();
		im.start();
	}

	/** Starts the one server (or returns the running one) and points zcgbim.server at it. */
	public static synchronized StubServer start() {
		if (instance == null) {
			try {
				instance = new StubServer(0, 0);
			} catch (Exception e) {
				throw new IllegalStateException("stub server did not start", e);
			}
		}
		System.setProperty("zcgbim.server", instance.baseUrl());
		return instance;
	}

	public static void main(String[] args) throws Exception {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		int socketPort = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		synchronized (StubServer.class) {
			instance = new StubServer(httpPort, socketPort);
		}
		System.setProperty("zcgbim.server", instance.baseUrl());
		System.out.println("stub server: http " + instance.baseUrl() + " (zcgbim.server), IM socket 127.0.0.1:" + instance.socketPort());
		System.out.flush();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int socketPort() {
		return im.port();
	}

	/** "http://127.0.0.1:PORT/" */
	public String baseUrl() {
		return "http://127.0.0.1:" + httpPort() + "/";
	}

	/** Registers a handler; path without leading '/', case-insensitive; trailing '*' = prefix. */
	public synchronized void route(String path, Handler h) {
		String key = normalize(path);
		if (key.endsWith("*") ? prefixRoutes.containsKey(key.substring(0, key.length() - 1)) : routes.containsKey(key)) {
			System.err.println("stubserver: route " + path + " registered twice; the later one answers");
		}
		if (key.endsWith("*")) {
			prefixRoutes.put(key.substring(0, key.length() - 1), h);
		} else {
			routes.put(key, h);
		}
	}

	/** Keeps an uploaded file; returns the absolute URL that serves it back (files/NNNNNN/its own name). */
	public String saveFile(String fileName, byte[] data) {
		synchronized (savedFiles) {
			String name = String.format(Locale.ROOT, "%06d", savedFiles.size() + 1);
			savedFiles.put(name, new Part("file", fileName, null, data));
			// the app shows a file's name from its URL's last part: keep the name, less what would break a URL
			String own = fileName == null ? "" : fileName.replaceAll("[\\p{Z}\\p{Cc}/\\\\?#%,\"<>^`{|}\\[\\]]", "_");
			return baseUrl() + "files/" + name + (own.isEmpty() ? "" : "/" + own);
		}
	}

	/** The file saved under a files/ URL (by its number), or null. */
	public Part savedFile(String url) {
		synchronized (savedFiles) {
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("files/([^/]*)").matcher(url);
			return m.find() ? savedFiles.get(m.group(1)) : null;
		}
	}

	public static JSONObject json(Object... kv) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i + 1 < kv.length; i += 2) {
				o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}

	private static String normalize(String path) {
		String p = path.replaceAll("/{2,}", "/");
		while (p.startsWith("/")) {
			p = p.substring(1);
		}
		return p.toLowerCase(Locale.ROOT);
	}

	private Handler find(String key) {
		synchronized (this) {
			Handler h = routes.get(key);
			if (h != null) {
				return h;
			}
			String best = null;
			for (String p : prefixRoutes.keySet()) {
				if (key.startsWith(p) && (best == null || p.length() > best.length())) {
					best = p;
				}
			}
			return best == null ? null : prefixRoutes.get(best);
		}
	}

	private void serve(HttpExchange ex) {
		java.net.URI uri = ex.getRequestURI();
		String rawPath = uri.getRawPath();
		if (uri.getScheme() == null && uri.getRawAuthority() != null) {
			rawPath = "/" + uri.getRawAuthority() + (rawPath == null ? "" : rawPath); // "//Home/X" parses as authority "Home"
		}
		int status = 200;
		String type = "text/plain; charset=utf-8";
		byte[] out = new byte[0];
		try {
			String path = decode(rawPath == null ? "" : rawPath).replaceAll("/{2,}", "/");
			while (path.startsWith("/")) {
				path = path.substring(1);
			}
			Request r = new Request(ex.getRequestMethod(), path, ex.getRequestHeaders(), readAll(ex.getRequestBody()));
			parseParams(ex.getRequestURI().getRawQuery(), r.query);
			parseBody(r);
			Handler h = find(normalize(path));
			if (h == null) {
				status = 404;
				System.err.println("stubserver: no route for " + ex.getRequestMethod() + " " + ex.getRequestURI());
			} else {
				Object result;
				synchronized (store) {
					result = h.handle(r);
				}
				if (logAll) {
					System.err.println("stubserver: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + result);
				}
				if (result instanceof Reply) {
					Reply rep = (Reply) result;
					status = rep.status;
					type = rep.type;
					out = rep.data;
				} else if (result instanceof byte[]) {
					type = "application/octet-stream";
					out = (byte[]) result;
				} else if (result instanceof JSONObject || result instanceof JSONArray) {
					type = "application/json; charset=utf-8";
					out = result.toString().getBytes(StandardCharsets.UTF_8);
				} else if (result != null) {
					out = result.toString().getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (Throwable t) {
			status = 500;
			System.err.println("stubserver: " + ex.getRequestURI() + " failed: " + t);
			t.printStackTrace();
		}
		try {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
			if (out.length > 0) {
				OutputStream os = ex.getResponseBody();
				os.write(out);
				os.close();
			}
		} catch (Exception e) {
			// client went away
		} finally {
			ex.close();
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			bo.write(buf, 0, n);
		}
		return bo.toByteArray();
	}

	/** URL-decodes leniently: the app often puts raw text into queries. */
	static String decode(String s) {
		try {
			return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static void parseParams(String raw, Map<String, String> into) {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(decodeForm(k), decodeForm(v));
		}
	}

	private static String decodeForm(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static void parseBody(Request r) {
		String ct = r.header("Content-Type");
		if (ct == null || r.body.length == 0) {
			return;
		}
		String lower = ct.toLowerCase(Locale.ROOT);
		if (lower.startsWith("application/x-www-form-urlencoded")) {
			parseParams(new String(r.body, StandardCharsets.UTF_8), r.form);
		} else if (lower.startsWith("multipart/")) {
			int b = lower.indexOf("boundary=");
			if (b < 0) {
				return;
			}
			String boundary = ct.substring(b + 9).split(";")[0].trim();
			if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
				boundary = boundary.substring(1, boundary.length() - 1);
			}
			for (Part p : parseMultipart(r.body, boundary)) {
				if (p.fileName == null) {
					r.form.put(p.name, new String(p.data, StandardCharsets.UTF_8));
				} else {
					r.files.put(p.name, p);
				}
			}
		}
	}

	private static List<Part> parseMultipart(byte[] body, String boundary) {
		List<Part> parts = new ArrayList<Part>();
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start = skipCrlf(body, start);
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd < 0) {
				break;
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			int dataStart = headEnd + 4;
			int next = indexOf(body, delim, dataStart);
			if (next < 0) {
				break;
			}
			int dataEnd = next;
			if (dataEnd >= 2 && body[dataEnd - 2] == '\r' && body[dataEnd - 1] == '\n') {
				dataEnd -= 2;
			}
			String name = null, fileName = null, type = null;
			for (String line : head.split("\r\n")) {
				String l = line.toLowerCase(Locale.ROOT);
				if (l.startsWith("content-disposition:")) {
					name = attr(line, "name");
					fileName = attr(line, "filename");
				} else if (l.startsWith("content-type:")) {
					type = line.substring(13).trim();
				}
			}
			byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
			System.arraycopy(body, dataStart, data, 0, data.length);
			parts.add(new Part(name == null ? "" : name, fileName, type, data));
			pos = next;
		}
		return parts;
	}

	private static String attr(String header, String key) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(header);
		if (m.find()) {
			return m.group(1);
		}
		m = java.util.regex.Pattern.compile("(?i)(?:^|[;\\s])" + key + "=([^;\\s]+)").matcher(header);
		return m.find() ? m.group(1) : null;
	}

	private static int skipCrlf(byte[] b, int i) {
		if (i + 1 < b.length && b[i] == '\r' && b[i + 1] == '\n') {
			return i + 2;
		}
		return i;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
