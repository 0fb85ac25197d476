package com.ralnozo.zcgbim.work;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ralnozo.zcgbim.webView.WebViewActivity;

/**
 * 工作链接详情：loadUrl 在页面中打开；isUseBrowser 为 true 时交给系统浏览器
 */
public class WorkMainDetail extends WebViewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getBooleanExtra("isUseBrowser", false)) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl())));
			} catch (Exception e) {
				e.printStackTrace();
			}
			finish();
		}
	}

	@Override
	protected String pageUrl() {
		return getIntent().getStringExtra("loadUrl");
	}
}
