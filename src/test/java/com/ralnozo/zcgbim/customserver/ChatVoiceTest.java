package com.ralnozo.zcgbim.customserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ralnozo.zcgbim.MainActivity;
import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.Login;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.friend.FriendCache;
import com.ralnozo.zcgbim.group.GroupManager;
import com.ralnozo.zcgbim.push.PushService;
import com.ralnozo.zcgbim.support.AppUtils;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.voice.ContinuousRecorder;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.ImServer;
import stubserver.StubServer;

/** Job: voice playback in the chat with 李娜: order play, and intercom mode (continuous talk, her voices as they come). */
@RunWith(RobolectricTestRunner.class)
public class ChatVoiceTest {

	private static StubServer server;

	@BeforeClass
	public static void startServer() {
		server = StubServer.start();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The chat's row of the voice at the URL, once downloaded (the loader works in real time); -1 after a few seconds. */
	private static int downloaded(ListView list, String url) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			idle();
			for (int r = 0; r < list.getAdapter().getCount(); r++) {
				CustomServiceMessage m = (CustomServiceMessage) list.getAdapter().getItem(r);
				if (url.equals(m.getToUserId()) && !m.getThumbnail().isEmpty()) return r;
			}
			Thread.sleep(100);
		}
		return -1;
	}

	private static String thumb(ListView list, int row) {
		return ((CustomServiceMessage) list.getAdapter().getItem(row)).getThumbnail();
	}

	@Test
	public void orderPlayAndIntercomTalk() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final List<DataSource> played = new ArrayList<DataSource>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(1000, 0); // each voice lasts a second
		});
		// 李娜 left 王强 two voices; she is online on the IM socket
		AppUtils.BASE_URL = server.baseUrl();
		String v1 = server.saveFile("one.amr", "#!AMR 1".getBytes("UTF-8"));
		String v2 = server.saveFile("two.amr", "#!AMR 2".getBytes("UTF-8"));
		HttpHelper.postLeaveMessage("0101", "2", "3", v1, "1");
		HttpHelper.postLeaveMessage("0101", "2", "3", v2, "1");
		new URL(server.baseUrl() + "Home/DoLogin?login=13800000002&password=pass2").openStream().close();
		Socket lina = new Socket("127.0.0.1", server.socketPort());
		lina.setSoTimeout(200);
		Writer toServer = new OutputStreamWriter(lina.getOutputStream(), "UTF-8");
		toServer.write(ImServer.DELIMITER + "0000" + ImServer.f20("2") + server.store.user("2").token);
		toServer.flush();

		// 王强 logs in, and opens the chat from the messages tab
		FriendCache.needsRefresh = true;
		GroupManager.needsRefresh = true;
		ChatSessionManager.isEnabled = true;
		AccountManager.setCurrentAccount(new UserInfo());
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.login_name_edittext)).setText("13800000003");
		((EditText) login.findViewById(R.id.login_password_edittext)).setText("pass3");
		login.findViewById(R.id.login_btn).performClick();
		Intent toMain = null;
		for (int i = 0; i < 100 && toMain == null; i++) {
			idle();
			toMain = shadowOf(login).getNextStartedActivity();
			Thread.sleep(100);
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
		ServiceController<PushService> push = null;
		for (Intent next; (next = shadowOf(main).getNextStartedService()) != null; ) {
			if (PushService.class.getName().equals(next.getComponent().getClassName())) {
				push = Robolectric.buildService(PushService.class, next).create().startCommand(0, 1);
			}
		}
		ListView chats = (ListView) main.findViewById(R.id.custom_service_listView);
		Intent toChat = null;
		for (int i = 0; i < 100 && toChat == null; i++) {
			idle();
			for (int r = 0; chats.getAdapter() != null && r < chats.getAdapter().getCount() && toChat == null; r++) {
				chats.performItemClick(null, r, 0);
				Intent next = shadowOf(main).getNextStartedActivity();
				if (next != null && next.getIntExtra("userid", 0) == 2) toChat = next;
			}
			Thread.sleep(100);
		}
		ActivityController<CustomServiceListDetail> chatController = Robolectric.buildActivity(CustomServiceListDetail.class, toChat).setup();
		CustomServiceListDetail chat = chatController.get();
		ListView list = (ListView) chat.findViewById(R.id.custom_service_detail_listView);
		int first = downloaded(list, v1), second = downloaded(list, v2);
		assertTrue(first >= 0 && second == first + 1);

		// long-press the first voice → 顺序播放: it plays, and when it ends, the next one
		list.getOnItemLongClickListener().onItemLongClick(list, null, first, first);
		ShadowDialog.getLatestDialog().findViewById(R.id.long_click_order_play).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(Arrays.asList(DataSource.toDataSource(thumb(list, first)), DataSource.toDataSource(thumb(list, second))), played);

		// chat info → 对讲模式; back in the chat, 连续对讲 records until tapped again, and the voice goes out to 李娜
		chat.findViewById(R.id.btn_right).performClick();
		Intent toInfo = shadowOf(chat).getNextStartedActivity();
		chatController.pause();
		Robolectric.buildActivity(CustomServiceListDetailInfo.class, toInfo).setup().get()
				.findViewById(R.id.detail_info_intercom_text).performClick();
		chatController.resume();
		View talk = chat.findViewById(R.id.id_recorder_button_continuous);
		if (talk.getVisibility() != View.VISIBLE) chat.findViewById(R.id.custom_service_detail_bottom_voice).performClick();
		talk.performClick();
		idle();
		Thread.sleep(1300); // the button times the recording in real time
		idle();
		Files.write(new File(ContinuousRecorder.getInstance().getOutputPath()).toPath(), "#!AMR 3".getBytes("UTF-8")); // the microphone's sound
		talk.performClick();
		String heard = "";
		char[] buf = new char[4096];
		Reader fromServer = new InputStreamReader(lina.getInputStream(), "UTF-8");
		for (int i = 0; i < 50 && !heard.contains("1100"); i++) {
			idle();
			try {
				int n = fromServer.read(buf);
				if (n > 0) heard += new String(buf, 0, n);
			} catch (SocketTimeoutException e) {
				// nothing yet
			}
		}
		assertTrue(heard, heard.contains("1100" + ImServer.f20("3") + ImServer.f20("2")));
		String token = heard.substring(heard.indexOf("1100") + 44).trim();
		assertEquals("0101", server.store.message(token).type);
		assertTrue(CustomServiceListDetail.isIntercomMode);

		// she talks back: her voice is fetched and played as it comes
		String v4 = server.saveFile("four.amr", "#!AMR 4".getBytes("UTF-8"));
		String sent = HttpHelper.postLeaveMessage("0101", "2", "3", v4, "1");
		toServer.write(ImServer.DELIMITER + "0100" + ImServer.f20("2") + ImServer.f20("3") + new org.json.JSONObject(sent).getString("token"));
		toServer.flush();
		int hers = downloaded(list, v4);
		assertTrue(hers >= 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the rows bind again
		assertEquals(DataSource.toDataSource(thumb(list, hers)), played.get(played.size() - 1));
		lina.close();
		chatController.pause(); // leaves intercom mode
		push.destroy();
	}
}
