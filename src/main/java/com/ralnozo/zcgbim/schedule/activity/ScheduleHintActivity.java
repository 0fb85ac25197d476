/*
 * Shows seven reminder-time options as rows, each with its own check icon, and returns the chosen
 * index to the caller. The caller's "pos" extra seeds the selection: onCreate builds the rls array
 * in index order and replays a click on the matching row through onClick, so the initial display
 * and the user's taps take one path. Each row tap hides every check icon, shows its own and
 * records pos. The confirm text writes pos back into the launching intent with RESULT_OK, while
 * the back icon returns RESULT_CANCELED with no data.
 */
package com.ralnozo.zcgbim.schedule.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.support.BaseActivity;

/**
 * 备忘-提醒时间设置界面：用户选择备忘提醒时间，点击确定后返回给调用界面
 */

public class ScheduleHintActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Rows in option order, index 0 to 6, so rls[pos] is the row whose click sets pos to that same
     * value; it is filled only after initComponent has found the views.
     */
    private RelativeLayout[] rls ;

    // 页面控件
    private ImageView check_icon_0;
    private ImageView ImageView1;
    private ImageView ImageView2;
    private ImageView ImageView3;
    private ImageView ImageView4;
    private ImageView ImageView5;
    private ImageView ImageView6;
    private RelativeLayout layout_0;
    private RelativeLayout RelativeLayout1;
    private RelativeLayout RelativeLayout2;
    private RelativeLayout RelativeLayout3;
    private RelativeLayout RelativeLayout4;
    private RelativeLayout RelativeLayout5;
    private RelativeLayout RelativeLayout6;
    private TextView TextView1;
    private ImageView back;

    // 选择类型值  -- 传值回去
    private int pos = 0;// 位置

    /* 活动生命周期：加载布局，获取控件实例，设置选中监听，回显数据 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_schedule_hint);
        Intent intent = getIntent();
        // A missing extra falls back to 0, the first option; a value outside 0 to 6 makes
        // checkTheOption index past the end of rls and throw.
        pos = intent.getIntExtra("pos", 0);

        initComponent();

        // Must come after initComponent, because before it every element would still be null and
        // the replayed click would fail on v.getId().
        rls = new RelativeLayout[]{layout_0,RelativeLayout1,RelativeLayout2,RelativeLayout3,RelativeLayout4,RelativeLayout5, RelativeLayout6};
        checkTheOption(pos);
    }

    /* 获取控件实例，添加点击事件 */
    private void initComponent() {
        check_icon_0 = (ImageView) findViewById(R.id.activity_schedule_hint_notarize_0);
        ImageView1 = (ImageView) findViewById(R.id.activity_schedule_hint_notarize_1);
        ImageView2 = (ImageView) findViewById(R.id.activity_schedule_hint_notarize_2);
        ImageView3 = (ImageView) findViewById(R.id.activity_schedule_hint_notarize_3);
        ImageView4 = (ImageView) findViewById(R.id.activity_schedule_hint_notarize_4);
        ImageView5 = (ImageView) findViewById(R.id.activity_schedule_hint_notarize_5);
        ImageView6 = (ImageView) findViewById(R.id.activity_schedule_hint_notarize_6);

        layout_0 = (RelativeLayout) findViewById(R.id.activity_schedule_hint_relative_0);
        RelativeLayout1 = (RelativeLayout) findViewById(R.id.activity_schedule_hint_relative_1);
        RelativeLayout2 = (RelativeLayout) findViewById(R.id.activity_schedule_hint_relative_2);
        RelativeLayout3 = (RelativeLayout) findViewById(R.id.activity_schedule_hint_relative_3);
        RelativeLayout4 = (RelativeLayout) findViewById(R.id.activity_schedule_hint_relative_4);
        RelativeLayout5 = (RelativeLayout) findViewById(R.id.activity_schedule_hint_relative_5);
        RelativeLayout6 = (RelativeLayout) findViewById(R.id.activity_schedule_hint_relative_6);

        TextView1 = (TextView) findViewById(R.id.activity_schedule_hint_notarize);
        back = (ImageView) findViewById(R.id.activity_schedule_hint_back);

        layout_0.setOnClickListener(this);
        RelativeLayout1.setOnClickListener(this);
        RelativeLayout2.setOnClickListener(this);
        RelativeLayout3.setOnClickListener(this);
        RelativeLayout4.setOnClickListener(this);
        RelativeLayout5.setOnClickListener(this);
        RelativeLayout6.setOnClickListener(this);

        TextView1.setOnClickListener(this);
        back.setOnClickListener(this);
    }

    // 清除所有选项
    private void clearListChoiceView() {
        // Icons go to GONE rather than INVISIBLE, so unchecked rows keep no icon space; every
        // option case calls this first so exactly one icon stays visible.
        check_icon_0.setVisibility(View.GONE);
        ImageView1.setVisibility(View.GONE);
        ImageView2.setVisibility(View.GONE);
        ImageView3.setVisibility(View.GONE);
        ImageView4.setVisibility(View.GONE);
        ImageView5.setVisibility(View.GONE);
        ImageView6.setVisibility(View.GONE);
    }

    private void checkTheOption(int pos) {
        // Reuses the click handler with the row view itself: onClick switches on its id, so for
        // pos 3 it reaches the RelativeLayout3 case, shows ImageView3 and stores 3 again.
        onClick(rls[pos]);
    }

    /* 选中点击事件实现 */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_schedule_hint_back:  // left返回键
                // Back sends no data, so a caller that acts only on RESULT_OK keeps its previous
                // choice.
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.activity_schedule_hint_relative_0: // 不提醒
                clearListChoiceView();
                check_icon_0.setVisibility(View.VISIBLE);
                pos = 0;
                break;
            case R.id.activity_schedule_hint_relative_1: // 备忘录开始时
                clearListChoiceView();
                ImageView1.setVisibility(View.VISIBLE);
                pos = 1;
                break;
            case R.id.activity_schedule_hint_relative_2: // 提前五分钟
                clearListChoiceView();
                ImageView2.setVisibility(View.VISIBLE);
                pos = 2;
                break;
            case R.id.activity_schedule_hint_relative_3: // 提前15分钟
                clearListChoiceView();
                ImageView3.setVisibility(View.VISIBLE);
                pos = 3;
                break;
            case R.id.activity_schedule_hint_relative_4: // 提前30分钟
                clearListChoiceView();
                ImageView4.setVisibility(View.VISIBLE);
                pos = 4;
                break;
            case R.id.activity_schedule_hint_relative_5: // 提前一小时
                clearListChoiceView();
                ImageView5.setVisibility(View.VISIBLE);
                pos = 5;
                break;
            case R.id.activity_schedule_hint_relative_6: // 提前一天
                clearListChoiceView();
                ImageView6.setVisibility(View.VISIBLE);
                pos = 6;
                break;
            /* 确定点击事件 —— 保存选择的提醒位置，设置返回结果 */
            case R.id.activity_schedule_hint_notarize:
                // The result is the launching intent with pos overwritten, so any extras the
                // caller sent come back too; ScheduleModificationActivity uses pos as the index
                // into its reminder label array.
                Intent intent = getIntent();
                intent.putExtra("pos", pos);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

}
