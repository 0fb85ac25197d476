/*
 * A LinearLayout whose touch interception simply defers to the default behaviour, built only
 * through the XML inflation constructor.
 */
package com.ralnozo.zcgbim.friend.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class FriendSlidingLinearLayout extends LinearLayout {
	public FriendSlidingLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev);
	}

}
