package com.ralnozo.zcgbim.schedule.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.support.BaseActivity;

/**
 * 备忘-重复方式设置界面：0 不重复，1 每天，2 每周，3 每两周，4 每月，5 每年；点击确定后返回给调用界面
 */
public class ScheduleRepetitionActivity extends BaseActivity implements View.OnClickListener {

    private final int[] layoutIds = {R.id.activity_schedule_repetition_relative_0, R.id.activity_schedule_repetition_relative_1,
            R.id.activity_schedule_repetition_relative_2, R.id.activity_schedule_repetition_relative_3,
            R.id.activity_schedule_repetition_relative_4, R.id.activity_schedule_repetition_relative_5};
    private final int[] iconIds = {R.id.activity_schedule_repetition_notarize_0, R.id.activity_schedule_repetition_notarize_1,
            R.id.activity_schedule_repetition_notarize_2, R.id.activity_schedule_repetition_notarize_3,
            R.id.activity_schedule_repetition_notarize_4, R.id.activity_schedule_repetition_notarize_5};

    // 选择的重复方式 -- 传值回去
    private int pos = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_repetition);
        for (int id : layoutIds) {
            findViewById(id).setOnClickListener(this);
        }
        findViewById(R.id.activity_schedule_repetition_back).setOnClickListener(this);
        findViewById(R.id.activity_schedule_repetition_notarize).setOnClickListener(this);
        checkTheOption(getIntent().getIntExtra("pos", 0));
    }

    private void checkTheOption(int position) {
        pos = position;
        for (int i = 0; i < iconIds.length; i++) {
            findViewById(iconIds[i]).setVisibility(i == position ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.activity_schedule_repetition_back) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (id == R.id.activity_schedule_repetition_notarize) {
            Intent intent = getIntent();
            intent.putExtra("pos", pos);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            for (int i = 0; i < layoutIds.length; i++) {
                if (id == layoutIds[i]) {
                    checkTheOption(i);
                }
            }
        }
    }
}
