// Replacement server (a stand-in): the user's own profile and settings, and the about/introduce pages.
package stubserver;

import stubserver.StubServer.Request;

public final class PersonalApi {

	private PersonalApi() {
	}

	private static StubServer.Reply page(String title, String text) {
		String html = "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title + "</h3><p>" + text + "</p></body></html>";
		return new StubServer.Reply(200, "text/html; charset=utf-8", html.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	public static void register(final StubServer s) {
		final Store st = s.store;

		// the personal pages' 关于我们 and 功能介绍 (WebViewActivity): plain HTML from the company and its version
		s.route("Home/AboutUs", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				return page("关于我们", st.company.name + "，版本 " + st.company.versionName);
			}
		});
		s.route("Home/Introduce", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				return page("功能介绍", st.company.name + "的办公平台 " + st.company.versionName + "：聊天、通讯录、群组、通知、日程、工作日志与考勤。");
			}
		});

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
