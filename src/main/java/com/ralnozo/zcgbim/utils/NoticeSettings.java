package com.ralnozo.zcgbim.utils;

import android.content.Context;

/**
 * “消息通知”开关：新消息通知是否响铃、振动。
 */
public class NoticeSettings {

	private static final String PREFS = "settings";
	private static final String KEY = "notice";

	public static boolean isSoundEnabled(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, true);
	}

	public static void save(boolean enabled, Context context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, enabled).commit();
	}
}
