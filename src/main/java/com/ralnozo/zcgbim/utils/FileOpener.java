package com.ralnozo.zcgbim.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

/**
 * 用系统中能处理该类型的应用打开本地文件。
 */
public class FileOpener {

	public static void openFile(File file, Context context) {
		if (file == null || !file.exists()) {
			Toast.makeText(context, "文件不存在", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), getMimeType(file.getName()));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, "没有可以打开该文件的应用", Toast.LENGTH_SHORT).show();
		}
	}

	private static String getMimeType(String name) {
		int dot = name.lastIndexOf('.');
		if (dot >= 0) {
			String type = MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
			if (type != null) {
				return type;
			}
		}
		return "*/*";
	}
}
