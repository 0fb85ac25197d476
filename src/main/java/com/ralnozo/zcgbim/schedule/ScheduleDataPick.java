/*
 * Lets the user pick a day on a calendar widget and, unless hidden, a time in a dialog, then
 * returns both to the caller as a result. Start values come from the launching intent, with
 * today's date or the current clock filling any part left out. They are held in the year-to-minute
 * fields that every listener reads and writes. readIntentExtras must run before initViews, which
 * builds the calendar and labels from those fields. Finish sends the fields back under the same
 * extra keys the intent used; Cancel sends nothing back.
 */
package com.ralnozo.zcgbim.schedule;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.othershe.calendarview.a.b_2;
import com.othershe.calendarview.b.c_2;
import com.othershe.calendarview.b.d_2;
import com.othershe.calendarview.c.a_2;
import com.ralnozo.zcgbim.R;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.schedule.util.ScheduleDateUtils;

import java.util.Calendar;

public class ScheduleDataPick extends BaseActivity {
    private com.othershe.calendarview.weiget.CalendarView calendarView;
    private TextView timeText, cancelText, finishText, titleText;
    /**
     * Indices 0, 1 and 2 serve as year, month and day when the intent lacks a full date.
     */
    private int[] currentDate = a_2.a();
    /**
     * Zero marks an unset date part; hour and minute use -1 instead, because zero is a real time.
     */
    private int year = 0, month = 0, day = 0, hour = 0, minute = 0;


    /**
     * Time and date are each filled as a unit. If either hour or minute is missing, both come from
     * the clock. If any of year, month or day is zero, all three come from currentDate, so an
     * intent giving only a year loses that year.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        year = intent.getIntExtra("year", 0);
        month = intent.getIntExtra("month", 0);
        day = intent.getIntExtra("day", 0);
        hour = intent.getIntExtra("hour", -1);
        // The key is spelled "minuts", and the finish handler writes the same key, so callers must
        // use that spelling too.
        minute = intent.getIntExtra("minuts", -1);

        if (hour == -1 || minute == -1) {
            long currentTime = System.currentTimeMillis();
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(currentTime);
            hour = cal.get(Calendar.HOUR_OF_DAY);
            minute = cal.get(Calendar.MINUTE);
        }

        if (year == 0 || month == 0 || day == 0) {
            year = currentDate[0];
            month = currentDate[1];
            day = currentDate[2];
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_data_pick);
        readIntentExtras();
        initViews();
    }

    private void initViews() {
        // This only hides the label; hour and minute are still returned on finish.
        boolean isHideHour = getIntent().getBooleanExtra("isHideHour", false);
        timeText = (TextView) findViewById(R.id.choose_time);
        if (isHideHour == true) {
            timeText.setVisibility(View.GONE);
        }
        timeText.setText(ScheduleDateUtils.padTwo(hour) + ":" + ScheduleDateUtils.padTwo(minute));
        timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    // 点击时弹出时间框 让用户选择时间
                    TimePickerDialog time = new TimePickerDialog(ScheduleDataPick.this, TimePickerDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int i, int i1) {
                            hour = i;
                            minute = i1;
                            timeText.setText(ScheduleDateUtils.padTwo(hour) + ":" + ScheduleDateUtils.padTwo(minute));
                        }
                    }, hour, minute, true);
                    time.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        cancelText = (TextView) findViewById(R.id.data_pick_cancle);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setResult is not called here, so the caller gets RESULT_CANCELED and no extras.
                finish();
            }
        });

        finishText = (TextView) findViewById(R.id.data_pick_finish);
        finishText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends back every field, including parts the user never changed.
                Intent i = new Intent();
                i.putExtra("year", year);
                i.putExtra("month", month);
                i.putExtra("day", day);
                i.putExtra("hour", hour);
                i.putExtra("minuts", minute);
                setResult(RESULT_OK, i);
                finish();
            }
        });

        titleText = (TextView) findViewById(R.id.title);
        calendarView = (com.othershe.calendarview.weiget.CalendarView) findViewById(R.id.calendar);
        // Besides fixed dotted range strings, the chain takes "year.month" and "year.month.day"
        // strings built from the fields, so the fields must already hold the intent or fallback
        // values.
        calendarView.a("2016.1", "2028.12").b("2016.10.10", "2028.10.10").a(year + "." + month).b
                (year + "." + month + "." + day).j();

        titleText.setText(year + "年" + month + "月");

        // Paging only retitles the header from date[0] and date[1]; the stored fields change only
        // when a day is chosen.
        calendarView.setOnPagerChangeListener(new c_2() {
            @Override
            public void a(int[] date) {
                titleText.setText(date[0] + "年" + date[1] + "月");
            }
        });

        // A chosen day replaces year, month and day and keeps hour and minute.
        calendarView.setOnSingleChooseListener(new d_2() {
            @Override
            public void a(View view, b_2 date) {
                year = date.a()[0];
                month = date.a()[1];
                day = date.a()[2];
                titleText.setText(date.a()[0] + "年" + date.a()[1] + "月");
            }
        });
    }

    public void lastMonth(View view) {
        calendarView.lastMonth();
    }

    public void nextMonth(View view) {
        calendarView.nextMonth();
    }
}
