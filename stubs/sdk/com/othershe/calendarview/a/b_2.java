// Stand-in for the calendar widget's date bean (obfuscated name com.othershe.calendarview.a.b_2): a() gives the day
// as {year, month 1-12, day}.
package com.othershe.calendarview.a;

public class b_2 {
	private final int[] date;

	public b_2(int year, int month, int day) {
		this.date = new int[]{year, month, day};
	}

	public int[] a() {
		return date.clone();
	}
}
