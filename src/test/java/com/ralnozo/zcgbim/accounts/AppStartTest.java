package com.ralnozo.zcgbim.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.ralnozo.zcgbim.MainActivity;
import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.accounts.model.UserInfo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * The app's start as the host runs it: Load, then Login against the replacement server, then MainActivity.
 * Also the README's start command (-Dtest=AppStartTest): each screen is saved under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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

		Login login = login("13800000001", "pass1");
		screenshot(login, "login");
		Intent toMain = nextStarted(login);
		assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
		assertEquals(server.store.users.get(1).token, AccountManager.getCurrentAccount().getToken());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		screenshot(main, "main");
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
}
