/*
 * Caches the three child views of one notice row and fills them from a NoticeItem, choosing the
 * icon and the title colour by read state. The adapter creates one holder per inflated row and
 * calls bind for it on every getView.
 */
package com.ralnozo.zcgbim.notice;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;

public class NoticeItemHolder {

    private Context context;

    private ImageView imageView;

    private TextView titleView;

    private TextView dateView;

    public NoticeItemHolder(Context context, View convertView) {
        this.context = context;
        bindViews(convertView);
    }

    private void bindViews(View convertView) {
        imageView = (ImageView) convertView.findViewById(R.id.notice_list_item_image);
        titleView = (TextView) convertView.findViewById(R.id.notice_list_item_title);
        dateView = (TextView) convertView.findViewById(R.id.notice_list_item_date);
    }

    /**
     * A null item leaves the row showing whatever it held before.
     */
    public void bind(NoticeItem item) {
        if (item != null) {
            try {

                //已经阅读的和未阅读的图片区分出来
                //已阅读的文字颜色为灰色
                if(item.isRead()) {
                    imageView.setBackgroundResource(R.drawable.notice_list_item_image_read);
                    titleView.setTextColor(context.getResources().getColor(R.color.detail_gray));
                }else
                {
                    imageView.setBackgroundResource(R.drawable.notice_list_item_image_unread);
                    titleView.setTextColor(context.getResources().getColor(R.color.black));
                }
                titleView.setText(item.getTitle());
                dateView.setText(item.getDate());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
