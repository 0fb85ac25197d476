package com.ralnozo.zcgbim.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * 聊天界面需要的权限：录音、相机、存储。
 */
public class PermissionUtils {

	public static final int REQUEST_CODE = 0x32;

	private static final String[] PERMISSIONS = { Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };

	public static boolean hasPermission(Context context) {
		for (String p : PERMISSIONS) {
			if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	public static void requestPermission(Activity activity) {
		ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE);
	}
}
