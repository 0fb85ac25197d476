// Stand-in for the Baidu map SDK class com.baidu.mapapi.utils.route.BaiduMapRoutePlan. Route planning hands over to
// the separate map app, which isn't installed here: it starts no app and throws, as the SDK does without that app.
package com.baidu.mapapi.utils.route;

import android.content.Context;

public class BaiduMapRoutePlan {
	public static boolean openBaiduMapDrivingRoute(RouteParaOption option, Context context) {
		if (option == null || option.start == null || option.end == null) {
			throw new IllegalArgumentException("start and end points are required");
		}
		throw new IllegalStateException("the map app is not installed");
	}
}
