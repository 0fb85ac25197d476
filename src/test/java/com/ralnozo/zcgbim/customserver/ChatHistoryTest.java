package com.ralnozo.zcgbim.customserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Jobs: open a chat, leave it, open it again: its history is still there; its voices download; clear it, after the password. */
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

	@Test
	public void clearingTheHistoryKeepsThePasswordOutOfTheAddress() throws Exception {
		AppUtils.BASE_URL = server.baseUrl();
		UserInfo me = new UserInfo();
		me.setUserId("3");
		AccountManager.setCurrentAccount(me);
		ShadowLog.clear();
		// chat info of 李娜 → 清空聊天记录: the password is asked for first
		Intent intent = new Intent().putExtra("friendid", "2").putExtra("isGroupChat", false);
		CustomServiceListDetailInfo info = Robolectric.buildActivity(CustomServiceListDetailInfo.class, intent).setup().get();
		info.findViewById(R.id.detail_info_delete_message_text).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content)).setText("pass3");
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_left_btn).performClick();
		for (int i = 0; i < 100 && !info.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertTrue(info.isFinishing());
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains("pass3"));
		}
	}

	@Test
	public void voiceDownloadLandsInItsOwnMessageWhenTheRowIsReused() throws Exception {
		AppUtils.BASE_URL = server.baseUrl();
		UserInfo me = new UserInfo();
		me.setUserId("3");
		AccountManager.setCurrentAccount(me);
		ChatSession session = new ChatSession(false);
		session.setId(2);
		CustomServiceMessage voice = new CustomServiceMessage(), text = new CustomServiceMessage();
		voice.setType(3);
		voice.setToUserId(server.saveFile("hi.amr", "#!AMR hi".getBytes("UTF-8")));
		voice.setSortOrder(1);
		text.setType(1);
		text.setContent("好的");
		for (CustomServiceMessage m : new CustomServiceMessage[] { voice, text }) {
			m.setToken("t-" + m.getType());
			m.setFromUserId("2");
			m.setServerDate("2024-01-01 10:00:0" + m.getType());
			m.setTimestamp(m.getType());
			session.getMessages().add(m);
		}
		List<ChatSession> sessions = new ArrayList<ChatSession>();
		sessions.add(session);
		ChatSessionManager.setSessions(sessions);
		Intent intent = new Intent().putExtra("userid", 2).putExtra("toNickName", "李娜").putExtra("isGroupChat", false);
		CustomServiceListDetail chat = Robolectric.buildActivity(CustomServiceListDetail.class, intent).create().start().resume().get();
		ListView list = (ListView) chat.findViewById(R.id.custom_service_detail_listView); // not laid out yet: no row is bound

		// a row shows the voice and starts its download; scrolled, the same row shows the text before the download ends
		int voiceRow = list.getAdapter().getItem(0) == voice ? 0 : 1;
		View row = list.getAdapter().getView(voiceRow, null, list);
		list.getAdapter().getView(1 - voiceRow, row, list);
		for (int i = 0; i < 100 && voice.getThumbnail().isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertFalse(voice.getThumbnail().isEmpty());
		assertEquals("", text.getThumbnail());
	}
}
