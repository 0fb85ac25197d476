// Replacement server (a stand-in): "Ding" reminders and memos (Ding/*), stored per user.
// Table "dings": one row per Ding (cate 0) or memo (cate 1); "receivers" lists the Ding's recipients,
// "state" holds each user's own place for it (0 list, 1 bin, 2 purged) and "reads" when each recipient read it.
// Memos are seeded (stubs/server/seed-ding.json); the app edits them but creates none.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stubserver.StubServer.Request;

public final class DingApi {

	private static final String T = "dings";

	private DingApi() {
	}

	public static void register(final StubServer s) {
		final Store st = s.store;

		// my Dings (sent by me or to me) still in my list
		s.route("Ding/ShowDingInfo", new StubServer.Handler() {
			@Override
			public Object handle(Request r) throws Exception {
				JSONArray view = new JSONArray();
				for (JSONObject d : visible(st, r.param("userid"), 0)) {
					if (d.optInt("cate") == 0) {
						view.put(dingJson(st, d));
					}
				}
				return StubServer.json("view", view);
			}
		});

		// my bin: Dings and memos
		s.route("Ding/SelectRecyclingInfo", new StubServer.Handler() {
			@Override
			public Object handle(Request r) throws Exception {
				JSONArray view = new JSONArray();
				for (JSONObject d : visible(st, r.param("userid"), 1)) {
					view.put(fullJson(st, d));
				}
				return StubServer.json("view", view);
			}
		});

		// search my Dings and memos (not in the bin) by keyword in text or remark
		s.route("Ding/SelectDingScheduleInfo", new StubServer.Handler() {
			@Override
			public Object handle(Request r) throws Exception {
				String key = r.param("key").trim().toLowerCase(Locale.ROOT);
				JSONArray view = new JSONArray();
				for (JSONObject d : visible(st, r.param("userid"), 0)) {
					String text = (d.optString("title") + "\n" + d.optString("remark")).toLowerCase(Locale.ROOT);
					if (!key.isEmpty() && text.contains(key)) {
						JSONObject o = fullJson(st, d);
						o.remove("type");
						o.remove("length");
						view.put(o);
					}
				}
				return StubServer.json("token", r.param("token"), "view", view);
			}
		});

		// state 1: list -> bin, 2: purge, 0: bin -> list; for the calling user only
		s.route("Ding/DoDelDingInfo", new StubServer.Handler() {
			@Override
			public Object handle(Request r) throws Exception {
				String uid = r.param("userid").trim();
				int state = r.intParam("state", -1);
				if (st.user(uid) == null || state < 0 || state > 2) {
					return StubServer.json("flag", false, "msg", "参数错误");
				}
				List<JSONObject> rows = new ArrayList<JSONObject>();
				for (String id : r.param("id").split(",")) {
					JSONObject d = st.find(T, id.trim());
					if (d == null || !involves(d, uid) || state(d, uid) == 2) {
						return StubServer.json("flag", false, "msg", "提醒不存在");
					}
					rows.add(d);
				}
				for (JSONObject d : rows) {
					d.getJSONObject("state").put(uid, state);
				}
				return StubServer.json("flag", true, "msg", state == 1 ? "已移至回收站" : state == 2 ? "已彻底删除" : "已恢复");
			}
		});

		s.route("Ding/BuildNewDingInfo", new StubServer.Handler() {
			@Override
			public Object handle(Request r) throws Exception {
				Store.User u = st.user(r.param("userid"));
				String type = r.param("type");
				if (u == null) {
					return StubServer.json("flag", false, "msg", "用户不存在");
				}
				if (!type.equals("0100") && !type.equals("0101")) {
					return StubServer.json("flag", false, "msg", "类型错误");
				}
				if (r.param("strText").trim().isEmpty()) {
					return StubServer.json("flag", false, "msg", "请输入文字或语音");
				}
				if (!r.param("sendtime").matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}")) {
					return StubServer.json("flag", false, "msg", "发送时间错误");
				}
				JSONArray receivers = receivers(st, r.param("ArrayFriendIds"));
				if (receivers == null) {
					return StubServer.json("flag", false, "msg", "请选择接收人");
				}
				int id = st.nextId(T);
				st.table(T).add(StubServer.json("id", id, "cate", 0, "builduserid", u.id, "type", type,
						"title", r.param("strText"), "length", r.intParam("length", 0), "sendtime", r.param("sendtime"),
						"addtime", Store.now(), "way", r.intParam("way", 0), "entid", r.param("entid"),
						"receivers", receivers, "state", new JSONObject(), "reads", new JSONObject()));
				return StubServer.json("flag", true, "msg", "发送成功");
			}
		});

		// new text (text Dings) and recipients
		s.route("Ding/DoUpdateDingInfo", new StubServer.Handler() {
			@Override
			public Object handle(Request r) throws Exception {
				JSONObject d = st.find(T, r.param("id").trim());
				if (d == null || d.optInt("cate") != 0) {
					return StubServer.json("flag", false, "msg", "提醒不存在");
				}
				JSONArray receivers = receivers(st, r.param("ArrayFriendIds"));
				if (receivers == null) {
					return StubServer.json("flag", false, "msg", "请选择接收人");
				}
				if (d.optString("type").equals("0100")) {
					if (r.param("strText").trim().isEmpty()) {
						return StubServer.json("flag", false, "msg", "请输入内容");
					}
					d.put("title", r.param("strText"));
				}
				d.put("receivers", receivers);
				return StubServer.json("flag", true, "msg", "修改成功");
			}
		});

