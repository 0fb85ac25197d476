package com.ralnozo.zcgbim.work;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.model.UserInfo;
import com.ralnozo.zcgbim.support.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.Store;
import stubserver.StubServer;

/** Shared steps of the work-area tests: the server, the logged-in user, waiting for the app's threads, screenshots. */
public final class WorkTestSupport {

	private WorkTestSupport() {
	}

	/** Starts the replacement server and signs in user 1 (what Login stores). */
	public static StubServer login() {
		StubServer s = StubServer.start();
		AppUtils.BASE_URL = s.baseUrl();
		Store.User su = s.store.users.get(1);
		UserInfo u = new UserInfo();
		u.setUserId(su.uid());
		u.setNickname(su.nickName);
		u.setAccount(su.login);
		u.setToken(su.token);
		u.setPcid(su.pcid);
		u.setPcUnitName(su.pcUnitName);
		u.setPzid(su.pzid);
		u.setPzUnitName(su.pzUnitName);
		AccountManager.setCurrentAccount(u);
		return s;
	}

	/** Runs the main looper until the condition holds (the app works on its own threads). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A file on the device, as a file picker hands it back (a .png is a real picture). */
	static Intent pickedFile(String name, String text) throws Exception {
		File f = new File(System.getProperty("java.io.tmpdir"), name);
		FileOutputStream out = new FileOutputStream(f);
		if (name.endsWith(".png")) {
			Bitmap b = Bitmap.createBitmap(160, 100, Bitmap.Config.ARGB_8888);
			b.eraseColor(0xff4caf50);
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		} else {
			out.write(text.getBytes("UTF-8"));
		}
		out.close();
		return new Intent().setData(Uri.fromFile(f));
	}

	/** Saves the screen as PNG into the folder named by -Dzcgbim.shots (nothing without it). */
	static void shot(Activity a, String name) throws Exception {
		String dir = System.getProperty("zcgbim.shots");
		if (dir == null) {
			return;
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View v = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
