/*
 * A LinearLayout that passes touch interception straight to LinearLayout, so it intercepts and
 * lays out exactly like its parent class.
 */
package com.ralnozo.zcgbim.customserver.video.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class MultVideoSlidingLinearLayout extends LinearLayout {

    public MultVideoSlidingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }
}
