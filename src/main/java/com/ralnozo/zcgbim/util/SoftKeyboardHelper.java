package com.ralnozo.zcgbim.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class SoftKeyboardHelper {

    private KeyboardHeightListener heightListener;

    private View decorView;
    int previousVisibleHeight;
    /**
     * 定义键盘操作监听器
     */
    public interface KeyboardHeightListener {
        void onKeyboardShown(int height);
        void onKeyboardHidden(int height);
    }

    public SoftKeyboardHelper(Activity activity) {

        decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                decorView.getWindowVisibleDisplayFrame(rect);
                int visibleHeight = rect.height();
                System.out.println("" + visibleHeight);
                if (previousVisibleHeight == 0) {
                    previousVisibleHeight = visibleHeight;
                    return;
                }
                if (previousVisibleHeight == visibleHeight) {
                    return;
                }
                if (previousVisibleHeight - visibleHeight > 200) {
                    if (heightListener != null)
                        heightListener.onKeyboardShown(previousVisibleHeight - visibleHeight);
                    previousVisibleHeight = visibleHeight;
                    return;
                }
                if (visibleHeight - previousVisibleHeight > 200) {
                    if (heightListener != null)
                        heightListener.onKeyboardHidden(visibleHeight - previousVisibleHeight);
                    previousVisibleHeight = visibleHeight;
                    return;
                }
            }
        });
    }

    private void setHeightListener(KeyboardHeightListener listener) {
        this.heightListener = listener;
    }

    /**
     * 绑定键盘事件监听到具体Activity
     */
    public static void watch(Activity activity, KeyboardHeightListener listener) {
        new SoftKeyboardHelper(activity).setHeightListener(listener);
    }

}
