/*
 * A RelativeLayout that measures its height with the width spec. When the width is exact, the
 * height becomes the same size and the view is square, as the line's own comment intends.
 */
package com.ralnozo.zcgbim.customserver.audio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RelativeLayoutView extends RelativeLayout {
    public RelativeLayoutView(Context context) {
        super(context);
    }

    public RelativeLayoutView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public RelativeLayoutView(Context context, AttributeSet attr, int i) {
        super(context, attr, i);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec); // 设置宽高为一致
    }
}
