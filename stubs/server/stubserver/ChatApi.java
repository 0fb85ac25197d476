// Replacement server (a stand-in): chat messages (1:1 "leave messages" and group messages), read state, recall,
// history, deletion of records, collections and the cloud disk (WoPan).
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubserver.StubServer.Request;

public final class ChatApi {

	private ChatApi() {
	}

	public static void register(final StubServer s) {
		final Store st = s.store;

		s.route("Chat/LeaveMessagePost", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User from = st.user(r.param("userid"));
				Store.User to = st.user(r.param("friendid"));
				if (from == null || to == null || !st.areFriends(from.id, to.id)) {
					return refused();
				}
				Store.Message m = st.addMessage(from.id, to.id, false);
				fill(m, r, r.param("serverdate"));
				return sent(m);
			}
		});
		s.route("Chat/AddT_U_GroupLyPost", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User from = st.user(r.param("userid"));
				Store.Group g = st.group(r.param("groupid"));
				if (from == null || g == null || !g.members.contains(from.id)) {
					return refused();
				}
				Store.Message m = st.addMessage(from.id, g.id, true);
				fill(m, r, r.param("serDate"));
				return sent(m);
			}
		});

		// 1:1 message named in a 1100 packet; isUp=true marks it fetched
		s.route("Chat/GetLeaveMessageListByToken", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				JSONArray a = new JSONArray();
				Store.Message m = st.message(r.param("token"));
				if (m != null && !m.group && !m.cancelled) {
					a.put(m.leaveJson());
					if (Boolean.parseBoolean(r.param("isUp"))) {
						m.delivered.add(m.to);
					}
				}
				return StubServer.json("options", a);
			}
		});
		// group messages not yet fetched by uid (a 1200 packet names the group)
		s.route("Chat/GetGroupLyByUidAndGid", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User u = st.user(r.param("uid"));
				Store.Group g = st.group(r.param("gid"));
				JSONArray a = new JSONArray();
				if (u != null && g != null && g.members.contains(u.id)) {
					boolean mark = Boolean.parseBoolean(r.param("isUp"));
					for (Store.Message m : st.messages) {
						if (m.group && m.to == g.id && !m.cancelled && !m.delivered.contains(u.id)) {
							a.put(m.leaveJson());
							if (mark) {
								m.delivered.add(u.id);
							}
						}
					}
				}
				return StubServer.json("options", a);
			}
		});
		// offline messages: everything not yet fetched, then marked fetched
		s.route("Chat/GetLeaveMessageByUserid", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User u = st.user(r.param("userid"));
				JSONArray a = new JSONArray();
				for (Store.Message m : st.messages) {
					if (u != null && !m.group && m.to == u.id && !m.cancelled && m.delivered.add(u.id)) {
						a.put(m.leaveJson());
					}
				}
				return StubServer.json("options", a);
			}
		});
		s.route("Chat/GetChatGroupLyOffLineMessage", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User u = st.user(r.param("uid"));
				JSONArray a = new JSONArray();
				for (Store.Message m : st.messages) {
					Store.Group g = m.group ? st.groups.get(m.to) : null;
					if (u != null && g != null && g.members.contains(u.id) && !m.cancelled && m.delivered.add(u.id)) {
						a.put(m.leaveJson());
					}
				}
				return StubServer.json("options", a);
			}
		});

		// history
		s.route("Chat/GetChatRecord", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User u = st.user(r.param("userid"));
				Store.User f = st.user(r.param("friendid"));
				JSONArray a = new JSONArray();
				if (u != null && f != null) {
					for (Store.Message m : history(st, u, r.param("token"))) {
						if (!m.group && ((m.from == u.id && m.to == f.id) || (m.from == f.id && m.to == u.id))) {
							a.put(m.recordJson());
						}
					}
				}
				return StubServer.json("msg", a.length() == 0 ? "没有更多聊天记录" : "", "options", a);
			}
		});
		s.route("Chat/GetGroupChatMessage", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User u = st.user(r.param("userid"));
				Store.Group g = st.group(r.param("groupid"));
				JSONArray a = new JSONArray();
				if (u != null && g != null && g.members.contains(u.id)) {
					for (Store.Message m : history(st, u, r.param("token"))) {
						if (m.group && m.to == g.id) {
							a.put(m.recordJson());
						}
					}
				}
				return StubServer.json("msg", a.length() == 0 ? "没有更多聊天记录" : "", "options", a);
			}
		});
		s.route("Chat/DelChatRecord", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User u = st.user(r.param("userid"));
				Store.User f = st.user(r.param("friendid"));
				if (u == null || f == null) {
					return StubServer.json("flag", false, "msg", "删除失败");
				}
				for (Store.Message m : st.messages) {
					if (!m.group && ((m.from == u.id && m.to == f.id) || (m.from == f.id && m.to == u.id))) {
						hide(st, u.id, m.token);
					}
				}
				return StubServer.json("flag", true, "msg", "");
			}
		});
		s.route("Chat/DoActionChangeUserChatDate", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User u = st.user(r.param("uid"));
				if (u == null) {
					return StubServer.json("flag", false, "msg", "删除失败");
				}
				u.deleteDate = Store.now();
				return StubServer.json("flag", true, "msg", "聊天记录已删除");
			}
		});
		s.route("Chat/GetUserDeleteDateByUser", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User u = st.user(r.param("uid"));
				return StubServer.json("option", u == null ? "" : u.deleteDate);
			}
		});

		// read state
		s.route("Chat/updateUserReadTime", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User u = st.user(r.param("userid"));
				Store.Group g = st.group(r.param("groupid"));
				if (u == null || g == null) {
					return "false";
				}
				for (Store.Message m : st.messages) {
					if (m.group && m.to == g.id) {
						m.read.add(u.id);
						m.delivered.add(u.id);
					}
				}
				return "true";
			}
		});
		s.route("Chat/updateP2PUserReadDate", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User u = st.user(r.param("userid"));
				Store.User f = st.user(r.param("fuserid"));
				if (u == null || f == null) {
					return "false";
				}
				for (Store.Message m : st.messages) {
					if (!m.group && m.from == f.id && m.to == u.id) {
						m.read.add(u.id);
						m.delivered.add(u.id);
					}
				}
				return "true";
			}
		});
		s.route("Chat/GetGroupLYNotReadItemList", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User u = st.user(r.param("userid"));
				Store.Group g = st.group(r.param("groupid"));
				List<Store.Message> mine = new ArrayList<Store.Message>();
				for (Store.Message m : st.messages) {
					if (u != null && g != null && m.group && m.to == g.id && m.from == u.id && !m.cancelled) {
						mine.add(m);
					}
				}
				return unreadList(st, mine, g);
			}
		});
		s.route("Chat/P2PLyNotReadItemList", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User u = st.user(r.param("userid"));
				Store.User f = st.user(r.param("fuserid"));
				List<Store.Message> mine = new ArrayList<Store.Message>();
				for (Store.Message m : st.messages) {
					if (u != null && f != null && !m.group && m.from == u.id && m.to == f.id && !m.cancelled) {
						mine.add(m);
					}
				}
				return unreadList(st, mine, null);
			}
		});
		s.route("Chat/GetGroupLyReadUserInfo", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.Message m = st.message(r.param("token"));
				JSONArray notRead = new JSONArray();
				JSONArray read = new JSONArray();
				Store.Group g = m != null && m.group ? st.groups.get(m.to) : null;
				if (g != null) {
					for (Integer id : g.members) {
						Store.User member = st.users.get(id);
						if (member != null && id != m.from) {
							(m.read.contains(id) ? read : notRead).put(member.friendJson());
						}
					}
				}
				return StubServer.json("notReadList", notRead, "AlreadyReadList", read);
			}
		});

		// recall
		StubServer.Handler cancel = new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.Message m = st.message(r.param("token"));
				if (m == null || m.cancelled) {
					return StubServer.json("flag", false, "msg", "消息不存在");
				}
				if (System.currentTimeMillis() - m.timeStmp > 2 * 60 * 1000L) {
					return StubServer.json("flag", false, "msg", "超过2分钟的消息不能撤回");
				}
				m.cancelled = true;
				return StubServer.json("flag", true, "msg", "");
			}
		};
		s.route("Chat/CancelGroupMessageByToken", cancel);
		s.route("Chat/P2PCancelMessageByToken", cancel);

		// collections and the cloud disk
		s.route("Chat/InsertToCollection", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				return StubServer.json("msg", keep(st, "collections", r) ? "收藏成功" : "收藏失败");
			}
		});
		s.route("Chat/InsertToWoPan", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				boolean ok = keep(st, "wopan", r);
				List<JSONObject> t = st.table("wopan");
				return StubServer.json("msg", ok ? "已保存到云盘" : "保存失败", "flag", ok,
						"id", ok ? t.get(t.size() - 1).optInt("id") : 0);
			}
		});
		s.route("Chat/CollectionByItem", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				return StubServer.json("collectionList", listOf(st, "collections", r.param("uid")));
			}
		});
		s.route("Chat/WoPanByItem", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				return StubServer.json("collectionList", listOf(st, "wopan", r.param("uid")));
			}
		});
		StubServer.Handler delete = new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				String table = r.path.toLowerCase().endsWith("deletewopan") ? "wopan" : "collections";
				JSONObject row = st.find(table, r.param("id"));
				if (row == null) {
					return StubServer.json("flag", false, "msg", "删除失败");
				}
				st.table(table).remove(row);
				return StubServer.json("flag", true, "msg", "删除成功");
			}
		};
		s.route("Chat/DeleteCollection", delete);
		s.route("Chat/DeleteWoPan", delete);

		// voice to text: no recogniser here; the text of a recording comes from table "transcripts"
		// (rows {sha1: hex SHA-1 of the audio bytes, text}), else the recogniser's "no result" answer
		s.route("Home/PhoneBaiduAiVoiceToText", new StubServer.Handler() {
			@Override
			public Object handle(Request r) throws Exception {
				byte[] audio = java.util.Base64.getMimeDecoder().decode(r.param("speech"));
				StringBuilder hex = new StringBuilder();
				for (byte b : java.security.MessageDigest.getInstance("SHA-1").digest(audio)) {
					hex.append(String.format("%02x", b));
				}
				for (JSONObject t : st.table("transcripts")) {
					if (hex.toString().equalsIgnoreCase(t.optString("sha1"))) {
						return StubServer.json("option", StubServer.json("err_no", 0, "result", new JSONArray().put(t.optString("text"))));
					}
				}
				return StubServer.json("option", StubServer.json("err_no", 3301, "err_msg", "speech quality error.", "result", new JSONArray()));
			}
		});
	}

	private static JSONObject refused() {
		return StubServer.json("token", "DELETE", "serDate", Store.now(), "TimeStmp", System.currentTimeMillis(), "flag", false);
	}

	private static JSONObject sent(Store.Message m) {
		return StubServer.json("token", m.token, "serDate", m.serverDate, "TimeStmp", m.timeStmp, "flag", true);
	}

	private static void fill(Store.Message m, Request r, String clientDate) {
		m.type = r.param("type");
		m.text = r.param("strText");
		m.length = r.param("length");
		m.yt = r.param("yt");
		m.remark = r.param("remark");
		m.scate = r.param("scate");
		m.entid = r.param("entid");
	}

	/** Hides a message from one user's chat record. */
	static void hide(Store st, int user, String token) {
		hiddenFor(st, user).add(token);
	}

	private static Set<String> hiddenFor(Store st, int user) {
		Set<String> h = st.hidden.get(user);
		if (h == null) {
			h = new HashSet<String>();
			st.hidden.put(user, h);
		}
		return h;
	}

	/** Messages a user may still see, older than the message `before` when that is known. */
	private static List<Store.Message> history(Store st, Store.User u, String before) {
		Store.Message limit = before == null || before.isEmpty() ? null : st.message(before);
		List<Store.Message> out = new ArrayList<Store.Message>();
		for (Store.Message m : st.messages) {
			if (m.cancelled || hiddenFor(st, u.id).contains(m.token) || m.serverDate.compareTo(u.deleteDate) <= 0) {
				continue;
			}
			if (limit != null && m.timeStmp >= limit.timeStmp) {
				continue;
			}
			out.add(m);
		}
		return out;
	}

	private static JSONObject unreadList(Store st, List<Store.Message> mine, Store.Group g) {
		JSONArray items = new JSONArray();
		String earliest = "";
		for (Store.Message m : mine) {
			int num = 0;
			if (g != null) {
				for (Integer id : g.members) {
					if (!m.read.contains(id)) {
						num++;
					}
				}
			} else if (!m.read.contains(m.to)) {
				num = 1;
			}
			items.put(StubServer.json("token", m.token, "num", num));
			if (num > 0 && earliest.isEmpty()) {
				earliest = m.token;
			}
		}
		return StubServer.json("flag", !earliest.isEmpty(), "earliestToken", earliest, "notItemList", items);
	}

	/** Stores a collection / cloud-disk row from InsertToCollection / InsertToWoPan parameters. */
	private static boolean keep(Store st, String table, Request r) {
		Store.User u = st.user(r.param("uid"));
		if (u == null) {
			return false;
		}
		Store.User from = st.user(r.param("fromid"));
		String token = r.param("token");
		Store.Message m = st.message(token);
		st.table(table).add(StubServer.json("id", st.nextId(table), "uid", u.uid(), "type", r.param("type"),
				"strText", r.param("strText"), "length", r.param("length"), "serverDate", Store.now(),
				"fromid", from == null ? r.param("fromid") : from.uid(), "nickname", from == null ? "" : from.nickName,
				"headimg", from == null ? "" : from.headImg, "TimeStamp", System.currentTimeMillis(),
				"yuantu", r.has("yt") ? r.param("yt") : (m == null ? "" : m.yt), "token", token,
				"dName", fileName(st, r.param("strText"))));
		return true;
	}

	/** The uploaded name of a file served by this server, else "". */
	private static String fileName(Store st, String url) {
		StubServer.Part p = url.startsWith(st.server.baseUrl() + "files/") ? st.server.savedFile(url) : null;
		return p == null || p.fileName == null ? "" : p.fileName;
	}

	private static JSONArray listOf(Store st, String table, String uid) {
		JSONArray a = new JSONArray();
		List<JSONObject> rows = st.table(table);
		for (int i = rows.size() - 1; i >= 0; i--) {
			if (rows.get(i).optString("uid").equals(uid)) {
				a.put(rows.get(i));
			}
		}
		return a;
	}
}
