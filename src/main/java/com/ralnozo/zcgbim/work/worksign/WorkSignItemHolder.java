/*
 * Holds the four views of one attendance row and fills them from a record: labelled address,
 * remark and time lines, plus an icon chosen by record type.
 */
package com.ralnozo.zcgbim.work.worksign;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;

public class WorkSignItemHolder {
    private Context context;
    private View itemView;
    // 1. 标记当前记录是上班还是下班，图标
    private ImageView typeIcon;
    // 2. 地址
    private TextView nameText;
    // 3. 备注
    private TextView contentText;
    // 4. 当前考勤时间
    private TextView timeText;

    /**
     * Child views are looked up once here, so later binds only set text and visibility.
     */
    public WorkSignItemHolder(Context context, View itemView) {
        this.context = context;
        this.itemView = itemView;
        bindViews(itemView);
    }

    private void bindViews(View itemView) {
        typeIcon = (ImageView) itemView.findViewById(R.id.work_sign_list_item_type);
        nameText = (TextView) itemView.findViewById(R.id.work_sign_list_item_name);
        contentText = (TextView) itemView.findViewById(R.id.work_sign_list_item_content);
        timeText = (TextView) itemView.findViewById(R.id.work_sign_list_item_time);
    }

    public void bind(AttendanceRecord record) {
        // A null record leaves the views showing whatever they held before.
        if (null != record) {
            // 地址
            String address = "地址:" + record.getAddress();
            nameText.setText(address);
            // A null or empty remark hides the line; the text is still set either way.
            if (TextUtils.isEmpty(record.getRemarks())) {
                contentText.setVisibility(View.GONE);
            } else {
                contentText.setVisibility(View.VISIBLE);
            }
            contentText.setText("备注:" + record.getRemarks());
            String time = "时间:" + record.getTime();
            timeText.setText(time);
            // Every branch sets visibility because row views are reused. Type 0 shows the sign-in
            // icon and 5 the sign-out icon; any other value hides the icon so an old one does not
            // linger.
            if (record.getType() == 0) {
                typeIcon.setVisibility(View.VISIBLE);
                // 上班
                typeIcon.setBackgroundResource(R.drawable.work_sign_list_in_image);
            } else if (record.getType() == 5) {
                typeIcon.setVisibility(View.VISIBLE);
                // 下班
                typeIcon.setBackgroundResource(R.drawable.work_sign_list_out_image);
            } else {
                // 其他类型不显示图标
                typeIcon.setVisibility(View.GONE);
            }
        }
    }
}
