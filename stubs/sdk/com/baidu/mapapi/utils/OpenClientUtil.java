// Stand-in for the Baidu map SDK class com.baidu.mapapi.utils.OpenClientUtil. There is no app store here:
// getLatestBaiduMapApp starts nothing.
package com.baidu.mapapi.utils;

import android.content.Context;
import android.util.Log;

public class OpenClientUtil {
	public static void getLatestBaiduMapApp(Context context) {
		Log.i("OpenClientUtil", "no map app download here");
	}
}
