/*
 * Application subclass that keeps a static reference to itself and prepares shared state at
 * startup. attachBaseContext installs MultiDex first. onCreate then records the display size,
 * fills the emoji table, starts X5 web core setup through QbSdk and applies a StrictMode VM
 * policy. getInstance returns null until onCreate has run.
 */
package com.ralnozo.zcgbim.support;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.os.StrictMode;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.ralnozo.zcgbim.R;
import com.tencent.smtt.sdk.QbSdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class IMApplication extends Application {
	/**
	 * Set in onCreate, so getInstance returns null before the application has been created.
	 */
	private static IMApplication instance;
	/**
	 * A LinkedHashMap keeps insertion order, so iteration goes from face 001 to face 057 in
	 * sequence.
	 */
	private Map<String, Integer> emojiMap = new LinkedHashMap<String, Integer>();

	/** 单页表情数量 */
	public static int emojiPageSize = 20;
	/** 表情总数量 */
	public static int emojiCount = 57;

	/** 手机屏幕宽度 */
	public int screenWidth = 0;
	/** 手机屏幕高度 */
	public int screenHeight = 0;

	/**
	 * synchronized only guards this read; the field is written in onCreate without the lock.
	 */
	public synchronized static IMApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		// Display.getSize gives the area available to the app, which can leave out system bars, so
		// screenHeight may be less than the physical panel height.
		WindowManager w = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();
		Point size = new Point();
		d.getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;

		initEmojiMap();

		initX5Environment();

		// 严苛模式
		applyStrictMode();
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs in attachBaseContext, before onCreate, so classes in secondary dex files can load
		// during startup.
		android.support.multidex.MultiDex.install(base);
	}

	/**
	 * 腾讯x5内核初始化
	 */
	private void initX5Environment() {
		// x5内核初始化完成的回调，为局部变量，用户可自定义
		QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {

			// Only logs whether the X5 view core loaded; onCoreInitFinished does nothing.
			@Override
			public void onViewInitFinished(boolean arg0) {
				// 用户可以获知使用的是否是x5内核
				Log.d("app", " onViewInitFinished is " + arg0);
			}

			@Override
			public void onCoreInitFinished() {
			}
		};
		// 非wifi情况下，主动下载x5内核
		QbSdk.setDownloadWithoutWifi(true);
		// x5內核初始化接口
		QbSdk.initX5Environment(getApplicationContext(), cb);
	}

	/**
	 * Returns null instead of an empty map before initEmojiMap has run; otherwise it returns the
	 * live field, so a caller's changes affect every user of the map.
	 */
	public Map<String, Integer> getEmojiMap() {
		return emojiMap.isEmpty() ? null : emojiMap;
	}

	/**
	 * Maps each bracketed text token to its drawable: 57 entries, matching emojiCount.
	 */
	private void initEmojiMap() {
		emojiMap.put("[微笑]", R.drawable.face_static_001);
		emojiMap.put("[呲牙]", R.drawable.face_static_002);
		emojiMap.put("[流泪]", R.drawable.face_static_003);
		emojiMap.put("[强]", R.drawable.face_static_004);
		emojiMap.put("[抱拳]", R.drawable.face_static_005);
		emojiMap.put("[偷笑]", R.drawable.face_static_006);
		emojiMap.put("[色]", R.drawable.face_static_007);
		emojiMap.put("[吐]", R.drawable.face_static_008);
		emojiMap.put("[可怜]", R.drawable.face_static_009);
		emojiMap.put("[愉快]", R.drawable.face_static_010);
		emojiMap.put("[鼓掌]", R.drawable.face_static_011);
		emojiMap.put("[疑问]", R.drawable.face_static_012);
		emojiMap.put("[奋斗]", R.drawable.face_static_013);
		emojiMap.put("[咒骂]", R.drawable.face_static_014);
		emojiMap.put("[阴险]", R.drawable.face_static_015);
		emojiMap.put("[发怒]", R.drawable.face_static_016);
		emojiMap.put("[握手]", R.drawable.face_static_017);
		emojiMap.put("[再见]", R.drawable.face_static_018);
		emojiMap.put("[嘘]", R.drawable.face_static_019);
		emojiMap.put("[得意]", R.drawable.face_static_020);
		emojiMap.put("[难过]", R.drawable.face_static_021);
		emojiMap.put("[尴尬]", R.drawable.face_static_022);
		emojiMap.put("[傲慢]", R.drawable.face_static_023);
		emojiMap.put("[困]", R.drawable.face_static_024);
		emojiMap.put("[惊恐]", R.drawable.face_static_025);
		emojiMap.put("[委屈]", R.drawable.face_static_026);
		emojiMap.put("[害羞]", R.drawable.face_static_027);
		emojiMap.put("[耶]", R.drawable.face_static_028);
		emojiMap.put("[晕]", R.drawable.face_static_029);
		emojiMap.put("[发呆]", R.drawable.face_static_030);
		emojiMap.put("[吓]", R.drawable.face_static_031);
		emojiMap.put("[抠鼻]", R.drawable.face_static_032);
		emojiMap.put("[睡觉]", R.drawable.face_static_033);
		emojiMap.put("[快哭了]", R.drawable.face_static_034);
		emojiMap.put("[流汗]", R.drawable.face_static_035);
		emojiMap.put("[抓狂]", R.drawable.face_static_036);
		emojiMap.put("[亲亲]", R.drawable.face_static_037);
		emojiMap.put("[吃饭]", R.drawable.face_static_038);
		emojiMap.put("[闭嘴]", R.drawable.face_static_039);
		emojiMap.put("[鄙视]", R.drawable.face_static_040);
		emojiMap.put("[大哭]", R.drawable.face_static_041);
		emojiMap.put("[哈气]", R.drawable.face_static_042);
		emojiMap.put("[恭喜]", R.drawable.face_static_043);
		emojiMap.put("[坏笑]", R.drawable.face_static_044);
		emojiMap.put("[敲打]", R.drawable.face_static_045);
		emojiMap.put("[衰]", R.drawable.face_static_046);
		emojiMap.put("[咖啡]", R.drawable.face_static_047);
		emojiMap.put("[生日蛋糕]", R.drawable.face_static_048);
		emojiMap.put("[礼物]", R.drawable.face_static_049);
		emojiMap.put("[爱心]", R.drawable.face_static_050);
		emojiMap.put("[嘴唇]", R.drawable.face_static_051);
		emojiMap.put("[心碎]", R.drawable.face_static_052);
		emojiMap.put("[玫瑰]", R.drawable.face_static_053);
		emojiMap.put("[啤酒]", R.drawable.face_static_054);
		emojiMap.put("[炸弹]", R.drawable.face_static_055);
		emojiMap.put("[便便]", R.drawable.face_static_056);
		emojiMap.put("[菜刀]", R.drawable.face_static_057);
	}

	@SuppressLint("NewApi")
	private void applyStrictMode() {
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		builder.detectFileUriExposure();
	}

}
