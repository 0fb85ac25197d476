package com.ralnozo.zcgbim.utils;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 文件大小：读取、上限判断、显示用的文字。
 */
public class FileSizeUtil {

	/** 可发送/上传的文件大小上限 */
	public static final long MAX_SIZE = 100L * 1024 * 1024;

	/** 文件的字节数；不存在或是目录时为 0 */
	public static long getFileSize(File file) {
		if (file == null || !file.isFile()) {
			return 0L;
		}
		return file.length();
	}

	public static boolean isOverLimit(long size) {
		return size > MAX_SIZE;
	}

	/** 如 "512B"、"1.25KB"、"3.40MB"、"1.02GB" */
	public static String formatSize(long size) {
		DecimalFormat df = new DecimalFormat("#.00");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return df.format(size / 1024.0) + "KB";
		} else if (size < 1024L * 1024 * 1024) {
			return df.format(size / (1024.0 * 1024)) + "MB";
		}
		return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
	}
}
