package com.ralnozo.zcgbim.utils;

import android.content.Context;

/**
 * “加好友需要验证”开关（本地保存一份服务器上的设置）。
 */
public class VerificationSettings {

	private static final String PREFS = "settings";
	private static final String KEY = "verification";

	public static boolean isEnabled(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, false);
	}

	public static void save(boolean enabled, Context context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, enabled).commit();
	}
}
