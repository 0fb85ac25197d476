// Stand-in for the calendar widget's date utility (obfuscated name com.othershe.calendarview.c.a_2): a() gives
// today as {year, month 1-12, day}.
package com.othershe.calendarview.c;

import java.util.Calendar;

public class a_2 {
	public static int[] a() {
		Calendar cal = Calendar.getInstance();
		return new int[]{cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)};
	}
}