		s.route("Ding/DoUpdDingUserIsRead", new StubServer.Handler() {
			@Override
			public Object handle(Request r) throws Exception {
				JSONObject d = st.find(T, r.param("id").trim());
				String uid = r.param("userid").trim();
				if (d == null || !contains(d.optJSONArray("receivers"), uid)) {
					return StubServer.json("flag", false);
				}
				JSONObject reads = d.getJSONObject("reads");
				if (!reads.has(uid)) {
					reads.put(uid, Store.now().substring(0, 16));
				}
				return StubServer.json("flag", true);
			}
		});

		// the recipients of a Ding and when each read it ("" = not yet)
		s.route("Ding/SelectDingUserIsRead", new StubServer.Handler() {
			@Override
			public Object handle(Request r) throws Exception {
				JSONObject d = st.find(T, r.param("id").trim());
				JSONArray view = new JSONArray();
				if (d != null && d.optInt("cate") == 0) {
					JSONArray rc = d.getJSONArray("receivers");
					for (int i = 0; i < rc.length(); i++) {
						JSONObject o = userJson(st, rc.getString(i));
						o.put("readtime", d.getJSONObject("reads").optString(rc.getString(i)));
						view.put(o);
					}
				}
				return StubServer.json("view", view);
			}
		});

		s.route("Ding/DoUpdateScheduleInfo", new StubServer.Handler() {
			@Override
			public Object handle(Request r) throws Exception {
				JSONObject d = st.find(T, r.param("id").trim());
				String start = r.param("startime"), end = r.param("endtime");
				if (d == null || d.optInt("cate") != 1 || r.param("strText").trim().isEmpty()) {
					return StubServer.json("flag", false, "msg", "修改失败");
				}
				if (start.compareTo(end) > 0) {
					return StubServer.json("flag", false, "msg", "结束时间早于开始时间");
				}
				d.put("title", r.param("strText")).put("startime", start).put("endtime", end)
						.put("rcway", r.intParam("way", 0)).put("rcrepeat", r.intParam("repeat", 0))
						.put("remark", r.param("remark"));
				return StubServer.json("flag", true, "msg", "修改成功");
			}
		});
	}

	/** Rows the user sent, owns or receives, in the given state of their own; newest first. */
	private static List<JSONObject> visible(Store st, String uid, int state) {
		uid = uid.trim();
		List<JSONObject> out = new ArrayList<JSONObject>();
		List<JSONObject> rows = st.table(T);
		for (int i = rows.size() - 1; i >= 0; i--) {
			JSONObject d = rows.get(i);
			if (involves(d, uid) && state(d, uid) == state) {
				out.add(d);
			}
		}
		return out;
	}

	private static boolean involves(JSONObject d, String uid) {
		return d.optString("builduserid").equals(uid) || contains(d.optJSONArray("receivers"), uid);
	}

	private static int state(JSONObject d, String uid) {
		JSONObject s = d.optJSONObject("state");
		return s == null ? 0 : s.optInt(uid, 0);
	}

	private static boolean contains(JSONArray a, String uid) {
		for (int i = 0; a != null && i < a.length(); i++) {
			if (a.optString(i).equals(uid)) {
				return true;
			}
		}
		return false;
	}

	/** "a,b" -> ["a","b"] of known users, or null when empty or unknown. */
	private static JSONArray receivers(Store st, String ids) {
		JSONArray a = new JSONArray();
		for (String id : ids.split(",")) {
			Store.User u = st.user(id);
			if (u == null) {
				return null;
			}
			if (!contains(a, u.uid())) {
				a.put(u.uid());
			}
		}
		return a.length() == 0 ? null : a;
	}

	private static JSONObject userJson(Store st, String uid) {
		Store.User u = st.user(uid);
		return StubServer.json("id", uid, "nickname", u == null ? "" : u.nickName, "headimg", u == null ? "" : u.headImg);
	}

	/** ShowDingInfo row */
	private static JSONObject dingJson(Store st, JSONObject d) throws Exception {
		JSONObject sender = userJson(st, d.optString("builduserid"));
		JSONArray users = new JSONArray();
		JSONArray rc = d.optJSONArray("receivers");
		for (int i = 0; rc != null && i < rc.length(); i++) {
			users.put(userJson(st, rc.getString(i)));
		}
		return StubServer.json("id", d.optString("id"), "title", d.optString("title"), "addtime", d.optString("addtime"),
				"sendtime", d.optString("sendtime", d.optString("startime")), "isdefinite", 0, "way", d.optInt("way"),
				"type", d.optString("type", "0100"), "length", d.optInt("length"),
				"builduserid", sender.getString("id"), "buildusernickname", sender.getString("nickname"),
				"builduserheadimg", sender.getString("headimg"), "userLst", users);
	}

	/** bin and search row: a Ding row plus the memo fields */
	private static JSONObject fullJson(Store st, JSONObject d) throws Exception {
		int cate = d.optInt("cate");
		return dingJson(st, d).put("cate", cate).put("startime", d.optString("startime"))
				.put("endtime", d.optString("endtime")).put("rcway", d.optInt("rcway"))
				.put("rcrepeat", d.optInt("rcrepeat")).put("remark", d.optString("remark"))
				.put("dingway", cate == 0 ? d.optInt("way") : 0);
	}
}
