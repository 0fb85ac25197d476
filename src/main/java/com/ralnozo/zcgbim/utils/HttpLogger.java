package com.ralnozo.zcgbim.utils;

import android.util.Log;

/**
 * 记录一次 HTTP 请求：地址、耗时、应答长度。
 */
public class HttpLogger {

	private static final String TAG = "HttpLogger";

	public static void log(String url, long elapsedMillis, String response) {
		Log.d(TAG, url + " " + elapsedMillis + "ms " + (response == null ? "null" : response.length() + " chars"));
	}
}
