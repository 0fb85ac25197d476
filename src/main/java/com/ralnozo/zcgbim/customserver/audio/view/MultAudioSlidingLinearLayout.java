/*
 * A LinearLayout whose interception step only delegates to LinearLayout, so touch routing matches
 * a plain LinearLayout and any change belongs there.
 */
package com.ralnozo.zcgbim.customserver.audio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class MultAudioSlidingLinearLayout extends LinearLayout {

    public MultAudioSlidingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
    }
}
