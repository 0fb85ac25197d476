package com.ralnozo.zcgbim.mall;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class PrivateWebView extends WebView {

    public PrivateWebView(Context context) {
        this(context, null, 0);
    }
    public PrivateWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public PrivateWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
