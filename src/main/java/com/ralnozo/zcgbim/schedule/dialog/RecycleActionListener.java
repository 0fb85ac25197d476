/*
 * Callback for RecycleDialog, one method per button, each called before dismissal.
 */
package com.ralnozo.zcgbim.schedule.dialog;

public interface RecycleActionListener {

    void onDelete();

    void onRecover();
}
