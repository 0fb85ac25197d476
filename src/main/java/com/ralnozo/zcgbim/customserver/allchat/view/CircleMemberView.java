/*
 * A compound tile showing one call member: a CircleView with settable text and background color, a
 * caption beneath, and audio and video indicators. It inflates my_circle_view into itself and
 * keeps its child views for the setters.
 */
package com.ralnozo.zcgbim.customserver.allchat.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.contacts.view.CircleView;

/**
 * 成员显示小框,带语音/视频状态显示
 */
public class CircleMemberView extends LinearLayout {

    private Context context;
    private CircleView circleView;
    private TextView textView;
    private ImageView audioIcon;
    private ImageView videoIcon;

    public CircleMemberView(Context context) {
        super(context);
        this.context = context;
        // Inflates straight into this layout, so the findViewById calls below search its own
        // children.
        inflate(context, R.layout.my_circle_view, this);
        circleView = (CircleView) findViewById(R.id.my_circle_view_main);
        circleView.invalidate();
        textView = (TextView) findViewById(R.id.my_circle_view_text);
        audioIcon = (ImageView) findViewById(R.id.my_circle_view_audio);
        videoIcon = (ImageView) findViewById(R.id.my_circle_view_video);
    }

    public void setCircleViewText(String text) {

        circleView.setText(text);
    }

    public void setCText(String text) {
        textView.setText(text);
    }

    public void setCircleViewColor(int color) {
        circleView.setBackgroundColor(color);
    }

    /**
     * true hides the audio icon and false shows it; an icon that is INVISIBLE is left unchanged
     * either way.
     */
    public void setAudioType(boolean type) {
        if (type) {
            if (audioIcon.getVisibility() == View.VISIBLE) {
                audioIcon.setVisibility(View.GONE);
            }
        } else {
            if (audioIcon.getVisibility() == View.GONE) {
                audioIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The video icon is always visible; the flag only swaps between the on and off drawables.
     */
    public void setVideoType(boolean type) {
        if (type) {
            videoIcon.setImageResource(R.drawable.my_circle_view_video);
        } else {
            videoIcon.setImageResource(R.drawable.my_circle_view_video_un);
        }
    }
}
