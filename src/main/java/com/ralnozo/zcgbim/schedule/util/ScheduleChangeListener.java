/*
 * Single-method callback that hands one ScheduleBaseInfo to its receiver.
 */
package com.ralnozo.zcgbim.schedule.util;

import com.ralnozo.zcgbim.schedule.model.ScheduleBaseInfo;

public interface ScheduleChangeListener {

    void onSchedule(ScheduleBaseInfo scheduleBaseInfo);
}
