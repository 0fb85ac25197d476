// Stand-in for the QR scanner activity com.karics.library.zxing.android.CaptureActivity (a camera is a device that
// isn't here). It decodes with zxing the QR code in the image file named by the JVM system property
// `zcgbim.scan.image` and returns its text as the extra "codedContent" with RESULT_OK; with no readable code it
// finishes with RESULT_CANCELED.
package com.karics.library.zxing.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

public class CaptureActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String text = decode(System.getProperty("zcgbim.scan.image", ""));
		if (text != null) {
			Intent data = new Intent();
			data.putExtra("codedContent", text);
			setResult(RESULT_OK, data);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	private static String decode(String path) {
		if (path.length() == 0) {
			return null;
		}
		String text = null;
		try {
			Bitmap bitmap;
			InputStream in = new FileInputStream(path);
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
			if (bitmap != null) {
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				int[] pixels = new int[width * height];
				bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
				text = decode(width, height, pixels);
			}
		} catch (Exception e) {
			text = null;
		}
		return text != null ? text : decodeWithImageIo(path);
	}

	private static String decode(int width, int height, int[] pixels) {
		try {
			BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
			Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
			hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
			hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
			Result result = new QRCodeReader().decode(binary, hints);
			return result.getText();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * When the Android bitmap decoder gives no pixels or fails (on a host JVM), reads the file with the JVM's own image
	 * reader, if there is one.
	 */
	private static String decodeWithImageIo(String path) {
		try {
			Object image = Class.forName("javax.imageio.ImageIO").getMethod("read", File.class).invoke(null, new File(path));
			if (image == null) {
				return null;
			}
			int width = (Integer) image.getClass().getMethod("getWidth").invoke(image);
			int height = (Integer) image.getClass().getMethod("getHeight").invoke(image);
			int[] pixels = (int[]) image.getClass()
					.getMethod("getRGB", int.class, int.class, int.class, int.class, int[].class, int.class, int.class)
					.invoke(image, 0, 0, width, height, null, 0, width);
			return decode(width, height, pixels);
		} catch (Throwable e) {
			return null;
		}
	}
}
