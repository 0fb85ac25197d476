/*
 * Draws a vertical strip holding "#" and A to Z, and turns touches on it into list scrolling.
 * onTouchEvent divides the touch y by the height of one letter slot to get a letter. It looks that
 * letter up in the caller's alphaIndexer map and scrolls the attached ListView to that position,
 * showing the letter in the hint view. selectedIndex is shared with onDraw to highlight the
 * touched letter and is cleared on release. setAlphaIndexer, setListView and setHintView must be
 * called before touches land on a letter, because onTouchEvent uses all three without null checks.
 */
package com.ralnozo.zcgbim.friend.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

public class FriendQuickAlphabeticBar extends ImageButton {
	private Handler handler;
	private TextView hintView;
	private ListView listView;
	private HashMap<String, Integer> alphaIndexer;
	private float barHeight;

	/**
	 * Slot i from the top draws letters[i], so index 0 is "#" and the strip has 27 equal slots.
	 */
	private String[] letters = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
            "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
	Paint paint = new Paint();
	boolean touching = false;
	/**
	 * -1 means no letter is highlighted; onDraw compares each slot index against this.
	 */
	int selectedIndex = -1;

	public FriendQuickAlphabeticBar(Context context) {
		super(context);
	}


	public FriendQuickAlphabeticBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FriendQuickAlphabeticBar(Context context, AttributeSet attrs,
                                    int defStyle) {
		super(context, attrs, defStyle);
	}



	/**
	 * A null view is ignored and any earlier hint view is kept. The Handler binds to the calling
	 * thread's looper, and all later hint visibility changes are posted through it.
	 */
	public  void setHintView(TextView txtHintView) {
		if(txtHintView != null) {
			this.hintView = txtHintView;
			hintView.setVisibility(View.INVISIBLE);
			handler = new Handler();
		}
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	/**
	 * 索引
	 *
	 * */
	public void setAlphaIndexer(HashMap<String, Integer> alphaIndexer) {
		this.alphaIndexer = alphaIndexer;
	}

	/**
	 * 获取索引
	 * **/
	public HashMap<String, Integer> getAlphaIndexer() {
		return alphaIndexer;
	}

	/**
	 * 设置索引栏高度
	 * **/
	public void setHight(float barHeight) {
		// onTouchEvent overwrites this with the view's current height on every event, so the value
		// passed here does not affect touch mapping.
		this.barHeight = barHeight;
	}

    @Override
	public boolean onTouchEvent(MotionEvent event) {

		final int action = event.getAction();
		final float y = event.getY();
		int oldSelected = selectedIndex;
		// Re-reading the real height each time keeps the mapping right even if setHight got 0
		// before layout.
		barHeight=getHeight();
		// Example: height 540 gives 20 px per slot, so y = 45 maps to index 2, "B". The cast
		// truncates toward zero, so y = -10 still gives 0 ("#"). A y below the bar gives 27 or
		// more, which the range check rejects.
		int index = (int) (y / (barHeight / letters.length));
		// 根据y坐标确定字符，再根据alphaIndexer找position位置,在listView中定位，这里并没有实现 放大字符显示的效果
		if (index > -1 && index < letters.length) {

            String letter = letters[index];
			if (alphaIndexer.containsKey(letter)) {
				int pos = alphaIndexer.get(letter);
				// ListView positions count header rows, but indexer positions do not, so they are
				// shifted by the header count. An offset of 0 puts the row at the top edge.
				if (listView.getHeaderViewsCount() > 0) {
					listView.setSelectionFromTop(pos+ listView.getHeaderViewsCount(), 0);
				} else {
					listView.setSelectionFromTop(pos, 0);
				}
				hintView.setText(letters[index]);
			}
		}

		// Scrolling above runs for down, move and up alike; this switch only manages the highlight
		// and the hint visibility.
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				touching = true;
				// Repaints only when the finger enters a different in-range slot; outside the bar
				// the last highlight stays.
				if (oldSelected != index) {
					if (index > -1 && index < letters.length) {
						selectedIndex = index;
						invalidate();
					}
				}
				if (handler != null) {
					// Visibility changes are posted to the handler, so they run on its looper
					// after this event returns.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (hintView != null) {
								hintView.setVisibility(View.VISIBLE);
							}
						}
					});
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (oldSelected != index) {
					if (index > -1 && index < letters.length) {
						selectedIndex = index;
						invalidate();
					}
				}
				break;

			case MotionEvent.ACTION_UP:
				touching = false;
				// Releasing clears the highlight state and hides the hint.
				selectedIndex = -1;
				if(handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (hintView != null) {
								hintView.setVisibility(View.INVISIBLE);
							}
						}
					});
				}
				break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight(); // 获取对应高度
		int width = getWidth(); // 获取对应宽度
		// Integer division: 540 / 27 = 20, and any remainder pixels stay empty at the bottom.
		int singleHeight = height / letters.length; // 获取每一个字母的高度

		for (int i = 0; i < letters.length; i++) {

			paint.setColor(Color.BLACK);
			paint.setTextSize(20);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setAntiAlias(true); // 设置画笔抗锯齿的
			// The highlight colour and bold only apply to the selected slot, because the paint is
			// reset after each letter.
			if (i == selectedIndex) {
				paint.setColor(Color.parseColor("#00BFFF")); // 设置亮色
				paint.setFakeBoldText(true); // 设置字母为粗体字
			}

			// Centres the letter horizontally. The baseline sits at the bottom of its slot, so
			// with 20 px slots letter 0 has its baseline at y = 20.
			float xPos = width / 2 - paint.measureText(letters[i]) / 2; // 获取该字母x坐标
			float yPos = singleHeight * i + singleHeight; // 获取该字母y坐标

			// 下面就是开始绘制每一个字母
			canvas.drawText(letters[i], xPos, yPos, paint);
			// Clears every paint setting, which is why colour, size, typeface and anti-aliasing
			// are set again each pass.
			paint.reset(); // 重置画笔
		}

	}
}
