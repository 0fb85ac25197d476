/*
 * A WebView subclass that adds no behaviour of its own; the one- and two-argument constructors
 * pass the platform's default webViewStyle attribute on to the three-argument one.
 */
package com.ralnozo.zcgbim.mall;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class PrivateWebView extends WebView {

    public PrivateWebView(Context context) {
        this(context, null, android.R.attr.webViewStyle);
    }
    public PrivateWebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }
    public PrivateWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
