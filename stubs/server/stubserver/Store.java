// Replacement server (a stand-in): the state it serves. Held in memory, seeded from stubs/server/seed.json
// (and any stubs/server/seed-*.json, whose top-level keys other than the core ones land in table(key)).
// What one call stores, the next call reads. Callers hold the Store's lock (StubServer runs handlers under it).
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class Store {

	public static final class Company {
		public String id = "1", code = "zxcgb", name = "", param = "{}";
		public int vCount = 9;
		public int versionCode = 1;
		public String versionName = "1.0";
		/** the published update's download URL (an upload's URL) */
		public String apkUrl = "";
		public JSONArray turn = new JSONArray();
	}

	public static final class User {
		public int id;
		public String login = "", password = "", nickName = "", headImg = "", remark = "", signature = "";
		public String department = "", position = "", mail = "", fixed = "", token = "";
		public String pcid = "", pcUnitName = "", pzid = "", pzUnitName = "", phoneModel = "", pushToken = "";
		public int gender = 1, display = 0;
		/** friend requests need approval */
		public boolean verify = true;
		/** "hide my info" switch */
		public boolean hideInfo = false;
		/** a new friend request waits unseen */
		public boolean newFriendFlag = false;
		/** chat records before this date are deleted for this user ("" = none) */
		public String deleteDate = "";

		public String uid() {
			return String.valueOf(id);
		}

		/** Home/DoLogin options */
		public JSONObject loginJson() {
			return StubServer.json("Gender", gender, "HeadImg", headImg, "ID", uid(), "NickName", nickName,
					"Remark", remark, "Signature", signature, "Token", token, "pcid", pcid,
					"pcUnitName", pcUnitName, "pzid", pzid, "pzUnitName", pzUnitName);
		}

		/** Admin/GetInfo options and group member entries */
		public JSONObject infoJson() {
			return StubServer.json("Gender", gender, "HeadImg", headImg, "ID", uid(), "Account", login,
					"NickName", nickName, "Remark", remark, "Display", display, "Signature", signature, "Token", token);
		}

		/** friend list entry */
		public JSONObject friendJson() {
			return StubServer.json("FriendID", uid(), "FHeadImg", headImg, "FNickName", nickName, "Remark", remark,
					"Account", login, "Signature", signature, "Display", display, "UserID", uid());
		}
	}

	public static final class Group {
		public int id, owner, maxPeople = 200;
		public String name = "", headImg = "", remark = "", signature = "";
		public int gtype = 0;
		public final List<Integer> members = new ArrayList<Integer>();
		/** members who muted the group (gState) */
		public final Set<Integer> muted = new HashSet<Integer>();

		public String gid() {
			return String.valueOf(id);
		}
	}

	public static final class Message {
		public String token;
		public int from;
		/** receiver user id, or group id */
		public int to;
		public boolean group;
		public String type = "", text = "", length = "", serverDate = "", yt = "", remark = "", scate = "", entid = "";
		public long timeStmp;
		public boolean cancelled;
		/** users the message was handed to (socket fetch or offline fetch) */
		public final Set<Integer> delivered = new HashSet<Integer>();
		/** users who read it */
		public final Set<Integer> read = new LinkedHashSet<Integer>();

		/**
		 * 1:1 leave messages are held for the receiver: UserID = receiver, FriendID = sender (the app's readers
		 * take FriendID == me as "sent by me"). Group messages: UserID = sender, FriendID = group id.
		 */
		public JSONObject leaveJson() {
			return json(group ? String.valueOf(from) : String.valueOf(to), group ? String.valueOf(to) : String.valueOf(from));
		}

		/** chat records (history): UserID = sender, FriendID = receiver or group */
		public JSONObject recordJson() {
			return json(String.valueOf(from), String.valueOf(to));
		}

		private JSONObject json(String userId, String friendId) {
			JSONObject o = StubServer.json("UserID", userId, "FriendID", friendId, "Type", type, "StrText", text,
					"Length", length, "ServerDate", serverDate, "TimeStmp", timeStmp, "Token", token, "Remark", remark,
					"scate", scate);
			if (yt != null && !yt.isEmpty()) {
				try {
					o.put("yuantu", yt);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
			return o;
		}
	}

	public final StubServer server;
	public final Company company = new Company();
	public final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	/** friendships, both ways */
	public final Map<Integer, Set<Integer>> friends = new LinkedHashMap<Integer, Set<Integer>>();
	/** pending friend requests: receiver -> requesters (in order) */
	public final Map<Integer, Set<Integer>> requests = new LinkedHashMap<Integer, Set<Integer>>();
	public final Map<Integer, Group> groups = new LinkedHashMap<Integer, Group>();
	public final List<Message> messages = new ArrayList<Message>();
	/** messages a user removed from his own chat record: user id -> tokens */
	public final Map<Integer, Set<String>> hidden = new LinkedHashMap<Integer, Set<String>>();
	private final Map<String, List<JSONObject>> tables = new LinkedHashMap<String, List<JSONObject>>();
	private final Map<String, Integer> ids = new LinkedHashMap<String, Integer>();

	private Store(StubServer server) {
		this.server = server;
	}

	static Store load(StubServer server) throws Exception {
		Store s = new Store(server);
		File dir = seedDir();
		s.apply(new JSONObject(new String(Files.readAllBytes(new File(dir, "seed.json").toPath()), StandardCharsets.UTF_8)));
		File[] more = dir.listFiles();
		if (more != null) {
			java.util.Arrays.sort(more);
			for (File f : more) {
				if (f.getName().startsWith("seed-") && f.getName().endsWith(".json")) {
					s.apply(new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
				}
			}
		}
		return s;
	}

	/** stubs/server: System property zcgbim.seed (a folder), else found from the working folder or class path. */
	private static File seedDir() throws Exception {
		String prop = System.getProperty("zcgbim.seed");
		if (prop != null) {
			return new File(prop);
		}
		List<File> starts = new ArrayList<File>();
		starts.add(new File(System.getProperty("user.dir")).getAbsoluteFile());
		URL here = Store.class.getProtectionDomain().getCodeSource() == null ? null
				: Store.class.getProtectionDomain().getCodeSource().getLocation();
		if (here != null && "file".equals(here.getProtocol())) {
			starts.add(new File(here.toURI()).getAbsoluteFile());
		}
		for (File start : starts) {
			for (File d = start; d != null; d = d.getParentFile()) {
				File f = new File(d, "stubs/server/seed.json");
				if (f.isFile()) {
					return f.getParentFile();
				}
			}
		}
		throw new IllegalStateException("stubs/server/seed.json not found (set -Dzcgbim.seed=<folder>)");
	}

	private void apply(JSONObject seed) throws Exception {
		for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
			String key = it.next();
			Object v = seed.get(key);
			if ("company".equals(key)) {
				JSONObject c = (JSONObject) v;
				company.id = c.optString("id", company.id);
				company.code = c.optString("code", company.code);
				company.name = c.optString("name", company.name);
				Object p = c.opt("param");
				company.param = p == null ? company.param : p.toString();
				company.vCount = c.optInt("vCount", company.vCount);
				company.versionCode = c.optInt("versionCode", company.versionCode);
				company.versionName = c.optString("versionName", company.versionName);
				if (c.has("turn")) {
					company.turn = c.getJSONArray("turn");
				}
			} else if ("users".equals(key)) {
				JSONArray a = (JSONArray) v;
				for (int i = 0; i < a.length(); i++) {
					JSONObject o = a.getJSONObject(i);
					User u = new User();
					u.id = o.getInt("id");
					u.login = o.getString("login");
					u.password = o.getString("password");
					u.nickName = o.optString("nickName", u.login);
					u.gender = o.optInt("gender", 1);
					u.headImg = o.optString("headImg");
					u.remark = o.optString("remark");
					u.signature = o.optString("signature");
					u.department = o.optString("department");
					u.position = o.optString("position");
					u.mail = o.optString("mail");
					u.fixed = o.optString("fixed");
					u.display = o.optInt("display", 0);
					u.verify = o.optBoolean("verify", true);
					u.pcid = o.optString("pcid");
					u.pcUnitName = o.optString("pcUnitName");
					u.pzid = o.optString("pzid");
					u.pzUnitName = o.optString("pzUnitName");
					u.token = o.optString("token", newToken());
					users.put(u.id, u);
				}
			} else if ("friends".equals(key)) {
				JSONArray a = (JSONArray) v;
				for (int i = 0; i < a.length(); i++) {
					addFriends(a.getJSONArray(i).getInt(0), a.getJSONArray(i).getInt(1));
				}
			} else if ("groups".equals(key)) {
				JSONArray a = (JSONArray) v;
				for (int i = 0; i < a.length(); i++) {
					JSONObject o = a.getJSONObject(i);
					Group g = new Group();
					g.id = o.getInt("id");
					g.name = o.getString("name");
					g.owner = o.getInt("owner");
					g.remark = o.optString("remark");
					g.headImg = o.optString("headImg");
					g.maxPeople = o.optInt("maxPeople", g.maxPeople);
					JSONArray m = o.getJSONArray("members");
					for (int j = 0; j < m.length(); j++) {
						g.members.add(m.getInt(j));
					}
					groups.put(g.id, g);
				}
			} else if (v instanceof JSONArray) {
				JSONArray a = (JSONArray) v;
				for (int i = 0; i < a.length(); i++) {
					JSONObject row = a.getJSONObject(i);
					table(key).add(row);
					if (row.has("id")) {
						int id = row.optInt("id", 0);
						Integer cur = ids.get(key);
						if (cur == null || cur < id) {
							ids.put(key, id);
						}
					}
				}
			}
		}
	}

	// ---- generic tables for the other areas ----

	/** A named list of rows (seeded from the seed files' top-level arrays of that name). */
	public List<JSONObject> table(String name) {
		List<JSONObject> t = tables.get(name);
		if (t == null) {
			t = new ArrayList<JSONObject>();
			tables.put(name, t);
		}
		return t;
	}

	/** Next integer id for a table (after the seeded ones), from 1. */
	public int nextId(String name) {
		Integer cur = ids.get(name);
		int next = cur == null ? 1 : cur + 1;
		ids.put(name, next);
		return next;
	}

	/** The row of table(name) whose field "id" equals id (as text), or null. */
	public JSONObject find(String name, Object id) {
		for (JSONObject row : table(name)) {
			if (String.valueOf(id).equals(row.optString("id"))) {
				return row;
			}
		}
		return null;
	}

	// ---- users ----

	public User user(String id) {
		try {
			return users.get(Integer.parseInt(id.trim()));
		} catch (Exception e) {
			return null;
		}
	}

	public User userByLogin(String login) {
		for (User u : users.values()) {
			if (u.login.equalsIgnoreCase(login.trim())) {
				return u;
			}
		}
		return null;
	}

	public static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	// ---- friends ----

	public Set<Integer> friendsOf(int id) {
		Set<Integer> f = friends.get(id);
		if (f == null) {
			f = new LinkedHashSet<Integer>();
			friends.put(id, f);
		}
		return f;
	}

	public boolean areFriends(int a, int b) {
		return friendsOf(a).contains(b);
	}

	public void addFriends(int a, int b) {
		friendsOf(a).add(b);
		friendsOf(b).add(a);
	}

	public void removeFriends(int a, int b) {
		friendsOf(a).remove(b);
		friendsOf(b).remove(a);
	}

	public Set<Integer> requestsTo(int id) {
		Set<Integer> r = requests.get(id);
		if (r == null) {
			r = new LinkedHashSet<Integer>();
			requests.put(id, r);
		}
		return r;
	}

	// ---- groups ----

	public Group group(String id) {
		try {
			return groups.get(Integer.parseInt(id.trim()));
		} catch (Exception e) {
			return null;
		}
	}

	public int nextGroupId() {
		int max = 1000;
		for (Integer id : groups.keySet()) {
			max = Math.max(max, id);
		}
		return max + 1;
	}

	// ---- messages ----

	public Message message(String token) {
		for (Message m : messages) {
			if (m.token.equals(token)) {
				return m;
			}
		}
		return null;
	}

	public Message addMessage(int from, int to, boolean group) {
		Message m = new Message();
		m.token = newToken();
		m.from = from;
		m.to = to;
		m.group = group;
		m.timeStmp = System.currentTimeMillis();
		m.serverDate = now();
		m.delivered.add(from);
		m.read.add(from);
		messages.add(m);
		return m;
	}

	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
	}
}
