/*
 * Starts PushService, tagged with a "boot" extra, and the Service2 watchdog on every broadcast
 * this receiver gets, whatever its action.
 */
package com.ralnozo.zcgbim.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Intent it1 = new Intent(context, PushService.class);
            it1.putExtra("boot", "boot");
            context.startService(it1);

            Intent it2 = new Intent(context, Service2.class);
            context.startService(it2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
