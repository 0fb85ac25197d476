/*
 * Shows one AttendanceRecord handed over through the static detail field, which must be set before
 * this screen starts. Without a record the screen closes at once; otherwise it fills in the time,
 * address and remarks, and finish clears the field again.
 */
package com.ralnozo.zcgbim.work.worksign;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.support.BaseActivity;

public class WorkSignMoreDetailActivity extends BaseActivity {
    public static AttendanceRecord detail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work_sign_more_detail_activity);
        if (detail == null) {
            finish();
        } else {
            ((ImageView) findViewById(R.id.btn_left)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            ((TextView) findViewById(R.id.work_sign_more_detail_date)).setText(detail.getTime());
            ((TextView) findViewById(R.id.work_sign_more_detail_address)).setText(detail.getAddress());
            ((TextView) findViewById(R.id.work_sign_more_detail_remark)).setText(detail.getRemarks());
            // An empty remark hides both its row and its divider line instead of showing a blank
            // entry.
            if (TextUtils.isEmpty(detail.getRemarks())) {
                ((LinearLayout) findViewById(R.id.work_sign_more_detail_remark_LinearLayout)).setVisibility(View.GONE);
                findViewById(R.id.work_sign_more_detail_remark_line).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Clearing the field after super.finish means a later launch without a fresh record closes
        // immediately instead of showing this one again.
        detail = null;
    }
}
