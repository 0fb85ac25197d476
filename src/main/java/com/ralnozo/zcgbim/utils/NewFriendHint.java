package com.ralnozo.zcgbim.utils;

import android.content.Context;

/**
 * 第一次进入时显示的提示（还没有同事时提示添加）只显示一次。
 */
public class NewFriendHint {

	private static final String PREFS = "settings";
	private static final String KEY = "firstEnter";

	public static boolean isFirstEnter(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, true);
	}

	public static void setFirstEnter(boolean firstEnter, Context context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, firstEnter).commit();
	}
}
