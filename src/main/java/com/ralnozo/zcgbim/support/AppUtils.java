package com.ralnozo.zcgbim.support;

import android.content.Context;

/**
 * 公共配置与工具：接口地址、企业编号、人数上限（登录时由 Home/GetNewBaseSetting 填写）
 */
public class AppUtils {

	/** 接口地址，以 "/" 结尾 */
	public static String BASE_URL = "";
	/** 企业编号 */
	public static String enterpriseId = "";
	/** 多人通话的人数上限 */
	public static int maxRetryCount = 0;

	/**
	 * GET 请求地址的后缀：时间戳，避免取到缓存的应答
	 */
	public static String buildUrlSuffix(String urlPath) {
		return (urlPath.contains("?") ? "&" : "?") + "t=" + System.currentTimeMillis();
	}

	public static int dpToPx(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
