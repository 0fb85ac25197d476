package com.ralnozo.zcgbim.webView;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.work.WorkWebViewClient;

/**
 * 网页界面：标题栏显示 title，页面加载 url
 */
public class WebViewActivity extends BaseActivity {
	protected WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view_activity);
		findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		String title = getIntent().getStringExtra("title");
		if (!TextUtils.isEmpty(title)) {
			((TextView) findViewById(R.id.tv_title)).setText(title);
		}
		webView = (WebView) findViewById(R.id.web_view);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		webView.setWebViewClient(new WorkWebViewClient(this));
		String url = pageUrl();
		if (!TextUtils.isEmpty(url)) {
			webView.loadUrl(url);
		}
	}

	protected String pageUrl() {
		return getIntent().getStringExtra("url");
	}
}
