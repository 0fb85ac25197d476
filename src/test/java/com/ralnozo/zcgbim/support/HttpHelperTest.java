package com.ralnozo.zcgbim.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Store;
import stubserver.StubServer;

/** The backend calls that login and chat rest on, answered by the replacement server from its stored state. */
@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {

	private static StubServer server;

	@BeforeClass
	public static void startServer() {
		server = StubServer.start();
	}

	private static JSONObject baseSetting() throws Exception {
		JSONObject base = new JSONObject(HttpHelper.getApi("Home/GetNewBaseSetting?com=zxcgb")).getJSONObject("BaseSet");
		AppUtils.BASE_URL = base.getString("interFaceAddress");
		AppUtils.enterpriseId = base.getString("id");
		return base;
	}

	@Test
	public void baseSettingAndLoginAnswerFromStoredUsers() throws Exception {
		JSONObject base = baseSetting();
		assertEquals(server.im.port(), base.getInt("socketPoint"));

		JSONObject ok = new JSONObject(HttpHelper.getAppApi("Home/DoLogin?login=13800000001&password=pass1"));
		assertEquals("1", ok.getJSONObject("options").getString("ID"));
		assertEquals(server.store.users.get(1).token, ok.getJSONObject("options").getString("Token"));

		JSONObject wrong = new JSONObject(HttpHelper.getAppApi("Home/DoLogin?login=13800000001&password=nope"));
		assertTrue(wrong.isNull("options"));
		assertTrue(wrong.getString("msg").length() > 0);
	}

	@Test
	public void leaveMessageIsStoredByTheServer() throws Exception {
		baseSetting();
		JSONObject answer = new JSONObject(HttpHelper.postLeaveMessage("0100", "1", "2", "你好", "0"));
		String token = answer.getString("token");
		assertEquals(32, token.length());
		Store.Message held = null;
		for (Store.Message m : server.store.messages) {
			if (token.equals(m.token)) held = m;
		}
		assertEquals("你好", held.text);
		assertEquals(2, held.to);
	}

	@Test
	public void phoneModelWithASpaceReachesTheServer() throws Exception {
		baseSetting();
		UserInfo me = new UserInfo();
		me.setUserId("1");
		AccountManager.setCurrentAccount(me);
		HttpHelper.postPhoneModel("reg1", "Sony Ericsson"); // as a push receiver does with Build.MANUFACTURER
		Store.User u = server.store.users.get(1);
		long end = System.currentTimeMillis() + 5000;
		while (!"reg1".equals(u.pushToken) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals("Sony Ericsson", u.phoneModel);
		assertEquals("reg1", u.pushToken);
	}
}
