/*
 * Draws a vertical strip of 27 index letters ("#" then A to Z) and, while it is touched, turns the
 * touch's y coordinate into one of those letters. If alphaIndexer has an entry for that letter,
 * the ListView jumps to that position and the tip TextView shows the letter. setListView,
 * setAlphaIndexer and setTipView must all be called before the first touch, because onTouchEvent
 * uses those fields directly. selectedIndex is shared between touch handling, which sets it, and
 * onDraw, which highlights the letter at that index.
 */
package com.ralnozo.zcgbim.customserver.video.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

public class MultVideoQuickAlphabeticBar extends ImageButton {  
  
    private String[] letters = { "#","A", "B", "C", "D", "E", "F", "G", "H", "I", "J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z" };  
    Paint paint = new Paint();  
    private TextView tipView;  
    boolean touching = false;  
    /**
     * -1 means no letter is highlighted, since onDraw compares each row index from 0 to 26 against
     * it.
     */
    int selectedIndex = -1;  
    private ListView listView;  
    private HashMap<String, Integer> alphaIndexer;
    /**
     * onTouchEvent overwrites this with the view's height on every touch, so a value passed to
     * setHight never changes which letter a touch hits.
     */
    private float barHeight;
    private Handler handler;  
    
    public MultVideoQuickAlphabeticBar(Context context) {  
        super(context);  
    }  
   
    public MultVideoQuickAlphabeticBar(Context context, AttributeSet attrs) {  
        super(context, attrs);  
    }  
   
    public MultVideoQuickAlphabeticBar(Context context, AttributeSet attrs, int defStyle) {  
        super(context, attrs, defStyle);  
    }  
       
    public void setTipView(TextView tipView) {  
        if(tipView!=null) {
	        this.tipView = tipView;  
	        this.tipView.setVisibility(INVISIBLE);
	       
	        // The handler is created only here, so the tip is shown or hidden on touch only after
	        // a non-null tip view has been set.
	        handler = new Handler();
        }
    }  

    public void setListView(ListView _list) {  
        listView = _list;  
    }  

    public void setAlphaIndexer(HashMap<String, Integer> alphaIndexer) {
		this.alphaIndexer = alphaIndexer;
	}
    
    public void setHight(float hight) {
    	this.barHeight = hight;
	}

    @Override  
    public boolean onTouchEvent(MotionEvent event) {  
    	int action = event.getAction();  
        float y = event.getY(); 
        final int oldSelectedIndex = selectedIndex;  
        barHeight = this.getHeight();
        // Each letter gets an equal share of the height. For example, a height of 540 gives 540/27
        // = 20 px per row, so y = 45 gives index 2, which is "B".
        final int newSelectedIndex = (int) (y / ((barHeight)/ letters.length));  

        // Letters with no indexer entry leave both the list position and the tip text unchanged.
        if (newSelectedIndex > -1 && newSelectedIndex < letters.length) {  
            String key = letters[newSelectedIndex];  
            if (alphaIndexer.containsKey(key)) {  
                int pos = alphaIndexer.get(key);  
                // Header views take up the first list positions, so the indexer's position is
                // shifted by the header count.
                if (listView.getHeaderViewsCount() > 0) {  
                    listView.setSelectionFromTop(pos  
                            + listView.getHeaderViewsCount(), 0);  
                } else {  
                    listView.setSelectionFromTop(pos,0);  
                }  
                tipView.setText(letters[newSelectedIndex]);  
            }  
        }  
          
        switch (action) {  
        case MotionEvent.ACTION_DOWN:  
            touching = true;  
          if (oldSelectedIndex != newSelectedIndex) {  
                // Highlighting needs an index of 0 or more, so "#" is highlighted too.
                if (newSelectedIndex > -1 && newSelectedIndex < letters.length) {  
                    selectedIndex = newSelectedIndex;  
                    invalidate();  
                }  
            }  
            if(handler!=null){
	            // The visibility change is posted to the handler's thread instead of being applied
	            // inline.
	            handler.post(new Runnable() {
					public void run() {
						if(tipView!=null)tipView.setVisibility(VISIBLE);
					}
				});
            }
            break;  
  
        case MotionEvent.ACTION_MOVE:  
            if (oldSelectedIndex != newSelectedIndex) {  
                if (newSelectedIndex > -1 && newSelectedIndex < letters.length) {  
                    selectedIndex = newSelectedIndex;  
                    invalidate();  
                }  
            }  
            break;  
  
        case MotionEvent.ACTION_UP:  
        case MotionEvent.ACTION_CANCEL:
            // Releasing or cancelling the touch clears the selection and hides the tip again.
            touching = false;  
            selectedIndex = -1;  
            invalidate();
            if(handler!=null){
	            handler.post(new Runnable() {
					public void run() {
						if(tipView!=null)tipView.setVisibility(INVISIBLE);
					}
				});
            }
            break;  
        }  
        // The event goes on to ImageButton's own handling, and its return value is returned
        // unchanged.
        return super.onTouchEvent(event);  
    }  
  
    @Override  
    protected void onDraw(Canvas canvas) {  
        super.onDraw(canvas);  
        int height = getHeight();  
        int width = getWidth();  
        // Integer division, so any leftover pixels stay unused at the bottom of the strip.
        int singleHeight = height / letters.length;  
        for (int i = 0; i < letters.length; i++) {  
            paint.setColor(Color.BLACK);  
            paint.setTextSize(30);  
            paint.setTypeface(Typeface.DEFAULT_BOLD);  
            paint.setAntiAlias(true);  
            if (i == selectedIndex) {  
                paint.setColor(Color.parseColor("#E84D78"));  
                paint.setFakeBoldText(true);  
            }  
            // Centres each letter horizontally using its measured width.
            float xPos = width / 2 - paint.measureText(letters[i]) / 2;
            // yPos is the text baseline at the bottom of row i. With 20 px rows, "#" sits at y =
            // 20 and "Z" at y = 540.
            float yPos = singleHeight * i + singleHeight;  
            canvas.drawText(letters[i], xPos, yPos, paint);  
            // The paint is reset after every letter so that the highlight colour and fake bold do
            // not carry over to the next one.
            paint.reset();
        }  
    }  
}
