package com.ralnozo.zcgbim.utils;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * 桌面图标上的未读数角标。
 */
public class SoundHelper {

	/**
	 * 更新角标为 count；notification 不为空时也写进通知（支持按通知计数的桌面）
	 */
	public static void updateBadge(Context context, int count, Notification notification) {
		if (count < 0) {
			count = 0;
		}
		if (notification != null) {
			notification.number = count;
		}
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ComponentName launcher = launch == null ? null : launch.getComponent();
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", launcher == null ? "" : launcher.getClassName());
		context.sendBroadcast(intent);
	}
}
