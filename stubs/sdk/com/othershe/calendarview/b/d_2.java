// Stand-in for the calendar widget's day tap listener (obfuscated name com.othershe.calendarview.b.d_2):
// a(dayView, date) when a selectable day is tapped.
package com.othershe.calendarview.b;

import android.view.View;

import com.othershe.calendarview.a.b_2;

public interface d_2 {
	void a(View view, b_2 date);
}
