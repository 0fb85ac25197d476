// Replacement server (a stand-in): the user's own profile and settings.
package stubserver;

import stubserver.StubServer.Request;

public final class PersonalApi {

	private PersonalApi() {
	}

	public static void register(final StubServer s) {
		final Store st = s.store;

		// friend requests need approval: "1" / "0"
		s.route("Admin/GetUserIsPass", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User u = st.user(r.param("userid"));
				return u == null ? "" : (u.verify ? "1" : "0");
			}
		});
		s.route("Admin/SetUserOnlineState", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User u = st.user(r.param("userid"));
				if (u == null) {
					return StubServer.json("flag", false, "msg", "设置失败");
				}
				u.verify = "1".equals(r.param("stu").trim());
				return StubServer.json("flag", true, "msg", "");
			}
		});
		// "hide my info"
		s.route("Admin/IsShowUserInfo", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User u = st.user(r.param("userid"));
				return StubServer.json("flag", u != null && u.hideInfo);
			}
		});
		s.route("Admin/SetShowInfo", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User u = st.user(r.param("userid"));
				if (u == null) {
					return StubServer.json("flag", false, "msg", "设置失败");
				}
				u.hideInfo = "1".equals(r.param("state").trim());
				return StubServer.json("flag", true, "msg", "");
			}
		});
		s.route("Admin/VerificationUserPwd", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User u = st.user(r.param("userid"));
				return StubServer.json("flag", u != null && u.password.equals(r.param("pwd")));
			}
		});
		s.route("Home/EditTuser", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User u = st.user(r.param("id"));
				if (u == null) {
					return StubServer.json("options", "Fail");
				}
				if (r.has("headimg")) {
					u.headImg = r.param("headimg");
				}
				if (r.has("gender")) {
					u.gender = r.intParam("gender", u.gender);
				}
				if (r.has("nickname")) {
					if (r.param("nickname").trim().isEmpty()) {
						return StubServer.json("options", "Fail");
					}
					u.nickName = r.param("nickname").trim();
				}
				if (r.has("Signature")) {
					u.signature = r.param("Signature");
				}
				return StubServer.json("options", "Success");
			}
		});
	}
}
