/*
 * Static date helpers. Two build display strings from numeric fields, zero-padding every field
 * through padTwoDigits. Two reparse a "yyyy-MM-dd HH:mm:ss" string into a shorter pattern and
 * return the input unchanged if parsing throws.
 */
package com.ralnozo.zcgbim.work;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WorkUtils {
	public static String formatDate(int year, int month, int day) {
		String result = "";
		try {
			// The output ends with a trailing space after the day marker.
			result = padTwoDigits(year) + "年" + padTwoDigits(month) + "月" + padTwoDigits(day) + "日 ";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}


	public static String formatDateTime(int year, int month, int day, int hour, int minute){
		String result = "";
		try {
			// Seconds are fixed at ":00", giving the "yyyy-MM-dd HH:mm:00" shape.
			result = padTwoDigits(year) + "-" + padTwoDigits(month) + "-" + padTwoDigits(day)
					+ " " + padTwoDigits(hour) + ":" + padTwoDigits(minute) + ":00";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}


	/**
	 * Prefixes a zero only below 10: 7 gives "07" and 12 gives "12".
	 */
	public static String padTwoDigits(int digit) {
		String result = "" + digit;
		if (digit < 10) {
			result = "0" + result;
		}
		return result;
	}

	public static String formatDateString(String datetime) {
		try {
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(datetime);
			return new SimpleDateFormat("yyyy年MM月dd日 ").format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return datetime;
	}

	public static String toDateOnly(String datetime){
		try{
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(datetime);
			datetime = new SimpleDateFormat("yyyy-MM-dd").format(date);
		} catch (Exception e){
			e.printStackTrace();
		}
		return datetime;
	}
}
