/*
 * Wraps a WebRTC SurfaceViewRenderer inside an inflated layout with a caption, an audio icon, and
 * a type label. All three constructors end in the three-argument one, which inflates the layout
 * and looks up the child views. initRenderer must receive the shared EGL context before the
 * renderer can show frames. The other setters only change the caption, the container size, or
 * which overlays are visible.
 */
package com.ralnozo.zcgbim.customserver.allchat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

/**
 * surface view render 对屏幕进行定制的类
 */
public class MYSurfaceViewRenderer extends RelativeLayout {

    private Context context;

    private TextView textView = null;

    private RelativeLayout container;

    private ImageView audioIcon;

    private TextView typeText;
    private SurfaceViewRenderer surfaceViewRenderer = null;

    public SurfaceViewRenderer getSurfaceViewRenderer() {
        return surfaceViewRenderer;
    }

    /**
     * Initialization is skipped if the layout has no renderer view. Aspect-fill scaling crops the
     * video to fill the view instead of letterboxing it.
     */
    public void initRenderer(EglBase.Context eglContext) {
        if (surfaceViewRenderer != null) {
            surfaceViewRenderer.init(eglContext, null);
            surfaceViewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            surfaceViewRenderer.setZOrderOnTop(true);
            surfaceViewRenderer.setZOrderMediaOverlay(true);
        }
    }

    /**
     * Every constructor arrives here; the children are looked up once and kept for the setters.
     */
    public MYSurfaceViewRenderer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        inflate(context, R.layout.my_surface_view_renderer, this);
        textView = (TextView) findViewById(R.id.my_surfaceViewRenderer_textView);
        surfaceViewRenderer = (SurfaceViewRenderer) findViewById(R.id.my_surfaceViewRenderer_renderer);
        container = (RelativeLayout) findViewById(R.id.my_surfaceViewRenderer_realtive);
        audioIcon = (ImageView) findViewById(R.id.my_surfaceViewRenderer_audio);
        typeText = (TextView) findViewById(R.id.my_surfaceViewRenderer_type);
    }

    public MYSurfaceViewRenderer(Context context) {

        this(context, null);
    }

    public MYSurfaceViewRenderer(Context context, AttributeSet attrs) {

        this(context, attrs, 0);
    }

    // 设置界面底部布局的大小
    public void setLayoutSize(int width, int height) {
        // A fresh LayoutParams replaces the container's old one, so any rules or margins it had
        // are dropped.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                width, height);
        container.setLayoutParams(layoutParams);
    }

    // 设置 底部显示文字
    public void setText(String text) {

        textView.setText(text);
    }

    // 设置1v1 群组状态下显示框
    public void setType(boolean type) {
        if (type) {
            if (typeText.getVisibility() != View.GONE) {
                typeText.setVisibility(View.GONE);
            }
        } else {
            if (typeText.getVisibility() == View.GONE) {
                typeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns true unless the label is VISIBLE, so an INVISIBLE label also counts as true.
     */
    public boolean getType(){
        if (typeText.getVisibility() == View.VISIBLE){
            return false;
        }else {
            return true;
        }
    }

    // 设置是否有声音
    public void setAudioType(boolean audio) {
        if (audio) {
            if (audioIcon.getVisibility() != View.GONE) {
                audioIcon.setVisibility(View.GONE);
            }
        } else {
            if (audioIcon.getVisibility() == View.GONE) {
                audioIcon.setVisibility(View.VISIBLE);
            }
        }
    }

}
