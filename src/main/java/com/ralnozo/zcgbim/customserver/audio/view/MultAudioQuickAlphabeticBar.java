/*
 * Draws a vertical strip of 27 labels, "#" then A to Z, and scrolls a ListView to the first row of
 * the touched label. The touch's y position, divided by the slot height, picks the label. If the
 * map from setAlphaIndexer holds that label, the list jumps to its row and the hint TextView shows
 * the label. lastIndex marks the label drawn highlighted while a finger is down. setListView,
 * setAlphaIndexer and setHintView need to have run before touches arrive, because onTouchEvent
 * reads the list, the map and the hint view directly.
 */
package com.ralnozo.zcgbim.customserver.audio.view;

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

public class MultAudioQuickAlphabeticBar extends ImageButton {

    private String[] letters = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I",
            "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X",
            "Y", "Z"};
    private HashMap<String, Integer> alphaIndexer;
    Paint paint = new Paint();
    boolean touching = false;
    int lastIndex = -1;
    private float barHeight;
    private ListView listView;
    private TextView hintView;
    private Handler handler;

    public MultAudioQuickAlphabeticBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MultAudioQuickAlphabeticBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultAudioQuickAlphabeticBar(Context context) {
        super(context);
    }

    public void setHintView(TextView mDialogText) {
        if(mDialogText != null) {
            hintView = mDialogText;
            hintView.setVisibility(View.INVISIBLE);
            handler = new Handler();
        }
    }

    public void setListView(ListView list) {
        listView = list;
    }

    public void setAlphaIndexer(HashMap<String, Integer> alphaIndexer) {
        this.alphaIndexer = alphaIndexer;
    }


    /**
     * onTouchEvent overwrites barHeight with getHeight() on every event, so a value set here lasts
     * only until the next touch.
     */
    public void setHight(float h) {
        barHeight = h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float y = event.getY();
        int oldTouchingLetterIndex = lastIndex;
        barHeight = getHeight();
        // The bar is split into equal slots of height / 27. With a height of 540, each slot is 20
        // px, so y = 45 gives (int)(45 / 20) = 2, the label B. The cast truncates toward zero, so
        // y between -20 and 0 still maps to index 0, while lower values fall outside the range
        // check.
        int touchingLetterIndex = (int) (y / (barHeight / letters.length));

        if (touchingLetterIndex > -1 && touchingLetterIndex < letters.length) {
            String letter = letters[touchingLetterIndex];
            // Labels with no member, such as a letter no sort key uses, leave the list and the
            // hint text unchanged.
            if (alphaIndexer.containsKey(letter)) {
                int pos = alphaIndexer.get(letter);
                // Header views come before the adapter rows in the ListView, so the stored
                // position is shifted by their count.
                if (listView.getHeaderViewsCount() > 0) {
                    listView.setSelectionFromTop(pos + listView.getHeaderViewsCount(), 0);
                } else {
                    listView.setSelectionFromTop(pos, 0);
                }
                hintView.setText(letters[touchingLetterIndex]);
            }
        }
        switch (action) {
            // This block runs after the scroll above, so the list moves on every event type. A
            // press shows the hint through the handler created in setHintView and highlights the
            // label if it differs from the last one.
            case MotionEvent.ACTION_DOWN:
                touching = true;

                if (oldTouchingLetterIndex != touchingLetterIndex && touchingLetterIndex > -1 && touchingLetterIndex < letters.length) {

                    lastIndex = touchingLetterIndex;
                    invalidate();
                }
                if (handler != null) {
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

                if (oldTouchingLetterIndex != touchingLetterIndex && touchingLetterIndex > -1 && touchingLetterIndex < letters.length) {

                    lastIndex = touchingLetterIndex;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            // Release or cancel clears the highlight, where lastIndex -1 means none, and hides the
            // hint again.
            case MotionEvent.ACTION_UP:
                touching = false;
                lastIndex = -1;
                invalidate();
                if (handler != null) {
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

            default:
                break;
        }

        // The ImageButton's own handling decides the returned value.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();
        // Integer division leaves spare pixels at the bottom: a height of 550 gives 20 px per
        // label and 550 - 27 × 20 = 10 px unused.
        int singleHeight = height / letters.length;

        for (int i = 0; i < letters.length; i++) {
            paint.setColor(Color.BLACK);

            paint.setTextSize(30);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setAntiAlias(true);
            // Only the label matching lastIndex gets the highlight color and fake bold.
            if (i == lastIndex) {
                paint.setColor(Color.parseColor("#E84D78"));
                paint.setFakeBoldText(true);
            }
            float xPos = width / 2 - paint.measureText((letters[i])) / 2;
            // The baseline of label i sits at the bottom of its slot, (i + 1) × singleHeight, so
            // with 20 px slots label 0 is drawn at 20 and label 26 at 540.
            float yPos = singleHeight * i + singleHeight;
            canvas.drawText(letters[i], xPos, yPos, paint);
            // Resetting after each label keeps the fake bold of a highlighted label from carrying
            // into the next one.
            paint.reset();
        }

    }
}
