/*
 * Converts schedule times between the text form "yyyy-MM-dd HH:mm" and several display forms. Each
 * string formatter calls parseScheduleTime, then rebuilds the parts with padTwo and, for weekday
 * forms, getWeekday. Failures are swallowed: parsing yields null and a formatter then returns its
 * input unchanged, while an exception in a formatter's own work yields an empty string. No method
 * keeps state, so they can be called in any order.
 */
package com.ralnozo.zcgbim.schedule.util;

import android.annotation.SuppressLint;

import com.ralnozo.zcgbim.schedule.model.ScheduleTime;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ScheduleDateUtils {

    /**
     * Builds a padded yyyy-MM-dd string, parses it with the default lenient SimpleDateFormat, and
     * maps Calendar.DAY_OF_WEEK, where 1 is Sunday and 7 is Saturday, to a Chinese weekday label.
     * On a parse failure the label stays empty.
     */
    @SuppressLint("SimpleDateFormat")
    public static String getWeekday(int year, int month, int day) {
        String weekday = "";
        try {
            String date = year + "-" + ScheduleDateUtils.padTwo(month) + "-" + ScheduleDateUtils.padTwo(day);
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            Calendar cal = Calendar.getInstance();
            cal.setTime(df.parse(date));
            int dayWeek = cal.get(Calendar.DAY_OF_WEEK);
            switch (dayWeek) {
                case 1:
                    weekday = "周日";
                    break;
                case 2:
                    weekday = "周一";
                    break;
                case 3:
                    weekday = "周二";
                    break;
                case 4:
                    weekday = "周三";
                    break;
                case 5:
                    weekday = "周四";
                    break;
                case 6:
                    weekday = "周五";
                    break;
                case 7:
                    weekday = "周六";
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return weekday;
    }

    /**
     * Month 3, day 7, hour 9 and minute 5 produce "03月07日 " plus the weekday plus " 09:05"; the
     * year only feeds the weekday lookup.
     */
    public static String formatDateTimeWithWeekday(int year, int month, int day, int hour, int minute) {
        String date = "";
        try {
            date = padTwo(month) + "月" + padTwo(day) + "日 " + getWeekday(year, month, day) + " "
                    + padTwo(hour) + ":" + padTwo(minute);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    // mm月dd日 周一 hh:mm
    public static String formatScheduleDateTime(String time) {
        // Text that does not parse is returned as given, because parseScheduleTime returns null
        // instead of throwing; the catch covers only the formatting step.
        try {
            ScheduleTime scheduleTime = parseScheduleTime(time);
            if (scheduleTime != null) {
                time = formatDateTimeWithWeekday(
                        scheduleTime.year, scheduleTime.month, scheduleTime.day, scheduleTime.hour, scheduleTime.minute);
            }

        } catch (Exception e) {
            e.printStackTrace();
            time = "";
        }
        return time;
    }

    // mm月dd日 hh:mm
    public static String formatMonthDayTime(String time) {
        // Drops the year and weekday; text that does not parse comes back unchanged.
        try {
            ScheduleTime scheduleTime = parseScheduleTime(time);
            if (scheduleTime != null) {
                time = padTwo(scheduleTime.month) + "月" + padTwo(scheduleTime.day) + "日 "
                        + padTwo(scheduleTime.hour) + ":" + padTwo(scheduleTime.minute);
            }

        } catch (Exception e) {
            e.printStackTrace();
            time = "";
        }
        return time;
    }

    /**
     * Pads only values below 10: 7 gives "07", 12 gives "12", and a four-digit year passes through
     * unchanged.
     */
    public static String padTwo(int num) {
        String str = "" + num;
        if (num < 10) {
            str = "0" + str;
        }
        return str;
    }

    // yyyy-mm-dd hh:mm
    public static String formatDateTime(int year, int month, int day, int hour, int minute) {
        // Produces the form parseScheduleTime reads: month 3, day 7, hour 9 and minute 5 give
        // "-03-07 09:05" after the year, which parses back to the same numbers.
        String date = "";
        try {
            date = year + "-" + (ScheduleDateUtils.padTwo(month) +
                    "-" + ScheduleDateUtils.padTwo(day) + " " +
                    ScheduleDateUtils.padTwo(hour) + ":" +
                    ScheduleDateUtils.padTwo(minute));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }


    // yyyy-MM-dd HH:mm
    public static ScheduleTime parseScheduleTime(String time) {
        // Splits on spaces, then the first piece on '-' and the second on ':'. Extra pieces such
        // as seconds are ignored, because only indexes 0 to 2 and 0 to 1 are read. Null input, a
        // missing space or a non-numeric part throws inside the try, and the half-filled object is
        // discarded in favour of null. Values are not range-checked, so a month of 13 is kept as
        // 13.
        ScheduleTime scheduleTime = null;
        try {
            scheduleTime = new ScheduleTime();
            String[] strings = time.split(" ");
            String[] dates = strings[0].split("-");
            String[] hoursAndMinutes = strings[1].split(":");

            scheduleTime.year = Integer.valueOf(dates[0]);
            scheduleTime.month = Integer.valueOf(dates[1]);
            scheduleTime.day = Integer.valueOf(dates[2]);

            scheduleTime.hour = Integer.valueOf(hoursAndMinutes[0]);
            scheduleTime.minute = Integer.valueOf(hoursAndMinutes[1]);
        } catch (Exception e) {
            scheduleTime = null;
            e.printStackTrace();
        }
        return scheduleTime;
    }

    // yyyy年mm月dd日 周一
    public static String formatYearDateWeekday(String time) {
        // padTwo leaves a four-digit year as it is; the weekday comes from getWeekday after a
        // space.
        try {
            ScheduleTime scheduleTime = parseScheduleTime(time);
            if (scheduleTime != null) {
                time = ScheduleDateUtils.padTwo(scheduleTime.year) + "年" +
                        ScheduleDateUtils.padTwo(scheduleTime.month) + "月" +
                        ScheduleDateUtils.padTwo(scheduleTime.day) + "日 " +
                        ScheduleDateUtils.getWeekday(scheduleTime.year, scheduleTime.month, scheduleTime.day);
            }

        } catch (Exception e) {
            e.printStackTrace();
            time = "";
        }
        return time;
    }

    // yyyy年mm月dd日
    public static String formatYearDate(String time) {
        // Same as formatYearDateWeekday without the weekday, but the space after 日 is still kept.
        try {
            ScheduleTime scheduleTime = parseScheduleTime(time);
            if (scheduleTime != null) {
                time = ScheduleDateUtils.padTwo(scheduleTime.year) + "年" +
                        ScheduleDateUtils.padTwo(scheduleTime.month) + "月" +
                        ScheduleDateUtils.padTwo(scheduleTime.day) + "日 ";
            }

        } catch (Exception e) {
            e.printStackTrace();
            time = "";
        }
        return time;
    }

    /**
     * Formats each end separately, so an end that does not parse appears as raw text on its side
     * of the full-width tilde.
     */
    public static String formatTimeRange(String start, String end) {
        return formatHourMinute(start) + "～" + formatHourMinute(end);
    }

    // hh:mm
    public static String formatHourMinute(String time) {
        // Keeps only the clock part; hour 9 and minute 5 give "09:05".
        try {
            ScheduleTime scheduleTime = parseScheduleTime(time);
            if (scheduleTime != null) {
                time = ScheduleDateUtils.padTwo(scheduleTime.hour) + ":" +
                        ScheduleDateUtils.padTwo(scheduleTime.minute);
            }
        } catch (Exception e) {
            e.printStackTrace();
            time = "";
        }
        return time;
    }

    /**
     * Compares year, month and day only. parseScheduleTime catches its own exceptions, so a side
     * that does not parse yields null; the field access then throws inside the try and the result
     * is false.
     */
    public static boolean isSameDay(String currentDate, String lastDate) {
        ScheduleTime currentScheduleTime = parseScheduleTime(currentDate);
        ScheduleTime lastScheduleTime = parseScheduleTime(lastDate);
        try {
            if (currentScheduleTime.year == lastScheduleTime.year
                    & currentScheduleTime.month == lastScheduleTime.month
                    & currentScheduleTime.day == lastScheduleTime.day) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }
}
