/*
 * Edits an existing schedule item received as the "schedule_info" extra: it fills the form from
 * that object, lets the user change start and end times, reminder and repeat through child
 * screens, then sends the changes to the server. The item object sci is the shared state; each
 * child result writes its value into sci and the display is refreshed from it. The finish text
 * works only while the content field is non-empty, and a successful save returns the updated sci
 * to the caller with RESULT_OK.
 */
package com.ralnozo.zcgbim.schedule.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.ralnozo.zcgbim.schedule.ScheduleDataPick;
import com.ralnozo.zcgbim.schedule.model.ScheduleBaseInfo;
import com.ralnozo.zcgbim.schedule.model.ScheduleTime;
import com.ralnozo.zcgbim.schedule.util.ScheduleDateUtils;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * 备忘录事项信息修改界面：主要包括开始时间，结束时间，事项主体，提醒方式信息
 */

public class ScheduleModificationActivity extends BaseActivity implements View.OnClickListener {
    private Context context;

    // 页面控件
    private ImageView res;

    private RelativeLayout mRelativeLayout_0;
    private RelativeLayout mRelativeLayout;
    private RelativeLayout mRelativeLayout_1;
    private RelativeLayout mRelativeLayout_2;

    private EditText mText_1;
    private EditText mText_2;

    private TextView mTextView_0;
    private TextView mTextView;
    private TextView mTextView_qttime_0;
    private TextView mTextView_qttime;

    private TextView mTextView_1;
    private TextView mTextView_2;

    private TextView mTextView4;
    private TextView title;

    private Calendar calendar;
    // 提醒选项
    private String[] setStrTime = { "不提醒", "备忘录开始时", "提前5分钟", "提前15分钟",
            "提前30分钟", "提前一小时", "提前一天" };// 提醒选项
    /**
     * Both label arrays are indexed directly by the stored codes, setTime 0 to 6 into setStrTime
     * and qtDay 0 to 5 into this one, so a code outside those ranges throws when it is displayed.
     */
    private String[] dayStringTime = { "不重复", "每天", "每周", "每两周", "每月", "每年" };

    private ScheduleBaseInfo sci; // 事项实例

    private String startDate = ""; // 开始日期、时分，结束日期、时分
    private String endDate = "";
    private String startHourMinute = "";
    private String endHourMinute = "";
    /**
     * Starts false and is set only by the text watcher; setData's setText on the content field
     * fires that watcher, so an item with content opens with finish already enabled.
     */
    private boolean finishEnabled = false; // 完成按钮是否可用

    /**
     * Picker seeds kept in step with sci by foutTime1 and foutTime2 and sent to the date picker as
     * its starting value.
     */
    private int year1 = 0; // 开始年月日、时分，结束年月日、时分
    private int year2 = 0;
    private int month1 = 0;
    private int month2 = 0;
    private int day1 = 0;
    private int day2 = 0;
    private int hour1 = 0;
    private int hour2 = 0;
    private int minut1 = 0;
    private int minut2 = 0;

