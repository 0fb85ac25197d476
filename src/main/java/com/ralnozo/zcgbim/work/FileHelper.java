package com.ralnozo.zcgbim.work;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.ralnozo.zcgbim.utils.ImageUtils;
import com.ralnozo.zcgbim.utils.UriPathResolver;

/**
 * 网页选择文件：取得所选文件的本地路径；本地图片目录
 */
public class FileHelper {

	/**
	 * 选择结果 data 中文件的本地路径；没有时取选择用的 Intent 指定的输出文件（拍照）。取不到时为 ""
	 */
	public static String getSourcePath(Context context, Intent chooserIntent, Intent data) {
		Uri uri = data != null ? data.getData() : null;
		if (uri == null && chooserIntent != null) {
			uri = chooserIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		}
		if (uri == null) {
			return "";
		}
		String path = UriPathResolver.getPath(context, uri);
		return path == null ? "" : path;
	}

	public static String getImageDir() {
		return ImageUtils.cacheDir;
	}
}
