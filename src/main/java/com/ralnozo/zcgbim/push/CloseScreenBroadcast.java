/*
 * Shows a long toast with the text 锁屏 ("lock screen") on every broadcast this receiver gets,
 * whatever its action.
 */
package com.ralnozo.zcgbim.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class CloseScreenBroadcast extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.getAction();
        Toast.makeText(context, "锁屏", Toast.LENGTH_LONG).show();
    }
}
