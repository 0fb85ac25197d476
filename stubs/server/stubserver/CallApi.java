// Replacement server (a stand-in): call signalling. Each side of a 1:1 call posts its session description and
// candidates (strtext) under the call's gid; the other side reads what was posted to it. Group call notices sent
// through the HTTP backend are recorded.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServer.Request;

public final class CallApi {

	private CallApi() {
	}

	public static void register(final StubServer s) {
		final Store st = s.store;

		s.route("Home/DoInsertGroupVideoInfo", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				boolean ok = st.user(r.param("userid")) != null && st.user(r.param("fuserid")) != null
						&& r.param("gid").length() > 0;
				if (ok) {
					st.table("groupvideo").add(StubServer.json("id", st.nextId("groupvideo"), "gid", r.param("gid"),
							"userid", r.param("userid"), "fuserid", r.param("fuserid"), "type", r.param("type"),
							"strText", r.param("strtext"), "serverDate", Store.now()));
				}
				return StubServer.json("flag", ok);
			}
		});
		// what the caller (userid) posted to fuserid in this call
		s.route("Home/SelectGroupVideoInfoListByUseridAndFuserid", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				return rows(st, r.param("gid"), r.param("userid"), r.param("fuserid"));
			}
		});
		// everything posted to fuserid in this call
		s.route("Home/SelectGroupVideoInfoList", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				return rows(st, r.param("gid"), null, r.param("fuserid"));
			}
		});
		s.route("Chat/SendGroupVideoMessage", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				st.table("groupvideomessages").add(StubServer.json("userid", r.param("userid"),
						"arrayIds", r.param("arrayIds"), "type", r.param("type"), "remark", r.param("remark"),
						"serverDate", Store.now()));
				return StubServer.json("flag", true);
			}
		});
	}

	private static JSONObject rows(Store st, String gid, String userId, String toUserId) {
		JSONArray a = new JSONArray();
		for (JSONObject row : st.table("groupvideo")) {
			if (row.optString("gid").equals(gid) && row.optString("fuserid").equals(toUserId)
					&& (userId == null || row.optString("userid").equals(userId))) {
				a.put(row);
			}
		}
		return StubServer.json("flag", true, "list", a);
	}
}
