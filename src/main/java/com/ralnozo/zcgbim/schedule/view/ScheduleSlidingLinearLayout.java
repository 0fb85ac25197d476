/*
 * A LinearLayout whose touch-interception override just defers to the default, so it behaves like
 * a plain LinearLayout inflated from XML.
 */
package com.ralnozo.zcgbim.schedule.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class ScheduleSlidingLinearLayout extends LinearLayout {



	public ScheduleSlidingLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev);
	}


}
