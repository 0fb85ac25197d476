// Replacement server (a stand-in): company settings, login, passwords, login token, versions, PC QR login.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Random;

import stubserver.StubServer.Request;

public final class AccountApi {

	private AccountApi() {
	}

	public static void register(final StubServer s) {
		final Store st = s.store;

		s.route("Home/GetNewBaseSetting", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				if (!st.company.code.equalsIgnoreCase(r.param("com").trim())) {
					return StubServer.json("msg", "企业不存在", "IsOver", false, "BaseSet", null);
				}
				return StubServer.json("msg", "", "IsOver", true, "BaseSet", StubServer.json(
						"socketIP", "127.0.0.1", "socketPoint", s.socketPort(), "interFaceAddress", s.baseUrl(),
						"param", st.company.param.replace("{base}", s.baseUrl()), "id", st.company.id,
						"vCount", st.company.vCount, "name", st.company.name));
			}
		});

		s.route("Home/DoLogin", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User u = st.userByLogin(r.param("login"));
				if (u == null || !u.password.equals(r.param("password"))) {
					return StubServer.json("msg", "账号或密码错误", "options", null);
				}
				u.token = Store.newToken(); // a new login ends the session held elsewhere
				return StubServer.json("msg", "", "options", u.loginJson());
			}
		});

		// first login: replace the initial password
		s.route("Home/UpUserInfoPwd", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User u = st.userByLogin(r.param("login"));
				if (u == null || !u.password.equals(r.param("oldPwd"))) {
					return StubServer.json("flag", false, "msg", "原密码错误");
				}
				if (r.param("newPwd").isEmpty() || r.param("newPwd").equals(u.password)) {
					return StubServer.json("flag", false, "msg", "新密码无效");
				}
				u.password = r.param("newPwd");
				return StubServer.json("flag", true, "msg", "密码已修改");
			}
		});

		// forgotten password: SMS code, check, new password
		s.route("IMpro/NewSendMemberPwdCodeForSMS", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				String phone = r.param("Phone").trim();
				if (st.userByLogin(phone) == null) {
					return StubServer.json("options", "手机号未注册", "SendID", "");
				}
				int id = st.nextId("sms");
				String code = String.format("%06d", new Random().nextInt(1000000));
				st.table("sms").add(StubServer.json("id", id, "phone", phone, "code", code, "checked", false));
				System.err.println("stubserver: SMS code for " + phone + " is " + code);
				return StubServer.json("options", "", "SendID", String.valueOf(id));
			}
		});
		s.route("IMpro/SubCheckMemberSMSCode", new StubServer.Handler() {
			@Override
			public Object handle(Request r) throws Exception {
				JSONObject sms = st.find("sms", r.param("SendID").trim());
				if (sms == null || !sms.getString("phone").equals(r.param("Phone").trim())
						|| !sms.getString("code").equals(r.param("Code").trim())) {
					return StubServer.json("options", "验证码错误");
				}
				sms.put("checked", true);
				return StubServer.json("options", "");
			}
		});
		s.route("Admin/EditPwd", new StubServer.Handler() {
			@Override
			public Object handle(Request r) throws Exception {
				String phone = r.param("phone").trim();
				Store.User u = st.userByLogin(phone);
				boolean checked = false;
				for (JSONObject sms : st.table("sms")) {
					checked |= sms.getString("phone").equals(phone) && sms.getBoolean("checked");
				}
				if (u == null || !checked || r.param("pwd").isEmpty()) {
					return StubServer.json("flag", false, "msg", "修改失败");
				}
				u.password = r.param("pwd");
				for (JSONObject sms : st.table("sms")) {
					if (sms.getString("phone").equals(phone)) {
						sms.put("checked", false);
					}
				}
				return StubServer.json("flag", true, "msg", "密码已修改");
			}
		});

		s.route("Home/GetUserLoginToken", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User u = st.user(r.param("userid"));
				return u == null ? StubServer.json("flag", false, "token", "") : StubServer.json("flag", true, "token", u.token);
			}
		});
		s.route("Home/DoEditPhoneModel", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User u = st.user(r.param("uid"));
				if (u != null) {
					u.phoneModel = r.param("phoneModel");
					u.pushToken = r.param("token");
				}
				return StubServer.json("flag", u != null);
			}
		});
		s.route("Home/DoEditToken", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User u = st.user(r.param("userid"));
				if (u != null) {
					u.phoneModel = u.pushToken = "";
				}
				return StubServer.json("flag", u != null);
			}
		});
		s.route("Home/TodayAppCount", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				st.table("appcount").add(StubServer.json("date", Store.now()));
				return StubServer.json("flag", true, "count", st.table("appcount").size());
			}
		});
		s.route("Home/GetServerDateTime", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				return StubServer.json("time", Store.now(), "timeStmp", System.currentTimeMillis());
			}
		});
		s.route("Home/GetSimulatorInfo", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				JSONArray a = new JSONArray();
				for (JSONObject row : st.table("simulatorFiles")) {
					a.put(row.optString("path"));
				}
				return a;
			}
		});

		// the safe-api host: wipe flag and TURN servers of a company
		s.route("Home/GetAPPFlag", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				JSONObject flag = st.find("appflags", r.param("app"));
				return StubServer.json("model", StubServer.json("isFlag", flag == null ? 0 : flag.optInt("isFlag")));
			}
		});
		s.route("Home/GetAPPTrunInfo", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				return StubServer.json("list", st.company.code.equalsIgnoreCase(r.param("app")) ? st.company.turn : new JSONArray());
			}
		});
		// the versions host
		s.route("Home/GetAppVersion", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				return StubServer.json("AD_VersionCode", st.company.versionCode, "AD_VersionName", st.company.versionName,
						"AD_Remark", "", "AD_URL", st.company.apkUrl);
			}
		});

		// PC login by QR code: the PC page makes a token (Home/NewQRCode), the app scans and confirms it
		s.route("Home/NewQRCode", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				String token = Store.newToken();
				st.table("qrcodes").add(StubServer.json("id", token, "status", 0, "userid", ""));
				return StubServer.json("flag", true, "token", token);
			}
		});
		s.route("Home/SelectQRCodeByToken", new StubServer.Handler() {
			@Override
			public Object handle(Request r) throws Exception {
				JSONObject qr = st.find("qrcodes", r.param("token"));
				return qr == null ? StubServer.json("flag", false, "model", null)
						: StubServer.json("flag", true, "model", StubServer.json("status", qr.getInt("status"), "userid", qr.getString("userid")));
			}
		});
		s.route("Home/UpdQRCodeByToken", new StubServer.Handler() {
			@Override
			public Object handle(Request r) throws Exception {
				JSONObject qr = st.find("qrcodes", r.param("token"));
				Store.User u = st.user(r.param("userid"));
				if (qr == null || u == null || qr.getInt("status") >= 2) {
					return StubServer.json("flag", false);
				}
				qr.put("status", r.intParam("status", qr.getInt("status")));
				qr.put("userid", u.uid());
				return StubServer.json("flag", true);
			}
		});
	}
}
