/*
 * Callback that DeleteDialog calls on a delete tap, just before it dismisses.
 */
package com.ralnozo.zcgbim.schedule.dialog;

public interface OnDeleteListener {
    void onDelete();
}
