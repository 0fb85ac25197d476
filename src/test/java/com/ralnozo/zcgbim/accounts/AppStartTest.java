package com.ralnozo.zcgbim.accounts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.ListView;

import com.ralnozo.zcgbim.MainActivity;
import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.customserver.ChatSessionManager;
import com.ralnozo.zcgbim.friend.FriendCache;
import com.ralnozo.zcgbim.friend.FriendNewActivity;
import com.ralnozo.zcgbim.friend.FriendPersinalInformation;
import com.ralnozo.zcgbim.group.GroupManager;
import com.ralnozo.zcgbim.personal.PersonalMainSetting;
import com.ralnozo.zcgbim.push.NewsListener;
import com.ralnozo.zcgbim.push.PushService;
import com.ralnozo.zcgbim.push.Service2;
import com.ralnozo.zcgbim.support.AppUtils;
import com.ralnozo.zcgbim.support.HttpHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.Store;
import stubserver.StubServer;

/**
 * The app's start as the host runs it: Load, then Login against the replacement server, then MainActivity.
 * Also the README's start command (-Dtest=AppStartTest): each screen is saved under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class AppStartTest {

	private static StubServer server;

	@BeforeClass
	public static void startServer() {
		server = StubServer.start();
	}

	/** Runs the main looper until the activity starts another one, or fails after a few seconds. */
	static Intent nextStarted(Activity activity) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(100);
		}
		return null;
	}

	static void screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** Whether a shown TextView of the current page holds the text. */
	private static boolean shows(View view, String text, MainActivity main) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (page.getLeft() - pager.getScrollX() == 0 && holds(page, text)) return true;
		}
		return false;
	}

	private static boolean holds(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) return false;
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (holds(((ViewGroup) view).getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	private static Login login(String name, String password) throws Exception {
		AccountManager.setCurrentAccount(new UserInfo());
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.login_name_edittext)).setText(name);
		((EditText) login.findViewById(R.id.login_password_edittext)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		return login;
	}

	@Test
	public void splashOpensLoginAndRightPasswordOpensMain() throws Exception {
		Load load = Robolectric.buildActivity(Load.class).setup().get();
		screenshot(load, "load");
		Intent toLogin = nextStarted(load);
		assertEquals(Login.class.getName(), toLogin.getComponent().getClassName());

		// A message that 李娜 left for 王强 while he was away: the messages tab lists it.
		AppUtils.BASE_URL = server.baseUrl();
		HttpHelper.postLeaveMessage("0100", "2", "3", "下午开会", "0");

		// As in a new process: other tests of this JVM may have loaded friends and groups already.
		FriendCache.needsRefresh = true;
		GroupManager.needsRefresh = true;
		ChatSessionManager.isEnabled = true;
		Login login = login("13800000003", "pass3");
		screenshot(login, "login");
		Intent toMain = nextStarted(login);
		assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
		assertEquals(server.store.users.get(3).token, AccountManager.getCurrentAccount().getToken());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		screenshot(main, "main");

		// Each tab shows the user's data from the server: work, messages, learn, friends, me.
		int[] tabs = {R.id.main_bottom_message, R.id.main_bottom_friend, R.id.main_bottom_learn, R.id.main_bottom_address, R.id.main_bottom_me};
		String[] shown = {"欢迎使用办公平台", "下午开会", "关于规范差旅报销的通知", "李娜", "王强"};
		for (int t = 0; t < tabs.length; t++) {
			main.findViewById(tabs[t]).performClick();
			boolean found = false;
			for (int i = 0; i < 100 && !found; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				found = shows(((ViewPager) main.findViewById(R.id.pager)).getChildAt(0).getRootView(), shown[t], main);
				if (!found) Thread.sleep(100);
			}
			screenshot(main, "tab" + t);
			assertTrue(shown[t], found);
		}

		// MainActivity starts the push service; the host creates it, and it logs in on the IM socket and keeps its heartbeat.
		Intent service = null;
		for (int i = 0; i < 100 && service == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(main).getNextStartedService();
			if (next != null && PushService.class.getName().equals(next.getComponent().getClassName())) service = next;
			Thread.sleep(100);
		}
		assertNotNull(service);
		final List<String> heard = new CopyOnWriteArrayList<String>();
		NewsListener listener = new NewsListener() {
			@Override
			public void onNewsReceived(String message) {
				heard.add(message);
			}
		};
		PushService.addMessageListener(listener);
		ServiceController<PushService> push = Robolectric.buildService(PushService.class, service).create().startCommand(0, 1);
		for (int i = 0; i < 100 && !heard.toString().contains("1999"); i++) Thread.sleep(100);
		PushService.removeMessageListener(listener);
		assertTrue(server.im.isOnline("3"));
		assertTrue(heard.toString().contains("1999"));
		push.destroy();

		// Logging out from the settings returns to Login.
		PersonalMainSetting settings = Robolectric.buildActivity(PersonalMainSetting.class).setup().get();
		settings.findViewById(R.id.personal_main_setting_exit).performClick();
		assertEquals(Login.class.getName(), nextStarted(settings).getComponent().getClassName());
		assertEquals("", AccountManager.getCurrentAccount().getUserId());
	}

	@Test
	public void newerVersionIsDownloadedAndAnUnsignedOneNotInstalled() throws Exception {
		byte[] apk = "not a signed package".getBytes("UTF-8");
		server.store.company.apkUrl = server.saveFile("ZCGB_IM.apk", apk);
		server.store.company.versionCode = 2;
		try {
			AccountManager.setCurrentAccount(new UserInfo());
			Login login = Robolectric.buildActivity(Login.class).setup().get();
			for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(100);
			}
			AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
			update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// the download is saved, the signature check refuses it and closes the progress; nothing is installed
			for (int i = 0; i < 100 && (ShadowDialog.getLatestDialog() == update || ShadowDialog.getLatestDialog().isShowing()); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(100);
			}
			assertArrayEquals(apk, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "update/ZCGB_IMupdata.apk").toPath()));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertNull(shadowOf(login).getNextStartedActivity());
		} finally {
			server.store.company.versionCode = 1;
			server.store.company.apkUrl = "";
		}
	}

	@Test
	public void wrongPasswordAndEmptyNameShowTheAppsMessage() throws Exception {
		Login empty = login("", "pass1");
		assertNotNull(ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(empty));

		ShadowToast.reset();
		Login wrong = login("13800000001", "wrong");
		assertNull(nextStarted(wrong));
		assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
	}

	@Test
	public void firstLoginSetsAPasswordWithSymbolsThatThenLogsIn() throws Exception {
		Store.User zhao = server.store.userByLogin("13800000004");
		try {
			Intent toChange = nextStarted(login("13800000004", "123"));
			assertEquals(ChangeInitPassword.class.getName(), toChange.getComponent().getClassName());
			ChangeInitPassword change = Robolectric.buildActivity(ChangeInitPassword.class, toChange).setup().get();
			((EditText) change.findViewById(R.id.new_password)).setText("a&b c#1");
			((EditText) change.findViewById(R.id.confirm_password)).setText("a&b c#1");
			change.onbntZCxx(null);
			for (int i = 0; i < 100 && !change.isFinishing(); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(100);
			}
			assertEquals("a&b c#1", zhao.password);
			Intent toMain = nextStarted(login("13800000004", "a&b c#1"));
			assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
		} finally {
			zhao.password = "123";
		}
	}

	/** Clicks a friend profile's button and leaves the screen before the server answers. */
	private static void clickAndLeave(UserInfo friend, int button) throws Exception {
		FriendPersinalInformation.friend = friend;
		ActivityController<FriendPersinalInformation> profile = Robolectric.buildActivity(FriendPersinalInformation.class).setup();
		synchronized (server.store) {
			profile.get().findViewById(button).performClick();
			Thread.sleep(300);
			profile.pause().stop().destroy();
		}
	}

	@Test
	public void friendDeletedAndAddedFromTheProfileEvenWhenLeftBeforeTheAnswer() throws Exception {
		FriendCache.needsRefresh = true;
		Intent toMain = nextStarted(login("13800000001", "pass1"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
		main.findViewById(R.id.main_bottom_address).performClick();
		for (int i = 0; i < 100 && FriendCache.needsRefresh; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		// deleting 王强 and adding him again (he needs no approval), each time leaving before the answer
		UserInfo wang = FriendCache.findFriend("3").copy();
		try {
			clickAndLeave(wang, R.id.friend_info_delete_textview);
			for (int i = 0; i < 50 && FriendCache.hasFriend("3"); i++) Thread.sleep(100);
			assertFalse(FriendCache.hasFriend("3"));
			clickAndLeave(wang, R.id.friend_info_add_textview);
			for (int i = 0; i < 50 && !FriendCache.hasFriend("3"); i++) Thread.sleep(100);
			assertTrue(FriendCache.hasFriend("3"));
		} finally {
			if (!server.store.areFriends(1, 3)) server.store.addFriends(1, 3);
		}
	}

	@Test
	public void acceptedFriendRequestStaysAddedWhenItsRowIsBoundAgain() throws Exception {
		AppUtils.BASE_URL = server.baseUrl();
		server.store.requestsTo(3).add(4); // 赵敏 asked 王强 to be friends
		UserInfo me = new UserInfo();
		me.setUserId("3");
		AccountManager.setCurrentAccount(me);
		FriendNewActivity requests = Robolectric.buildActivity(FriendNewActivity.class).setup().get();
		ListView list = (ListView) requests.findViewById(R.id.friend_new_list);
		for (int i = 0; i < 100 && list.getChildCount() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		View row = list.getChildAt(0);
		TextView add = (TextView) row.findViewById(R.id.confirm_textview);
		add.performClick();
		for (int i = 0; i < 100 && !"已添加".contentEquals(add.getText()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		try {
			assertTrue(server.store.areFriends(3, 4));
			list.getAdapter().getView(0, row, list); // scrolled away and back: the row is bound again
			assertEquals("已添加", add.getText().toString());
			assertFalse(add.isEnabled());
		} finally {
			server.store.removeFriends(3, 4);
		}
	}

	@Test
	public void pushWatchdogStopsWithItsService() throws Exception {
		// Service2 restarts the push service while it is gone; PushService stops it when it stops itself
		ServiceController<Service2> watchdog = Robolectric.buildService(Service2.class).create();
		Intent restart = null;
		for (int i = 0; i < 100 && restart == null; i++) {
			restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			Thread.sleep(50);
		}
		assertEquals(PushService.class.getName(), restart.getComponent().getClassName());
		watchdog.destroy();
		Thread.sleep(3500); // its round ends
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		Thread.sleep(3500);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}
}
