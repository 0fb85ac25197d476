package com.ralnozo.zcgbim.contacts.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round badge: a filled circle in the colour given by setBackgroundColor, with a short text
 * (such as the first character of a name) centred on it.
 */
public class CircleView extends View {
	private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String text = "";

	public CircleView(Context context) {
		super(context);
		init();
	}

	public CircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CircleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		circlePaint.setColor(Color.parseColor("#42454a"));
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
		invalidate();
	}

	/** Colours the circle; the corners outside it stay transparent. */
	@Override
	public void setBackgroundColor(int color) {
		circlePaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(cx, cy);
		canvas.drawCircle(cx, cy, radius, circlePaint);
		if (text.length() > 0) {
			textPaint.setTextSize(radius * 0.8f);
			float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
			canvas.drawText(text, cx, baseline, textPaint);
		}
	}
}
