package com.ralnozo.zcgbim.customserver.photo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.customserver.ChatSession;
import com.ralnozo.zcgbim.customserver.CustomServiceMessage;
import com.ralnozo.zcgbim.database.MessageStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import stubserver.StubServer;

/** Job: view the images of a chat in the gallery, swipe, long-press to save one. */
@RunWith(RobolectricTestRunner.class)
public class ChatGalleryTest {

	private static StubServer server;

	@BeforeClass
	public static void startServer() {
		server = StubServer.start();
	}

	private static CustomServiceMessage message(int type, String token, String thumbUrl) {
		CustomServiceMessage m = new CustomServiceMessage();
		m.setType(type);
		m.setToken(token);
		m.setFilePath(thumbUrl);
		m.setContent("text");
		m.setServerDate("2024-01-01 10:00:0" + token.length());
		return m;
	}

	/** The page's image view once it shows the downloaded file with these bytes. */
	private static View pageOf(ViewPager pager, byte[] image) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < pager.getChildCount(); i++) {
				View photo = pager.getChildAt(i).findViewById(R.id.gallery_photoview);
				Object tag = photo.getTag();
				if (tag != null && new File((String) tag).exists()
						&& Arrays.equals(image, Files.readAllBytes(new File((String) tag).toPath()))) {
					return photo;
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no page shows the image");
	}

	@Test
	public void swipeChatImagesAndSaveOne() throws Exception {
		UserInfo me = new UserInfo();
		me.setUserId("1");
		AccountManager.setCurrentAccount(me);
		byte[] first = Files.readAllBytes(new File("src/main/res/drawable/face_static_001.png").toPath());
		byte[] second = Files.readAllBytes(new File("src/main/res/drawable/face_static_002.png").toPath());
		String url1 = server.saveFile("first.png", first);
		String url2 = server.saveFile("second.png", second);
		Activity context = Robolectric.buildActivity(Activity.class).setup().get();
		ChatSession session = new ChatSession(false);
		session.setId(2);
		CustomServiceMessage tapped = null;
		for (CustomServiceMessage m : new CustomServiceMessage[] { message(2, "img-1", url1),
				message(1, "txt-11", ""), message(2, "img-222", url2) }) {
			session.setLastMessage(m);
			new MessageStore(context).saveMessage(session);
			tapped = m;
		}

		// ChatMessageViewHolder.previewImageListener on the second image
		GalleryActivity.currentMessage = tapped;
		Intent intent = new Intent().putExtra("position", "1").putExtra("isGroupChat", false).putExtra("friendid", "2");
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.gallery01);
		pageOf(pager, second);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());

		pager.setCurrentItem(0);
		View photo = pageOf(pager, first);
		photo.performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.long_click_save).performClick();
		String toast = ShadowToast.getTextOfLatestToast().toString();
		assertTrue(toast, toast.startsWith("文件已保存至"));
		assertArrayEquals(first, Files.readAllBytes(new File(toast.substring("文件已保存至".length())).toPath()));
	}

	@Test
	public void imageOfChatWithNoStoredMessagesIsShown() throws Exception {
		UserInfo me = new UserInfo();
		me.setUserId("1");
		AccountManager.setCurrentAccount(me);
		byte[] image = Files.readAllBytes(new File("src/main/res/drawable/face_static_003.png").toPath());
		GalleryActivity.currentMessage = message(2, "img-9", server.saveFile("third.png", image));
		Intent intent = new Intent().putExtra("position", "0").putExtra("isGroupChat", false).putExtra("friendid", "9");
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.gallery01);
		pageOf(pager, image);
		assertEquals(1, pager.getAdapter().getCount());
	}
}
