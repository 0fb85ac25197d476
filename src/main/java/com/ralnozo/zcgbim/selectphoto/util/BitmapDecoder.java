package com.ralnozo.zcgbim.selectphoto.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * 已选图片列表，以及从文件解码图片（原图、缩小、按拍摄方向旋转）
 */
public class BitmapDecoder {

	/** 当前选中的图片，选图各界面共用 */
	public static List<PhotoItem> selectedPhotos = new ArrayList<PhotoItem>();

	/** 缩小解码时长边的上限（像素） */
	private static final int MAX_SIDE = 1024;

	public static void clearSelection() {
		selectedPhotos.clear();
	}

	/** 发送前解码：缩小并按拍摄方向转正 */
	public static Bitmap decodeBitmap(String path) {
		return decodeRotated(path);
	}

	/** 原尺寸解码 */
	public static Bitmap decodeFull(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/** 按 2 的幂缩小，使长边不超过上限 */
	public static Bitmap decodeScaled(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/** 缩小解码后按 EXIF 方向旋转 */
	public static Bitmap decodeRotated(String path) {
		Bitmap bitmap = decodeScaled(path);
		if (bitmap == null) {
			return null;
		}
		int degree = 0;
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				degree = 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				degree = 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				degree = 270;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (degree == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
