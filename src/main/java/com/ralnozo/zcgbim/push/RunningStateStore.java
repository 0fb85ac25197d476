/*
 * Persists one flag under "isRunning" in the "runningstate" preferences, written synchronously
 * with commit; failures are only logged.
 */
package com.ralnozo.zcgbim.push;

import android.content.Context;
import android.content.SharedPreferences;

public class RunningStateStore {
    public static void saveRunningState(Context context, boolean isRunning) {
        try {
            SharedPreferences preferences = context.getSharedPreferences("runningstate", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("isRunning", isRunning);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
