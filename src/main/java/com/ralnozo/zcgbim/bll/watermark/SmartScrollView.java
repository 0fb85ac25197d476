/*
 * Reports when the scroll view reaches its top or bottom edge to one registered listener. Two
 * flags hold the edge state and are set on every over-scroll callback, or on each scroll change on
 * older platforms. notifyListener then fires at most one callback per event, and top wins over
 * bottom.
 */
package com.ralnozo.zcgbim.bll.watermark;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class SmartScrollView extends ScrollView {

	private boolean atTop = true;
	
	private boolean atBottom = false;
	
	private ScrollListener scrollListener;
	
	public interface ScrollListener {
		
		void onScrollToTop();
		
		void onScrollToBottom();
	}
	
	public SmartScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setScanScrollChangedListener(ScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}
		
	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		// A scrollY of 0 means clampedY marks the top edge; a clamp at any other offset is taken
		// as the bottom.
		if (scrollY == 0) {
			atTop = clampedY;
			atBottom = false;
		} else {
			atTop = false;
			atBottom = clampedY;
		}
		notifyListener();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Below API level 9 the framework never calls onOverScrolled, so the edge is worked out
		// from the offset instead.
		if (Build.VERSION.SDK_INT < 9) {
			if (getScrollY() == 0) {
				atTop = true;
				atBottom = false;
			} else if (getScrollY() + getHeight() - getPaddingTop() - getPaddingBottom() == getChildAt(0).getHeight()) {
				atBottom = true;
				atTop = false;
			} else {
				atTop = false;
				atBottom = false;
			}
			notifyListener();
		}
	}
	
	private void notifyListener() {
		if (atTop) {
			if (scrollListener != null) {
				scrollListener.onScrollToTop();
			}
		} else if (atBottom) {
			if (scrollListener != null) {
				scrollListener.onScrollToBottom();
			}
		}
	}
}
