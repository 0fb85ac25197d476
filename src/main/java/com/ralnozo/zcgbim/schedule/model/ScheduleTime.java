/*
 * Mutable parts of a parsed schedule time; month stays 1-based as in the text.
 */
package com.ralnozo.zcgbim.schedule.model;

public class ScheduleTime {

    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
}
