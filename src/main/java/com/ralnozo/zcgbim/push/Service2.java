/*
 * Watchdog service that keeps PushService running. Every three seconds a background thread checks
 * whether PushService appears among running services and whether a process named after the package
 * exists. If either is missing, it starts PushService through the binder's startPush. onBind
 * returns the same binder, so bound clients can start or stop PushService through IPushService.
 * The service asks to be recreated after being killed and ends its loop once destroyed.
 */
package com.ralnozo.zcgbim.push;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;

public class Service2 extends Service {
    private String logTag = getClass().getName();
    private String appPackage = "com.ralnozo.zcgbim";
    private String pushServiceName = "com.ralnozo.zcgbim.push.PushService";
    /**
     * Volatile so the watchdog thread sees the value onDestroy sets on the main thread; the loop
     * then ends after at most one more pass.
     */
    private volatile boolean destroyed;


    private IPushService.Stub binder = new IPushService.Stub() {
        @Override
        public void stopPush() throws RemoteException {
            Intent it1 = new Intent(Service2.this, PushService.class);
            Service2.this.stopService(it1);
        }

        @Override
        public void startPush() throws RemoteException {
            Intent it1 = new Intent(Service2.this, PushService.class);
            it1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Service2.this.startService(it1);
        }
    };

    @Override
    public void onCreate() {
        // Watchdog: restart the push service whenever it or the app process is gone
        new Thread() {
            @Override
            public void run() {
                while (!destroyed) {
                    try {
                        boolean isPushServiceAlive = isServiceRunning(Service2.this, pushServiceName);
                        boolean isAppAlive = isProcessRunning(Service2.this, appPackage);

                        if (!isPushServiceAlive || !isAppAlive) {
                            try {
                                Log.w(logTag, "重新启动服务1: " + "" + binder);
                                // Called directly on the local stub rather than through a
                                // transaction, so it simply runs startService for PushService.
                                binder.startPush();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                        SystemClock.sleep(3000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY has the system recreate the service after it is killed, which runs onCreate
        // again and starts a new watchdog thread.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public static boolean isServiceRunning(Context context, String serviceName) {
        boolean isRunning = false;

        ActivityManager activityManager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        // At most 200 running services are examined, and the match is on the exact fully qualified
        // class name.
        List serviceList = activityManager.getRunningServices(200);

        for (int i = 0; i < serviceList.size(); i++) {
            if (((ActivityManager.RunningServiceInfo) serviceList.get(i)).service.
                    getClassName().equals(serviceName)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    public static boolean isProcessRunning(Context context, String processName) {
        boolean isRunning = false;

        ActivityManager activityManager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        List procList = activityManager.getRunningAppProcesses();

        // Requires an exact process name match; a secondary process whose name adds a ":" suffix
        // to the package does not count.
        for (int i = 0; i < procList.size(); i++) {
            if (((ActivityManager.RunningAppProcessInfo) procList.get(i)).processName.
                    equals(processName)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }
}
