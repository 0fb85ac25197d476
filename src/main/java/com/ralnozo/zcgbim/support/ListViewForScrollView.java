/*
 * ListView that measures itself at the full height of its rows, so it can sit inside a ScrollView
 * without scrolling on its own.
 */
package com.ralnozo.zcgbim.support;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 可以全部展开，便于放在ScrollView中
 */
public class ListViewForScrollView extends ListView {

	public ListViewForScrollView(Context context) {
		super(context);
	}

	public ListViewForScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListViewForScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			// Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can hold, so AT_MOST lets
			// the list report its full content height; if that throws, it measures with the
			// parent's spec.
			int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);
		} catch (Exception e) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			e.printStackTrace();
		}
	}
}
