package com.ralnozo.zcgbim.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

/**
 * 音视频通话需要的相机、麦克风权限。
 */
public class ChatPermission {

	public static final int REQUEST_CODE = 0x31;

	private static final String[] PERMISSIONS = { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };

	public static boolean isGranted(Context context) {
		for (String p : PERMISSIONS) {
			if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/** 在界面中申请权限；不是界面时提示到设置中开启 */
	public static void requestPermission(Context context) {
		if (context instanceof Activity) {
			ActivityCompat.requestPermissions((Activity) context, PERMISSIONS, REQUEST_CODE);
		} else {
			Toast.makeText(context, "请在设置中允许使用相机和麦克风", Toast.LENGTH_SHORT).show();
		}
	}
}
