package com.ralnozo.zcgbim.customserver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.friend.FriendCache;
import com.ralnozo.zcgbim.support.AppUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Job: open a chat, leave it, open it again: its history is still there. */
@RunWith(RobolectricTestRunner.class)
public class ChatHistoryTest {

	private static StubServer server;

	@BeforeClass
	public static void startServer() {
		server = StubServer.start();
	}

	private static ListView openChat(Intent intent) {
		CustomServiceListDetail chat = Robolectric.buildActivity(CustomServiceListDetail.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) chat.findViewById(R.id.custom_service_detail_listView);
	}

	@Test
	public void reopenedChatStillShowsItsHistory() {
		AppUtils.BASE_URL = server.baseUrl();
		UserInfo me = new UserInfo();
		me.setUserId("3");
		AccountManager.setCurrentAccount(me);
		UserInfo lina = new UserInfo();
		lina.setUserId("2");
		lina.setNickname("李娜");
		FriendCache.addFriend(lina);
		ChatSession session = new ChatSession(false);
		session.setId(2);
		for (String text : new String[] { "你好", "明天见" }) {
			CustomServiceMessage m = new CustomServiceMessage();
			m.setType(1);
			m.setContent(text);
			m.setToken("t-" + text);
			m.setFromUserId("2");
			m.setServerDate("2024-01-01 10:00:0" + text.length());
			m.setTimestamp(text.length());
			session.getMessages().add(m);
		}
		List<ChatSession> sessions = new ArrayList<ChatSession>();
		sessions.add(session);
		ChatSessionManager.setSessions(sessions);

		// the messages tab's row of 李娜
		Intent intent = new Intent().putExtra("userid", 2).putExtra("toNickName", "李娜").putExtra("isGroupChat", false);
		ActivityController<CustomServiceListDetail> first =
				Robolectric.buildActivity(CustomServiceListDetail.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, ((ListView) first.get().findViewById(R.id.custom_service_detail_listView)).getAdapter().getCount());
		first.get().finish();
		first.pause().stop().destroy();

		ListView list = openChat(intent);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("明天见", ((CustomServiceMessage) list.getAdapter().getItem(1)).getContent());
	}
}
