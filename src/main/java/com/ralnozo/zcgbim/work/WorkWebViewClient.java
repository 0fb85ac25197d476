package com.ralnozo.zcgbim.work;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 工作页面的 WebViewClient：网页链接在当前页面打开，电话、邮件等链接交给系统处理
 */
public class WorkWebViewClient extends WebViewClient {
	private Context context;

	public WorkWebViewClient(Context context) {
		this.context = context;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("file:")) {
			return false;
		}
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
}
