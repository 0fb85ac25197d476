package com.ralnozo.zcgbim.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * 打开中的界面列表，以及听筒模式、消息声音两个开关
 */
public class ActivityCollector {

	public static final List<Activity> activities = new ArrayList<Activity>();

	private static final String PREFS = "settings";

	public static void addActivity(Activity activity) {
		if (!activities.contains(activity)) {
			activities.add(activity);
		}
	}

	public static void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	public static boolean isEarpieceMode(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("earpieceMode", false);
	}

	public static void setEarpieceMode(boolean earpieceMode, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		editor.putBoolean("earpieceMode", earpieceMode);
		editor.commit();
	}

	public static boolean getVoiceSetting(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("voice", true);
	}

	public static void saveVoiceSetting(boolean voiceEnabled, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		editor.putBoolean("voice", voiceEnabled);
		editor.commit();
	}
}