    private int setTime = 0; // 提醒方式: 0 不提醒，1 事项开始时，2 提前5分钟，3 提前15分钟，
    // 4 提前30分钟，5 提前1小时，6 提前1天
    private int qtDay = 0; // 重复: 0 不重复，1 每天，2 每周，3 每两周，4 每月，5 每年

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_mod);
        context = getApplicationContext();
        // Must be present, because setData dereferences it at once and every later step reads or
        // writes it.
        sci = (ScheduleBaseInfo) getIntent().getSerializableExtra("schedule_info");

        // Views have to be found before setData and the foutTime methods write into them.
        initComponent();
        calendar = Calendar.getInstance();

        setData();
    }

    /* 获取页面控件实例，绑定点击事件 */
    @SuppressWarnings("deprecation")
    private void initComponent() {
        res = (ImageView) findViewById(R.id.activity_schedule_new_back);

        mRelativeLayout_0 = (RelativeLayout) findViewById(R.id.activity_schedule_new_change_time_1);
        mRelativeLayout = (RelativeLayout) findViewById(R.id.activity_schedule_new_change_time_2);
        mRelativeLayout_1 = (RelativeLayout) findViewById(R.id.activity_schedule_new_warn);
        mRelativeLayout_2 = (RelativeLayout) findViewById(R.id.activity_schedule_new_repetition);

        // 事项主体
        mText_1 = (EditText) findViewById(R.id.activity_schedule_new_editText_1);
        // 为事项文本绑定内容监听器，文本为空时，设置完成按钮为不可用颜色，并设置状态
        mText_1.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            /* 文本框内容改变时：当前内容不为空为可用，否则为不可用 */
            @Override
            public void afterTextChanged(Editable s) {
                // Tests the live field rather than s, and only its length, so whitespace counts as
                // content: a single space enables finish.
                if (mText_1.getText().toString().length() <= 0) {
                    mTextView4.setTextColor(getResources().getColor(R.color.gray));
                    finishEnabled = false;
                } else {
                    mTextView4.setTextColor(getResources().getColor(R.color.white));
                    finishEnabled = true;
                }
            }
        });

        // 事项备注
        mText_2 = (EditText) findViewById(R.id.activity_schedule_new_editText_2);

        mTextView_0 = (TextView) findViewById(R.id.activity_schedule_new_time_nyr_1);
        mTextView = (TextView) findViewById(R.id.activity_schedule_new_time_nyr_2);
        mTextView_qttime_0 = (TextView) findViewById(R.id.activity_schedule_new_time_1);
        mTextView_qttime = (TextView) findViewById(R.id.activity_schedule_new_time_2);
        mTextView_1 = (TextView) findViewById(R.id.activity_schedule_new_warn_text);
        mTextView_2 = (TextView) findViewById(R.id.activity_schedule_new_repetition_text);
        mTextView4 = (TextView) findViewById(R.id.activity_schedule_new_finish);
        title = (TextView) findViewById(R.id.activity_schedule_new_title);
        title.setText("修改备忘录");

        res.setOnClickListener(this);

        mRelativeLayout_0.setOnClickListener(this);
        mRelativeLayout.setOnClickListener(this);
        mRelativeLayout_1.setOnClickListener(this);
        mRelativeLayout_2.setOnClickListener(this);

        mTextView4.setOnClickListener(this);
    }

    /* 加载数据：用事项实例的值回显页面 */
    private void setData() {
        foutTime1(); // 为开始和结束时间设置当前事项的值
        foutTime2();

        mText_1.setText(sci.getContent());
        mText_2.setText(sci.getRemark());

        // Both codes are copied into the fields that the hint and repetition screens receive as
        // pos, so those screens open on the stored choice; a noticeType of 2, for instance, shows
        // setStrTime[2].
        int noticeType = sci.getNoticeType(); // 提醒方式，重复
        int repeatType = sci.getRepeatType();
        setTime = noticeType;
        qtDay = repeatType;
        mTextView_2.setText(dayStringTime[qtDay]);

        mTextView_1.setText(setStrTime[setTime]);


    }

    /* 按照事项信息，设置开始时间 */
    private void foutTime1() {
        startDate = ScheduleDateUtils.formatYearDate(sci.getStartSendTime());
        startHourMinute = ScheduleDateUtils.formatHourMinute(sci.getStartSendTime());

        // The display strings and the five numeric fields come from the same stored string, so the
        // picker starts from exactly what is shown.
        ScheduleTime _scheduleTime = ScheduleDateUtils.parseScheduleTime(sci.getStartSendTime());
        year1 = _scheduleTime.year;
        month1 = _scheduleTime.month;
        day1 = _scheduleTime.day;
        hour1 = _scheduleTime.hour;
        minut1 = _scheduleTime.minute;

        mTextView_0.setText(startDate);
        mTextView_qttime_0.setText(startHourMinute);
    }

    /**
     * 设置结束时间
     */
    private void foutTime2() {
        endDate = ScheduleDateUtils.formatYearDate(sci.getEndSendTime());
        endHourMinute = ScheduleDateUtils.formatHourMinute(sci.getEndSendTime());

        ScheduleTime _scheduleTime = ScheduleDateUtils.parseScheduleTime(sci.getEndSendTime());
        year2 = _scheduleTime.year;
        month2 = _scheduleTime.month;
        day2 = _scheduleTime.day;
        hour2 = _scheduleTime.hour;
        minut2 = _scheduleTime.minute;

        mTextView.setText(endDate);
        mTextView_qttime.setText(endHourMinute);

    }

    /**
     * 选择其他操作响应
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_schedule_new_back:
                finish();
                break;
            case R.id.activity_schedule_new_finish:
                // A tap while the content is empty does nothing and shows no message.
                if (finishEnabled)
                    saveSchedule();
                break;
            case R.id.activity_schedule_new_change_time_1:
                Intent startTimeIntent = new Intent();
                startTimeIntent.setClass(context, ScheduleDataPick.class);
                startTimeIntent.putExtra("year", year1);
                startTimeIntent.putExtra("month", month1);
                startTimeIntent.putExtra("day", day1);
                startTimeIntent.putExtra("hour", hour1);
                // The key is "minuts", the same one onActivityResult reads back from the picker's
                // result.
                startTimeIntent.putExtra("minuts", minut1);
                // Request codes: 1 start time, 2 end time, 3 reminder, 4 repeat; onActivityResult
                // uses them to route each result.
                startActivityForResult(startTimeIntent, 1);
                break;
            case R.id.activity_schedule_new_change_time_2:
                Intent endTimeIntent = new Intent();
                endTimeIntent.setClass(context, ScheduleDataPick.class);
                endTimeIntent.putExtra("year", year2);
                endTimeIntent.putExtra("month", month2);
                endTimeIntent.putExtra("day", day2);
                endTimeIntent.putExtra("hour", hour2);
                endTimeIntent.putExtra("minuts", minut2);
                startActivityForResult(endTimeIntent, 2);
                break;
            case R.id.activity_schedule_new_warn:
                Intent ring = new Intent();
                ring.setClass(context, ScheduleHintActivity.class);
                // Passes the current code so ScheduleHintActivity checks that row on open; it
                // returns the new index under the same "pos" key.
                ring.putExtra("pos", setTime);
                startActivityForResult(ring, 3);
                break;
            case R.id.activity_schedule_new_repetition:
                Intent rep = new Intent();
                rep.setClass(context, ScheduleRepetitionActivity.class);
                rep.putExtra("pos", qtDay);
                startActivityForResult(rep, 4);
                break;
        }
    }

    /**
     * 子界面返回值：时间、提醒方式、重复方式
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results, such as the hint screen's back icon, leave sci and the form
        // unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {// 开始时间
                try {
                    year1 = data.getIntExtra("year", 0);
                    month1 = data.getIntExtra("month", 0);
                    day1 = data.getIntExtra("day", 0);
                    hour1 = data.getIntExtra("hour", 0);
                    minut1 = data.getIntExtra("minuts", 0);
                    // The new time goes into sci first and foutTime1 re-reads it, so the fields
                    // and labels end up as parsed back from the formatted string rather than as
                    // received.
                    sci.setStartSendTime(ScheduleDateUtils.formatDateTime(year1, month1,
                            day1, hour1, minut1));
                    foutTime1();// 刷新开始时间显示
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 2) {// 结束时间
                try {
                    year2 = data.getIntExtra("year", 0);
                    month2 = data.getIntExtra("month", 0);
                    day2 = data.getIntExtra("day", 0);
                    hour2 = data.getIntExtra("hour", 0);
                    minut2 = data.getIntExtra("minuts", 0);
                    sci.setEndSendTime(ScheduleDateUtils.formatDateTime(year2, month2, day2,
                            hour2, minut2));
                    foutTime2();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 3) {// 提醒
                // A missing pos defaults to 0, no reminder; the value is used directly as an index
                // into setStrTime.
                setTime = data.getIntExtra("pos", 0);
                mTextView_1.setText(setStrTime[setTime]);
                sci.setNoticeType(setTime);
            } else if (requestCode == 4) {// 重复
                qtDay = data.getIntExtra("pos", 0);
                mTextView_2.setText(dayStringTime[qtDay]);
                sci.setRepeatType(qtDay);
            }
        }
    }

    /* 保存事项信息：提交事项id、主体、开始结束时间、提醒方式、重复方式、备注，
     * 成功后返回结果并关闭页面 */
    private synchronized void saveSchedule() {
        // Copied into sci on the UI thread before the worker starts, so the background code reads
        // only sci and never touches the views.
        sci.setContent(mText_1.getText().toString());
        sci.setRemark(mText_2.getText().toString());
        Thread load = new Thread(new Runnable() {
            @Override
            public void run() {
                // Text values pass through Uri.encode, while id and the two numeric codes are
                // appended as they are; length is the content's char count, so a twelve-character
                // entry sends 12.
                String urlStr = "Ding/DoUpdateScheduleInfo?id=" + sci.getId()
                        + "&strText=" + Uri.encode(sci.getContent()) + "&startime="
                        + Uri.encode(sci.getStartSendTime()) + "&endtime="
                        + Uri.encode(sci.getEndSendTime()) + "&way="
                        + sci.getNoticeType() + "&repeat="
                        + sci.getRepeatType() + "&remark="
                        + Uri.encode(sci.getRemark()) + "&length="
                        + sci.getContent().length() + "&type=0100";

                // The network call runs on this worker thread; an empty response ends the save
                // silently, with no toast and the screen left open.
                final String str = HttpHelper.getAppApi(urlStr);

                if (TextUtils.isEmpty(str) || str.equals("")) {
                    return;
                }

                // Toasts, setResult and finish must run on the UI thread, so the reply is parsed
                // and handled there.
                ScheduleModificationActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        JSONObject jsonStr;
                        try {
                            jsonStr = new JSONObject(str);

                            // getBoolean throws if flag is missing or not a boolean; that lands in
                            // the catch below and shows the failure toast.
                            boolean flag = jsonStr.getBoolean("flag");
                            if (flag) {
                                Toast.makeText(context, "修改备忘录成功！", Toast.LENGTH_SHORT).show();
                                // Reuses the launching intent, so the caller gets its own extras
                                // back along with the updated sci under "schedule_info".
                                Intent intent = getIntent();
                                intent.putExtra("schedule_info", sci);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                Toast.makeText(context, "修改备忘录失败！", Toast.LENGTH_SHORT).show();
                                return;
                            }

                        } catch (Exception e) { // 解析失败
                            e.printStackTrace();
                            Toast.makeText(context, "修改备忘录失败！", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        // The synchronized lock covers only building and starting this thread; the request itself
        // runs after saveSchedule has returned.
        load.start();
    }
}
