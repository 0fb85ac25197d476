// Replacement server (a stand-in): work groups (group chats): create, members, rename, leave, delete, mute.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer.Request;

public final class GroupApi {

	private GroupApi() {
	}

	public static void register(final StubServer s) {
		final Store st = s.store;

		s.route("Chat/GetGroupMemberListByItem", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User u = st.user(r.param("userid"));
				JSONArray a = new JSONArray();
				if (u == null) {
					return StubServer.json("flag", false, "options", a);
				}
				for (Store.Group g : st.groups.values()) {
					if (g.members.contains(u.id)) {
						a.put(entry(st, g, u.id));
					}
				}
				return StubServer.json("flag", true, "options", a);
			}
		});
		s.route("Chat/GetGroupMemberList", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User u = st.user(r.param("userid"));
				Store.Group g = st.group(r.param("groupid"));
				if (u == null || g == null || !g.members.contains(u.id)) {
					return StubServer.json("flag", false, "options", new JSONArray());
				}
				return StubServer.json("flag", true, "options", new JSONArray().put(entry(st, g, u.id)));
			}
		});
		// members that aren't the creator's friends are left out and named in Ids
		s.route("Chat/AddGroupLy", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User u = st.user(r.param("userid"));
				if (u == null) {
					return StubServer.json("flag", false, "msg", "创建失败", "Ids", new JSONArray(), "options", null);
				}
				Store.Group g = new Store.Group();
				g.id = st.nextGroupId();
				g.owner = u.id;
				g.members.add(u.id);
				JSONArray refused = add(st, g, u, r.param("memberIds"), new JSONArray());
				if (g.members.size() < 2) {
					return StubServer.json("flag", false, "msg", "请选择好友", "Ids", refused, "options", null);
				}
				g.name = r.param("nickname").trim();
				if (g.name.isEmpty()) {
					List<String> names = new ArrayList<String>();
					for (Integer id : g.members) {
						names.add(st.users.get(id).nickName);
					}
					g.name = join(names);
				}
				st.groups.put(g.id, g);
				return StubServer.json("flag", true, "msg", "", "Ids", refused, "options", info(st, g, u.id));
			}
		});
		s.route("Chat/InsertIntoGroupUser", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User u = st.user(r.param("uid"));
				Store.Group g = st.group(r.param("gid"));
				if (u == null || g == null || !g.members.contains(u.id)) {
					return StubServer.json("flag", false, "msg", "邀请失败", "Ids", new JSONArray(), "existIds", new JSONArray());
				}
				JSONArray exist = new JSONArray();
				JSONArray refused = add(st, g, u, r.param("memberIds"), exist);
				return StubServer.json("flag", true, "msg", "", "Ids", refused, "existIds", exist);
			}
		});
		s.route("Chat/RemoveGroupMemberInfo", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User u = st.user(r.param("uid"));
				Store.Group g = st.group(r.param("gid"));
				if (u == null || g == null || g.owner != u.id) {
					return StubServer.json("flag", false, "msg", "只有创建者可以移除成员");
				}
				for (String id : r.param("memberIds").split(",")) {
					Store.User m = st.user(id);
					if (m != null && m.id != g.owner) {
						g.members.remove(Integer.valueOf(m.id));
					}
				}
				return StubServer.json("flag", true, "msg", "");
			}
		});
		s.route("Chat/EditGroupNameByid", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.Group g = st.group(r.param("gid"));
				String name = r.param("nickname").trim();
				if (g == null || name.isEmpty()) {
					return StubServer.json("flag", false, "msg", "修改失败");
				}
				g.name = name;
				return StubServer.json("flag", true, "msg", "修改成功");
			}
		});
		s.route("Chat/DeleGroupInfo", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.Group g = st.group(r.param("gid"));
				if (g == null) {
					return StubServer.json("flag", false, "options", "工作组不存在");
				}
				st.groups.remove(g.id);
				return StubServer.json("flag", true, "options", "工作组已解散");
			}
		});
		s.route("Chat/OutGroupByUserid", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.Group g = st.group(r.param("gid"));
				Store.User u = st.user(r.param("uid"));
				boolean ok = g != null && u != null && u.id != g.owner && g.members.remove(Integer.valueOf(u.id));
				return StubServer.json("flag", ok);
			}
		});
		s.route("Chat/DoSetUserGroupChatState", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.Group g = st.group(r.param("groupid"));
				Store.User u = st.user(r.param("userid"));
				if (g == null || u == null) {
					return StubServer.json("flag", false);
				}
				if ("1".equals(r.param("state").trim())) {
					g.muted.add(u.id);
				} else {
					g.muted.remove(u.id);
				}
				return StubServer.json("flag", true);
			}
		});
		// clears the group's chat record for one user
		s.route("Chat/DoGroupUserDeledate", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.Group g = st.group(r.param("gid"));
				Store.User u = st.user(r.param("uid"));
				if (g == null || u == null) {
					return StubServer.json("flag", false);
				}
				for (Store.Message m : st.messages) {
					if (m.group && m.to == g.id) {
						ChatApi.hide(st, u.id, m.token);
						m.delivered.add(u.id);
					}
				}
				return StubServer.json("flag", true);
			}
		});
	}

	/** Adds the user's friends among ids to the group; returns those refused (not friends); fills exist. */
	private static JSONArray add(Store st, Store.Group g, Store.User by, String ids, JSONArray exist) {
		JSONArray refused = new JSONArray();
		for (String id : ids.split(",")) {
			Store.User m = st.user(id);
			if (m == null || m == by) {
				continue;
			}
			if (g.members.contains(m.id)) {
				exist.put(m.uid());
			} else if (!st.areFriends(by.id, m.id)) {
				refused.put(m.uid());
			} else if (g.members.size() < g.maxPeople) {
				g.members.add(m.id);
			}
		}
		return refused;
	}

	static JSONObject info(Store st, Store.Group g, int viewer) {
		Store.User owner = st.users.get(g.owner);
		return StubServer.json("T_User_id", String.valueOf(g.owner), "login", owner == null ? "" : owner.login,
				"id", g.gid(), "maxPeople", g.maxPeople, "nickname", g.name, "remark", g.remark, "headimg", g.headImg,
				"signature", g.signature, "gtype", g.gtype, "gState", g.muted.contains(viewer));
	}

	private static JSONObject entry(Store st, Store.Group g, int viewer) {
		JSONArray members = new JSONArray();
		for (Integer id : g.members) {
			members.put(st.users.get(id).infoJson());
		}
		return StubServer.json("_groupinfo", info(st, g, viewer), "loguserList", members);
	}

	private static String join(List<String> names) {
		StringBuilder b = new StringBuilder();
		for (String n : names) {
			b.append(b.length() == 0 ? "" : ",").append(n);
		}
		return b.toString();
	}
}
