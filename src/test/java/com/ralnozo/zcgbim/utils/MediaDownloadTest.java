package com.ralnozo.zcgbim.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.customserver.ChatSession;
import com.ralnozo.zcgbim.customserver.CustomServiceMessage;
import com.ralnozo.zcgbim.customserver.filerecord.FileRecordActivity;
import com.ralnozo.zcgbim.database.MessageStore;
import com.ralnozo.zcgbim.friend.adapter.FriendListAdapter;
import com.ralnozo.zcgbim.friend.view.FriendQuickAlphabeticBar;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Head images and files fetched from the replacement server through the app's lists. */
@RunWith(RobolectricTestRunner.class)
public class MediaDownloadTest {

	private static StubServer server;

	@BeforeClass
	public static void startServer() {
		server = StubServer.start();
	}

	@Before
	public void login() {
		UserInfo me = new UserInfo();
		me.setUserId("1");
		AccountManager.setCurrentAccount(me);
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@Test
	public void friendListDownloadsHeadImageIntoCache() throws Exception {
		byte[] png = Files.readAllBytes(new File("src/main/res/drawable/face_static_001.png").toPath());
		String url = server.saveFile("head.png", png);
		final UserInfo friend = new UserInfo();
		friend.setUserId("2");
		friend.setNickname("同事");
		friend.setSortKey("T");
		friend.setHeadImg(url);
		List<UserInfo> friends = new ArrayList<UserInfo>();
		friends.add(friend);

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FriendListAdapter adapter = new FriendListAdapter(activity, friends, new FriendQuickAlphabeticBar(activity));
		View row = adapter.getView(0, null, new FrameLayout(activity));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return friend.getLocalHeadImg().length() > 0;
			}
		});

		assertEquals(FileUtils.getLocalPath(url), friend.getLocalHeadImg());
		assertArrayEquals(png, Files.readAllBytes(new File(friend.getLocalHeadImg()).toPath()));
		assertEquals(friend.getLocalHeadImg(), row.findViewById(R.id.headphoto).getTag());
	}

	@Test
	public void fileRecordMarksFailedDownload() throws Exception {
		CustomServiceMessage file = new CustomServiceMessage();
		file.setType(4);
		file.setToken("file-missing");
		file.setTitle(server.baseUrl() + "files/missing.doc");
		file.setServerDate("2024-01-01 10:00:00");
		ChatSession session = new ChatSession(false);
		session.setId(2);
		session.setLastMessage(file);
		Activity context = Robolectric.buildActivity(Activity.class).setup().get();
		new MessageStore(context).saveMessage(session);

		Intent intent = new Intent().putExtra("friendid", "2").putExtra("isGroupChat", false);
		FileRecordActivity activity = Robolectric.buildActivity(FileRecordActivity.class, intent).setup().get();
		final GridView grid = (GridView) activity.findViewById(R.id.myGrid);
		grid.performItemClick(null, 0, 0);
		final CustomServiceMessage record = (CustomServiceMessage) grid.getAdapter().getItem(0);
		assertEquals(1, record.getDirection());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return record.getDirection() != 1;
			}
		});

		assertEquals(2, record.getDirection());
	}
}
