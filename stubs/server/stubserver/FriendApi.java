// Replacement server (a stand-in): user lookup, friends, friend requests, company contacts.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer.Request;

public final class FriendApi {

	private FriendApi() {
	}

	public static void register(final StubServer s) {
		final Store st = s.store;

		s.route("Admin/GetInfo", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User u = st.user(r.param("userid"));
				return StubServer.json("options", u == null ? null : u.infoJson());
			}
		});
		s.route("Admin/SelFrind", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User u = st.userByLogin(r.param("login"));
				return StubServer.json("options", u == null ? null : u.infoJson());
			}
		});
		// the friend list
		s.route("Admin/GetFrindsList", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User u = st.user(r.param("userid"));
				JSONArray a = new JSONArray();
				if (u != null) {
					for (Integer id : st.friendsOf(u.id)) {
						a.put(st.users.get(id).friendJson());
					}
				}
				return StubServer.json("options", a);
			}
		});
		// the new-friends list: requests waiting for this user
		s.route("Admin/GetFriendsList", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User u = st.user(r.param("userid"));
				JSONArray a = new JSONArray();
				if (u != null) {
					for (Integer id : st.requestsTo(u.id)) {
						a.put(st.users.get(id).friendJson());
					}
				}
				return StubServer.json("options", a);
			}
		});
		s.route("Admin/IsReadFlag", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User u = st.user(r.param("uid"));
				return StubServer.json("flag", u != null && u.newFriendFlag);
			}
		});
		s.route("Admin/DoChangeUserIsReadFlag", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User u = st.user(r.param("uid"));
				if (u != null) {
					u.newFriendFlag = "1".equals(r.param("Isflag").trim());
				}
				return StubServer.json("flag", u != null);
			}
		});
		s.route("Admin/RemoveApplyFriendListUserInfo", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User u = st.user(r.param("uid"));
				Store.User f = st.user(r.param("fuid"));
				boolean ok = u != null && f != null && st.requestsTo(u.id).remove(f.id);
				return StubServer.json("flag", ok);
			}
		});
		// status 2: request sent (the other side approves); status 1: now friends
		s.route("Admin/ApplyFriend", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User u = st.user(r.param("userid"));
				Store.User f = st.user(r.param("friendid"));
				if (u == null || f == null || u == f) {
					return StubServer.json("flag", false, "options", "用户不存在", "status", 0);
				}
				if (st.areFriends(u.id, f.id)) {
					return StubServer.json("flag", false, "options", "你们已经是好友", "status", 0);
				}
				if (st.requestsTo(u.id).remove(f.id) || !f.verify) {
					st.addFriends(u.id, f.id);
					st.requestsTo(f.id).remove(u.id);
					return StubServer.json("flag", true, "options", "已添加好友", "status", 1);
				}
				st.requestsTo(f.id).add(u.id);
				f.newFriendFlag = true;
				return StubServer.json("flag", true, "options", "好友申请已发送", "status", 2);
			}
		});
		s.route("Admin/DelFriend", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User u = st.user(r.param("userid"));
				Store.User f = st.user(r.param("friendid"));
				if (u == null || f == null || !st.areFriends(u.id, f.id)) {
					return StubServer.json("flag", false, "options", "删除失败");
				}
				st.removeFriends(u.id, f.id);
				return StubServer.json("flag", true, "options", "已删除好友");
			}
		});
		s.route("admin/IsFriends", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User u = st.user(r.param("userid"));
				Store.User f = st.user(r.param("friendid"));
				return StubServer.json("flag", u != null && f != null && st.areFriends(u.id, f.id));
			}
		});

		// company contacts: tid=0 the company node of the user, tid=1 the people (of a unit when pcid is given)
		s.route("admin/GetContactsList", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User me = st.user(r.param("uid"));
				JSONArray a = new JSONArray();
				if (me == null) {
					return StubServer.json("options", a);
				}
				List<Store.User> people = people(st, r.param("pcid"), "");
				if ("0".equals(r.param("tid").trim())) {
					a.put(StubServer.json("Company", st.company.name, "DepartName", me.department, "Fixed", "",
							"ID", "c" + st.company.id, "Mail", "", "NickName", st.company.name, "Phone", "",
							"Position", "", "Img", "", "Subdate", "", "UserId", 0, "Cou", people.size(),
							"Remark", "", "DepartID", "", "areaid", "", "pcid", me.pcid));
				} else {
					for (Store.User u : people) {
						a.put(contact(st, u));
					}
				}
				return StubServer.json("options", a);
			}
		});
		// contact search, 20 a page; the request's token comes back
		s.route("Admin/GetContactMemberInfoList", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				List<Store.User> found = people(st, r.param("pcid"), r.param("nick").trim());
				int size = 20;
				int pages = Math.max(1, (found.size() + size - 1) / size);
				int page = Math.max(1, r.intParam("page", 1));
				JSONArray a = new JSONArray();
				for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) {
					Store.User u = found.get(i);
					a.put(StubServer.json("companyname", st.company.name, "department", u.department, "tele", u.fixed,
							"id", u.uid(), "mail", u.mail, "nickname", u.nickName, "mobilephone", u.login, "pos", u.position,
							"headimg", u.headImg, "UserId", u.id, "con", 0, "Remark", u.remark));
				}
				return StubServer.json("pagecount", pages, "pageindex", page, "token", r.param("token"), "option", a);
			}
		});
	}

	private static List<Store.User> people(Store st, String pcid, String nick) {
		List<Store.User> out = new ArrayList<Store.User>();
		boolean byUnit = !pcid.trim().isEmpty() && !"null".equals(pcid.trim());
		for (Store.User u : st.users.values()) {
			if (byUnit && !pcid.trim().equals(u.pcid)) {
				continue;
			}
			if (!nick.isEmpty() && !u.nickName.contains(nick) && !u.login.contains(nick)) {
				continue;
			}
			out.add(u);
		}
		return out;
	}

	private static JSONObject contact(Store st, Store.User u) {
		return StubServer.json("Company", st.company.name, "DepartName", u.department, "Fixed", u.fixed, "ID", u.uid(),
				"Mail", u.mail, "NickName", u.nickName, "Phone", u.hideInfo ? "" : u.login, "Position", u.position,
				"Img", u.headImg, "Subdate", "", "UserId", u.id, "Cou", 0, "Remark", u.remark, "DepartID", "",
				"areaid", "", "pcid", u.pcid);
	}
}
