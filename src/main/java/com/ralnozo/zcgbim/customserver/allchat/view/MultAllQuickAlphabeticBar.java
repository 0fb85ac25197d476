/*
 * Draws a vertical # and A–Z index and scrolls a list to the tapped letter. Each touch maps its y
 * position to one of the equal letter slots. If the alphaIndexer has that letter, the list jumps
 * to its first row, shifted by any header rows, and the hint view shows the letter. Down and move
 * events highlight the slot. Up and cancel clear the highlight and hide the hint, and the hint is
 * shown and hidden through posts to a Handler. setAlphaIndexer and setListView must be called
 * before the first touch, and the hint view is needed when a letter is found.
 */
package com.ralnozo.zcgbim.customserver.allchat.view;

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

/**
 * 多人邀请,索引条
 */
public class MultAllQuickAlphabeticBar extends ImageButton {
    /**
     * 27 slots; "#" takes the top slot, and both onTouchEvent and onDraw divide the height by this
     * count.
     */
    private String[] letters = new String[]{"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    Paint paint = new Paint();
    boolean touching = false;
    /**
     * -1 means no letter is highlighted.
     */
    int selectedIndex = -1;
    private HashMap<String, Integer> alphaIndexer;
    private ListView listView;
    /**
     * Created only when a hint view is set; without it, showing and hiding the hint is skipped.
     */
    private Handler handler;
    private TextView hintView;
    private float barHeight;

    public MultAllQuickAlphabeticBar(Context context) {
        super(context);
    }

    public MultAllQuickAlphabeticBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultAllQuickAlphabeticBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setHintView(TextView hintView) {
        if (hintView != null) {
            this.hintView = hintView;
            this.hintView.setVisibility(View.INVISIBLE);
            this.handler = new Handler();
        }
    }

    public void setListView(ListView _list) {
        this.listView = _list;
    }

    public void setAlphaIndexer(HashMap<String, Integer> _map) {
        this.alphaIndexer = _map;
    }

    /**
     * onTouchEvent overwrites this with the view's height on every event.
     */
    public void setHight(float hight) {
        this.barHeight = hight;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float y = event.getY();
        final int oldSelected = selectedIndex;
        barHeight = this.getHeight();
        // Slot = y / (height / 27). With height 540 each slot is 20px, so y=45 gives 2 ("B").
        // Casting truncates toward zero, so y from -19 to -1 also lands on slot 0 ("#").
        int c = (int) (y / (barHeight / letters.length));
        if (c > -1 && c < letters.length) {
            String first = letters[c];
            if (alphaIndexer.containsKey(first)) {
                int position = (Integer) alphaIndexer.get(first);
                // Header rows sit before the data rows, so the stored index is shifted by their
                // count.
                if (this.listView.getHeaderViewsCount() > 0) {
                    this.listView.setSelectionFromTop(position + this.listView.getHeaderViewsCount(), 0);
                } else {
                    this.listView.setSelectionFromTop(position, 0);
                }

                hintView.setText(letters[c]);
            }
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                // The view redraws only when the touch reaches a different slot.
                if (oldSelected != c && c >= 0 && c < letters.length) {
                    selectedIndex = c;
                    invalidate();
                }
                if (this.handler != null) {
                    this.handler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (MultAllQuickAlphabeticBar.this.hintView != null) {
                                MultAllQuickAlphabeticBar.this.hintView.setVisibility(View.VISIBLE);
                            }
                        }

                    });
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (oldSelected != c && c >= 0 && c < letters.length) {
                    selectedIndex = c;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                touching = false;
                // Releasing or cancelling always clears the highlight, whatever slot the touch
                // ended on.
                selectedIndex = -1;
                invalidate();
                if (this.handler != null) {
                    this.handler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (MultAllQuickAlphabeticBar.this.hintView != null) {
                                MultAllQuickAlphabeticBar.this.hintView.setVisibility(View.INVISIBLE);
                            }
                        }

                    });
                }
                break;
            default:
                break;
        }
        // The result of ImageButton's own handling is returned, so normal button touch behavior
        // still applies.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();

        // Integer division leaves the remaining pixels unused at the bottom, e.g. 550/27 gives
        // 20px slots and 10 spare pixels.
        int singleHeight = height / letters.length;
        for (int i = 0; i < letters.length; i++) {
            paint.setColor(android.graphics.Color.BLACK);
            paint.setTextSize(30);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setAntiAlias(true);
            if (i == selectedIndex) {
                paint.setColor(Color.parseColor("#E84D78"));
                paint.setFakeBoldText(true);
            }
            float xPos = width / 2 - paint.measureText(letters[i]) / 2;
            // The text baseline sits at the bottom of slot i, so letter i is drawn inside the band
            // from 20·i to 20·(i+1) when slots are 20px.
            float yPos = singleHeight * i + singleHeight;
            canvas.drawText(letters[i], xPos, yPos, paint);
            // The paint is reset after each letter so the highlight color and bold do not carry
            // over; its base settings are reapplied at the top of the loop.
            paint.reset();

        }
    }
}
