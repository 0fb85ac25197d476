// Stand-in for the month calendar widget com.othershe.calendarview.weiget.CalendarView (a ViewPager of month pages
// in the original library). A plain view: a week-day header and a 6 x 7 grid of day cells for the month shown.
// Chained set-up, under the obfuscated names the app calls: a("y.m", "y.m") the months that can be shown,
// b("y.m.d", "y.m.d") the days that can be picked (others are greyed), a("y.m") the month shown first,
// b("y.m.d") the day selected first, j() builds it. lastMonth()/nextMonth() move within the range and report
// {year, month} to the month change listener; tapping a pickable day selects it and reports it to the day listener.
// Each day cell's tag is its date "y.m.d".
package com.othershe.calendarview.weiget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.othershe.calendarview.a.b_2;
import com.othershe.calendarview.b.c_2;
import com.othershe.calendarview.b.d_2;

import java.util.Calendar;

public class CalendarView extends LinearLayout {
	private static final String[] WEEK_DAYS = {"日", "一", "二", "三", "四", "五", "六"};
	private static final int COLOR_DAY = Color.rgb(0x33, 0x33, 0x33);
	private static final int COLOR_DISABLED = Color.rgb(0xBB, 0xBB, 0xBB);
	private static final int COLOR_TODAY = Color.rgb(0x1E, 0x88, 0xE5);
	private static final int COLOR_SELECTED_BG = Color.rgb(0x1E, 0x88, 0xE5);

	private int[] startMonth = {1900, 1};
	private int[] endMonth = {2100, 12};
	private int[] firstPickable = null;
	private int[] lastPickable = null;
	private int[] shownMonth = null;
	private int[] selected = null;
	private c_2 pagerChangeListener;
	private d_2 singleChooseListener;
	private final TextView[] cells = new TextView[42];

	public CalendarView(Context context) {
		this(context, null);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LinearLayout header = new LinearLayout(context);
		for (String name : WEEK_DAYS) {
			header.addView(cell(context, name, COLOR_DAY), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		for (int row = 0; row < 6; row++) {
			LinearLayout line = new LinearLayout(context);
			for (int col = 0; col < 7; col++) {
				TextView day = cell(context, "", COLOR_DAY);
				cells[row * 7 + col] = day;
				line.addView(day, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			}
			addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	private static TextView cell(Context context, String text, int color) {
		TextView view = new TextView(context);
		view.setGravity(Gravity.CENTER);
		view.setPadding(0, 16, 0, 16);
		view.setTextColor(color);
		view.setText(text);
		return view;
	}

	private static int[] parse(String date) {
		String[] parts = date.split("\\.");
		int[] out = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			out[i] = Integer.parseInt(parts[i].trim());
		}
		return out;
	}

	private static int compare(int[] x, int[] y) {
		for (int i = 0; i < Math.min(x.length, y.length); i++) {
			if (x[i] != y[i]) {
				return x[i] < y[i] ? -1 : 1;
			}
		}
		return 0;
	}

	/** The months that can be shown, "y.m" to "y.m". */
	public CalendarView a(String start, String end) {
		startMonth = parse(start);
		endMonth = parse(end);
		return this;
	}

	/** The days that can be picked, "y.m.d" to "y.m.d". */
	public CalendarView b(String start, String end) {
		firstPickable = parse(start);
		lastPickable = parse(end);
		return this;
	}

	/** The month shown first, "y.m". */
	public CalendarView a(String month) {
		shownMonth = parse(month);
		return this;
	}

	/** The day selected first, "y.m.d". */
	public CalendarView b(String day) {
		selected = parse(day);
		return this;
	}

	/** Builds the calendar for the month shown first (or the selected day's, or today's). */
	public CalendarView j() {
		if (shownMonth == null) {
			shownMonth = selected != null ? new int[]{selected[0], selected[1]} : com.othershe.calendarview.c.a_2.a();
		}
		shownMonth = new int[]{shownMonth[0], shownMonth[1]};
		if (compare(shownMonth, startMonth) < 0) {
			shownMonth = startMonth.clone();
		} else if (compare(shownMonth, endMonth) > 0) {
			shownMonth = endMonth.clone();
		}
		render();
		return this;
	}

	public void setOnPagerChangeListener(c_2 listener) {
		pagerChangeListener = listener;
	}

	public void setOnSingleChooseListener(d_2 listener) {
		singleChooseListener = listener;
	}

	public void lastMonth() {
		moveMonth(-1);
	}

	public void nextMonth() {
		moveMonth(1);
	}

	private void moveMonth(int delta) {
		if (shownMonth == null) {
			j();
		}
		int index = shownMonth[0] * 12 + shownMonth[1] - 1 + delta;
		int[] month = {index / 12, index % 12 + 1};
		if (compare(month, startMonth) < 0 || compare(month, endMonth) > 0) {
			return;
		}
		shownMonth = month;
		render();
		if (pagerChangeListener != null) {
			pagerChangeListener.a(new int[]{month[0], month[1]});
		}
	}

	private boolean pickable(int[] day) {
		return (firstPickable == null || compare(day, firstPickable) >= 0)
				&& (lastPickable == null || compare(day, lastPickable) <= 0);
	}

	private void render() {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(shownMonth[0], shownMonth[1] - 1, 1);
		int offset = cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		int[] today = com.othershe.calendarview.c.a_2.a();
		for (int i = 0; i < cells.length; i++) {
			final TextView view = cells[i];
			final int dayOfMonth = i - offset + 1;
			if (dayOfMonth < 1 || dayOfMonth > days) {
				view.setText("");
				view.setTag(null);
				view.setBackgroundColor(Color.TRANSPARENT);
				view.setOnClickListener(null);
				view.setClickable(false);
				continue;
			}
			final int[] day = {shownMonth[0], shownMonth[1], dayOfMonth};
			boolean isPickable = pickable(day);
			boolean isSelected = selected != null && selected.length >= 3 && compare(day, selected) == 0;
			view.setText(String.valueOf(dayOfMonth));
			view.setTag(day[0] + "." + day[1] + "." + day[2]);
			view.setBackgroundColor(isSelected ? COLOR_SELECTED_BG : Color.TRANSPARENT);
			view.setTextColor(isSelected ? Color.WHITE
					: !isPickable ? COLOR_DISABLED : compare(day, today) == 0 ? COLOR_TODAY : COLOR_DAY);
			if (isPickable) {
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						selected = day;
						render();
						if (singleChooseListener != null) {
							singleChooseListener.a(view, new b_2(day[0], day[1], day[2]));
						}
					}
				});
			} else {
				view.setOnClickListener(null);
				view.setClickable(false);
			}
		}
	}
}
