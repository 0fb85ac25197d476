package com.ralnozo.zcgbim.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 消息时间的显示：今天只显示时分，昨天显示“昨天 时分”，今年显示月日，更早显示年月日。
 */
public class TimeFormatter {

	/** @param serverDate "yyyy-MM-dd HH:mm:ss" */
	public static String format(String serverDate) {
		try {
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(serverDate);
			Calendar then = Calendar.getInstance();
			then.setTime(date);
			Calendar now = Calendar.getInstance();
			String hm = new SimpleDateFormat("HH:mm", Locale.CHINA).format(date);
			Calendar yesterday = (Calendar) now.clone();
			yesterday.add(Calendar.DAY_OF_YEAR, -1);
			if (yesterday.get(Calendar.YEAR) == then.get(Calendar.YEAR)
					&& yesterday.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
				return "昨天 " + hm;
			}
			if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
				int days = now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR);
				if (days == 0) {
					return hm;
				} else if (days == 1) {
					return "昨天 " + hm;
				}
				return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(date);
			}
			return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(date);
		} catch (Exception e) {
			return serverDate == null ? "" : serverDate;
		}
	}
}
