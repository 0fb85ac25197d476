/*
 * Custom view that draws a circular progress ring, with a percentage in the centre and up to two
 * optional hint lines above and below it. onDraw recomputes every size from the current view size
 * on each pass and uses the shorter side, so the ring stays circular. setProgress redraws at once
 * on the UI thread, while setProgressNotInUiThread uses postInvalidate for calls from other
 * threads. Setting the maximum or a hint does not redraw on its own.
 */
package com.ralnozo.zcgbim.support;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.ralnozo.zcgbim.R;

/**
 * 圆圈进度条控件
 */
public class CircleProgressView extends View {

	private final RectF arcBounds;
	private String hint2;
	private String hint1;
	private final Paint paint;
	private int maxProgress = 100;
	private int progress = 0;

	private final Context context;

	private final int ringStrokeWidth = 8;
	private final int textStrokeWidth = 2;

	public CircleProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.arcBounds = new RectF();
		this.paint = new Paint();
	}

	@Override
	protected void onDraw(Canvas c) {

		super.onDraw(c);
		int width = this.getWidth();
		int height = this.getHeight();
		int rw;
		int rh;

		// Draws in a square of the shorter side, anchored top-left; for example, a 300x200 view
		// draws in a 200x200 square.
		if (width != height) {
			int min = Math.min(width, height);
			rw = min;
			rh = min;
		} else {
			rw = width;
			rh = height;
		}

		int center = rw / 2;

		this.paint.setAntiAlias(true);
		this.paint.setColor(Color.LTGRAY);// 设置画笔的颜色
		c.drawColor(Color.TRANSPARENT);// 设置背景颜色
		this.paint.setStrokeWidth(ringStrokeWidth);// 设置圆环的宽度
		this.paint.setStyle(Paint.Style.STROKE);// 设置空心

		// Inset by half the 8 px stroke (4 px), so the ring is not clipped at the edges.
		int offset = ringStrokeWidth / 2;
		arcBounds.left = offset + 0;
		arcBounds.top = offset;// 上方
		arcBounds.right = rw - offset;
		arcBounds.bottom = rh - offset;// 下方

		c.drawArc(arcBounds, -90, 360, false, this.paint);// 绘制底部圆环

		this.paint.setColor(this.getResources().getColor(R.color.blue));// 设置画笔的颜色
		// Starts at -90 degrees (twelve o'clock) and sweeps clockwise; progress 25 of maxProgress
		// 100 gives 90 degrees.
		float sweepAngle = 360 * ((float) progress / this.maxProgress);// 进度对应的扫过角度
		c.drawArc(arcBounds, -90, sweepAngle, false, this.paint);// 绘制进度圆弧

		// 绘制进度文字
		this.paint.setStrokeWidth(textStrokeWidth);
		String text = progress + "%";
		// The percentage text is a quarter of the square's height, with its baseline half a text
		// height below the centre; for example, rh 200 gives text size 50 at y 125.
		int textHeight = (rh / 4);
		this.paint.setTextSize(textHeight);// 设置文字大小
		int textWidth = (int) this.paint.measureText(text, 0, text.length());
		this.paint.setStyle(Paint.Style.FILL);
		c.drawText(text, center - textWidth / 2, rh / 2 + textHeight / 2, this.paint);

		if (!TextUtils.isEmpty(hint1)) {
			// 绘制描述文字1
			this.paint.setStrokeWidth(textStrokeWidth);
			String txt = hint1;
			// Hints use one eighth of the height and are centred on the upper and lower quarter
			// lines.
			textHeight = rh / 8;
			this.paint.setTextSize(textHeight);// 设置文字大小
			this.paint.setColor(Color.rgb(0x99, 0x99, 0x99));// 设置画笔的颜色
			textWidth = (int) this.paint.measureText(txt, 0, txt.length());
			this.paint.setStyle(Paint.Style.FILL);
			c.drawText(txt, center - textWidth / 2, rh / 4 + textHeight / 2, this.paint);
		}
		// No color is set here, so hint2 is gray when hint1 was drawn and blue otherwise.
		if (!TextUtils.isEmpty(hint2)) {
			// 绘制描述文字2
			this.paint.setStrokeWidth(textStrokeWidth);
			String txt = hint2;
			textHeight = rh / 8;
			this.paint.setTextSize(textHeight);// 设置文字大小
			textWidth = (int) this.paint.measureText(txt, 0, txt.length());
			this.paint.setStyle(Paint.Style.FILL);
			c.drawText(txt, center - textWidth / 2, rh * 3 / 4 + textHeight / 2, this.paint);
		}

	}

	public int getMaxProgress() {
		return this.maxProgress;
	}

	public void setMaxProgress(int maxProgress) {
		this.maxProgress = maxProgress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
		this.invalidate();
	}

	public void setProgressNotInUiThread(int progress) {
		this.progress = progress;
		this.postInvalidate();
	}

	public String getmTxtHint1() {
		return hint1;
	}

	public void setmTxtHint1(String mTxtHint1) {
		this.hint1 = mTxtHint1;
	}

	public String getmTxtHint2() {
		return hint2;
	}

	public void setmTxtHint2(String mTxtHint2) {
		this.hint2 = mTxtHint2;
	}

}
