package com.ralnozo.zcgbim.schedule.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.schedule.model.ScheduleBaseInfo;
import com.ralnozo.zcgbim.schedule.util.ScheduleDateUtils;

/**
 * 备忘录详情（搜索结果）：内容、起止时间、提醒方式、重复方式、备注；编辑进入修改界面，修改后返回结果
 */
public class ScheduleDetailActivity extends BaseActivity implements View.OnClickListener {
    private final int modifyRequestCode = 1;
    private String[] warnOptions = {"不提醒", "备忘录开始时", "提前5分钟", "提前15分钟", "提前30分钟", "提前一小时", "提前一天"};
    private String[] repeatOptions = {"不重复", "每天", "每周", "每两周", "每月", "每年"};

    private ScheduleBaseInfo scheduleInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_detail);
        scheduleInfo = (ScheduleBaseInfo) getIntent().getSerializableExtra("schedule_info");
        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.btn_search).setOnClickListener(this);
        showInfo();
    }

    private void showInfo() {
        ((TextView) findViewById(R.id.schedule_detail_content)).setText(scheduleInfo.getContent());
        ((TextView) findViewById(R.id.schedule_detail_start)).setText(
                ScheduleDateUtils.formatScheduleDateTime(scheduleInfo.getStartSendTime()));
        ((TextView) findViewById(R.id.schedule_detail_end)).setText(
                ScheduleDateUtils.formatScheduleDateTime(scheduleInfo.getEndSendTime()));
        ((TextView) findViewById(R.id.schedule_detail_warn)).setText(warnOptions[scheduleInfo.getNoticeType()]);
        ((TextView) findViewById(R.id.schedule_detail_repeat)).setText(repeatOptions[scheduleInfo.getRepeatType()]);
        ((TextView) findViewById(R.id.schedule_detail_remark)).setText(scheduleInfo.getRemark());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_left) {
            finish();
        } else if (v.getId() == R.id.btn_search) {
            Intent intent = new Intent(this, ScheduleModificationActivity.class);
            intent.putExtra("schedule_info", scheduleInfo);
            startActivityForResult(intent, modifyRequestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == modifyRequestCode && resultCode == RESULT_OK) {
            scheduleInfo = (ScheduleBaseInfo) data.getSerializableExtra("schedule_info");
            showInfo();
            Intent intent = new Intent();
            intent.putExtra("schedule_info", scheduleInfo);
            setResult(RESULT_OK, intent);
        }
    }
}
