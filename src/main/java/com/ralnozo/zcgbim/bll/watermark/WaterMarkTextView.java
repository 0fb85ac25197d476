package com.ralnozo.zcgbim.bll.watermark;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One watermark label of WaterMarkLinearLayout: light grey text drawn tilted across its cell.
 */
public class WaterMarkTextView extends TextView {
	private static final float ANGLE = -30f;

	public WaterMarkTextView(Context context) {
		super(context);
		init();
	}

	public WaterMarkTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setTextColor(Color.argb(40, 0, 0, 0));
		setTextSize(14);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.rotate(ANGLE, getWidth() / 2f, getHeight() / 2f);
		super.onDraw(canvas);
		canvas.restore();
	}
}
