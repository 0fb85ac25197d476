// Stand-in for the calendar widget's month change listener (obfuscated name com.othershe.calendarview.b.c_2):
// a({year, month 1-12}) when another month is shown.
package com.othershe.calendarview.b;

public interface c_2 {
	void a(int[] date);
}
