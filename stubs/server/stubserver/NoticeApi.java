// Replacement server (a stand-in): company notices (table "notices": id, title, content, date; read marks in
// table "notice_reads": ggid, uid, as WorkApi reads them).
// A notice is published with Home/PublishGongGao?title=&content= (the admin side, not the app) or publish();
// every connected user then gets a 1800 packet naming it.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServer.Request;

public final class NoticeApi {

	private NoticeApi() {
	}

	/** Adds a notice and pushes 1800 F20(sender) token(32) F20(noticeId) to everyone online. */
	public static JSONObject publish(StubServer s, String title, String content) {
		JSONObject n;
		synchronized (s.store) {
			int id = s.store.nextId("notices");
			n = StubServer.json("id", id, "title", title, "content", content, "date", Store.now());
			s.store.table("notices").add(n);
		}
		String packet = "1800" + ImServer.f20("0") + Store.newToken() + ImServer.f20(n.optString("id"));
		for (String uid : s.im.onlineUsers()) {
			s.im.send(uid, packet);
		}
		return n;
	}

	private static boolean isRead(Store st, JSONObject n, String uid) {
		for (JSONObject m : st.table("notice_reads")) {
			if (m.optString("ggid").equals(n.optString("id")) && m.optString("uid").equals(uid.trim())) {
				return true;
			}
		}
		return false;
	}

	public static void register(final StubServer s) {
		final Store st = s.store;

		s.route("Home/NoticeReadList", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				JSONArray a = new JSONArray();
				for (int i = st.table("notices").size() - 1; i >= 0; i--) {
					JSONObject n = st.table("notices").get(i);
					a.put(StubServer.json("id", n.optString("id"), "title", n.optString("title"), "date", n.optString("date"),
							"isread", isRead(st, n, r.param("uid")), "pathurl", s.baseUrl() + "Home/NoticePage?id=" + n.optString("id")));
				}
				return StubServer.json("option", a);
			}
		});
		s.route("Home/NoticeIsReadInsertDate", new StubServer.Handler() {
			@Override
			public Object handle(Request r) throws Exception {
				JSONObject n = st.find("notices", r.param("ggid"));
				if (n == null || st.user(r.param("uid")) == null) {
					return StubServer.json("flag", false);
				}
				if (!isRead(st, n, r.param("uid"))) {
					st.table("notice_reads").add(StubServer.json("ggid", n.optString("id"), "uid", r.param("uid").trim(),
							"date", Store.now()));
				}
				return StubServer.json("flag", true);
			}
		});
		s.route("Home/GetGongGaoIsRead", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				int unread = 0;
				for (JSONObject n : st.table("notices")) {
					if (!isRead(st, n, r.param("uid"))) {
						unread++;
					}
				}
				return StubServer.json("flag", unread > 0, "count", unread);
			}
		});
		s.route("Home/DetailGonggao", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				JSONObject n = st.find("notices", r.param("gid"));
				return n == null ? StubServer.json("title", "") : StubServer.json("title", n.optString("title"),
						"content", n.optString("content"), "date", n.optString("date"));
			}
		});
		s.route("Home/NoticePage", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				JSONObject n = st.find("notices", r.param("id"));
				String body = n == null ? "" : "<h3>" + esc(n.optString("title")) + "</h3><p>" + esc(n.optString("date"))
						+ "</p><p>" + esc(n.optString("content")) + "</p>";
				return new StubServer.Reply(n == null ? 404 : 200, "text/html; charset=utf-8",
						("<html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8));
			}
		});
		s.route("Home/PublishGongGao", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				if (r.param("title").trim().isEmpty()) {
					return StubServer.json("flag", false);
				}
				return StubServer.json("flag", true, "id", publish(s, r.param("title"), r.param("content")).optInt("id"));
			}
		});
	}

	private static String esc(String t) {
		return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
