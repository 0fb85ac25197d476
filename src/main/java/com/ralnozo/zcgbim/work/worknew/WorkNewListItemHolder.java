/*
 * Caches the child views of one inflated list row and fills them for each entry the adapter hands
 * it. The adapter creates one holder per new row and reuses it through the view tag. Binding hides
 * the image layout, shows the text-only layout and puts the entry's title into the name text, and
 * it remembers the last bound entry.
 */
package com.ralnozo.zcgbim.work.worknew;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.customserver.photo.ImageLoader;
import com.ralnozo.zcgbim.utils.ImageLoadListenerAdapter;

public class WorkNewListItemHolder {

    /**
     * item 视图
     */
    private View itemView;

    /**
     * 上下文
     */
    private Context context;

    /**
     * 图片加载器
     */
    private ImageLoader imageLoader;

    /**
     * 新闻
     */
    private WorkNewInfo info;

    /**
     * 标题
     */
    private TextView nameText;

    /**
     * 内容
     */
    private TextView contentText;
    private RelativeLayout textLayout;
    private RelativeLayout imageLayout;
    private ImageView imageView;

    private TextView titleText;
    private TextView summaryText;
    /**
     * 回调
     */
    private ImageLoadListenerAdapter callback = new ImageLoadListenerAdapter() {
    };

    /**
     * 图片加载回调
     */
    private ImageLoader.LoadCallback imageLoadCallback = new ImageLoader.LoadCallback() {

        @Override
        public void onImageLoaded(final ImageView iv, final Bitmap bm, Object... params) {
            if (iv != null && bm != null) {
                String tag = (String) params[0];

                if (tag != null && tag.equals((String) iv.getTag())) {
                    iv.setImageBitmap(bm);
                }

            }
        }
    };

    public WorkNewListItemHolder(Context context, View itemView, ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        this.context = context;
        this.itemView = itemView;
        // Lookups happen once here, because the adapter keeps this holder in the row's tag for
        // reuse.
        initViews(itemView);
    }

    private void initViews(View view) {
        // Ids are resolved against the row view passed in, not a whole screen.
        nameText = (TextView) view.findViewById(R.id.government_news_list_item_name);
        contentText = (TextView) view.findViewById(R.id.government_news_list_item_content);

        textLayout = (RelativeLayout) view.findViewById(R.id.rl_new_list_item_not_img);
        imageLayout = (RelativeLayout) view.findViewById(R.id.rl_new_list_item_img);
        imageView = (ImageView) view.findViewById(R.id.work_main_new_image);
        titleText = (TextView) view.findViewById(R.id.work_main_new_title);
        summaryText = (TextView) view.findViewById(R.id.work_main_new_content);
    }

    /**
     * A null entry changes nothing, so a recycled row keeps showing the title it had before.
     */
    public void bindData(int position, WorkNewInfo info, final int defaultDrawable) {

        if (info != null) {
            this.info = info;

            // Visibility is set on every bind so that a reused row always ends up in the text-only
            // layout.
            imageLayout.setVisibility(View.GONE);
            textLayout.setVisibility(View.VISIBLE);
            nameText.setText(info.getTitle());

        }
    }

}
