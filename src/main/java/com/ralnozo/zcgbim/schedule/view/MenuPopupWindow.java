/*
 * Provides a base popup window that dismisses on an outside touch or the back key. While shown, it
 * dims the host Activity. Defaults are wrap-content size, focusable, the platform dialog animation
 * and outside-touch enabled. Every show variant animates the Activity window's alpha from 1 down
 * to 0.88 over 360 ms, and dismiss animates it back up over 320 ms. The content view is measured
 * when set, so its size can be read before showing. The context must be an Activity because the
 * alpha is applied through its Window.
 */
package com.ralnozo.zcgbim.schedule.view;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * 弹出窗口基类，支持点击外部关闭、返回键关闭、窗口透明度调整
 */
public class MenuPopupWindow extends PopupWindow {
    /**
     * Kept so that turning outside touch off and on again restores the same background; a
     * transparent ColorDrawable is created if none was given.
     */
    private Drawable backgroundDrawable;
    
    private Context context;
    /**
     * Window alpha while the popup is shown; the dismiss animation returns it to 1.
     */
    private float dismissScale = 0.88f;
    /**
     * Read only by initDefaults during construction; changing it later has no effect unless
     * setOutsideTouchable is called.
     */
    public boolean outsideTouchable = true;

    public MenuPopupWindow(Context context) {
        this.context = context;
        initDefaults();
    }

    /**
     * 设置是否支持点击窗口外部而关闭窗口
     */
    @Override
    public void setOutsideTouchable(boolean touchable) {
        super.setOutsideTouchable(touchable);
        // With outside touch on, a background is always installed, and with it off the background
        // is removed.
        if(touchable){
            if(backgroundDrawable == null){
                backgroundDrawable = new ColorDrawable( 0 );
            }
            super.setBackgroundDrawable(backgroundDrawable);
        } else {
            super.setBackgroundDrawable(null);
        }
    }
    @Override
    public void setBackgroundDrawable(Drawable background) {
        // The drawable is only stored and then reapplied through setOutsideTouchable, so a
        // background given while outside touch is off appears once it is turned on.
        backgroundDrawable = background;
        //保证外部点击控制代码
        setOutsideTouchable( isOutsideTouchable() );
    }

    /**设置默认参数*/
    private void initDefaults() {
    	setAnimationStyle(android.R.style.Animation_Dialog);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setOutsideTouchable(outsideTouchable);
        setFocusable(true);
    }

    /**在popupwindow设置内容之前调用，目的是可以获取内容的宽和高。*/
    @Override
    public void setContentView(View contentView) {
        if (contentView != null) {
            // Measuring with UNSPECIFIED fills the measured width and height before the window is
            // shown. A null view is ignored, leaving the previous content.
            contentView.measure(View.MeasureSpec.UNSPECIFIED,
                    View.MeasureSpec.UNSPECIFIED);
            super.setContentView(contentView);

            //绑定返回键关闭逻辑
            bindBackKey(contentView);
        }
    }

    /**获取上下文*/
    public Context getContext() {
        return context;
    }

    //====================显示到某个位置 ====================================

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // The dimming animation starts only after the window has been shown.
        super.showAtLocation(parent, gravity, x, y);

        //显示动画
        ValueAnimator va = createShowAnimator();
        //执行动画
        va.start();
    }

    //====================显示到某个控件下 ====================================

    @Override
    public void showAsDropDown(View anchor) {
        super.showAsDropDown(anchor);

        //显示动画
        ValueAnimator va = createShowAnimator();
        //执行动画
        va.start();
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        super.showAsDropDown(anchor, xoff, yoff);

        //显示动画
        ValueAnimator va = createShowAnimator();
        //执行动画
        va.start();
    }


    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        super.showAsDropDown(anchor, xoff, yoff, gravity);

        //显示动画
        ValueAnimator va = createShowAnimator();
        //执行动画
        va.start();
    }

    //====================隐藏窗口 ====================================

    @Override
    public void dismiss() {
        // The alpha animator still runs after the window is gone, restoring the Activity to full
        // opacity.
        super.dismiss();
        //关闭动画
        ValueAnimator va = createDismissAnimator();
        //执行动画
        va.start();
    }
    //====================窗口透明度动画 ====================================

    /**显示窗口动画*/
    private ValueAnimator createShowAnimator() {
        // For example, the animation steps the Activity window alpha through values such as 1.0,
        // 0.94 and 0.88 over 360 ms.
        ValueAnimator va = ValueAnimator.ofFloat(1, dismissScale);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float  tempScale = (Float) animation.getAnimatedValue();

                setWindow(tempScale);
            }
        });
        va.setDuration(360);
        return va;
    }



    /**隐藏窗口动画*/
    private ValueAnimator createDismissAnimator() {
        ValueAnimator va = ValueAnimator.ofFloat(dismissScale, 1);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float  tempScale = (Float) animation.getAnimatedValue();
                setWindow(tempScale);
            }
        });
        va.setDuration(320);
        return va;
    }
    //===================================================

    /**绑定窗口返回键关闭窗口*/
    private void bindBackKey(View contentView) {
        if (contentView != null) {
            // Focusable-in-touch-mode is needed for key events to reach this listener.
            contentView.setFocusable(true);
            contentView.setFocusableInTouchMode(true);
            contentView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean processed = false;

                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            //窗口返回键响应逻辑
                            dismiss();
                            processed = true;
                            break;
                    }
                    // Only the back key is consumed; any other key returns false and keeps
                    // propagating.
                    return processed;
                }
            });
        }
    }



    //====================通过调整 Window 的属性改变透明度=======

    /**设置窗口半透明效果*/
    private void setWindow(float alpha) {
        // Throws ClassCastException if the popup was built with a non-Activity context.
        Activity activity = (Activity)getContext();
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = alpha;
        window.setAttributes( params );
    }
}
