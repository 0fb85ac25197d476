/*
 * A LinearLayout for the sliding invite view; its touch interception is left to LinearLayout, so
 * it intercepts touches exactly as a plain LinearLayout does.
 */
package com.ralnozo.zcgbim.customserver.allchat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * 多人邀请 视图滑动
 */
public class MultAllSlidingLinearLayout extends LinearLayout {

    public MultAllSlidingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }
}
