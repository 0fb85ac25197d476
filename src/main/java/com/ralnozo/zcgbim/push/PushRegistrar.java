/*
 * Registers and unregisters the device with the push service that matches the phone's
 * manufacturer: Xiaomi, Meizu or Huawei, compared without regard to case. For Huawei it builds a
 * HuaweiApiClient whose callbacks request a token once connected and reconnect after a suspension.
 * For user-resolvable failures, the callbacks ask the platform on the main thread to resolve the
 * error. HuaWeiPushReceiver stores the Huawei token in the public token field. On any other
 * manufacturer both calls do nothing.
 */
package com.ralnozo.zcgbim.push;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.ResultCallback;
import com.huawei.hms.support.api.push.HuaweiPush;
import com.huawei.hms.support.api.push.TokenResult;
import com.meizu.cloud.pushsdk.PushManager;

import java.lang.ref.WeakReference;
import java.util.List;

public class PushRegistrar {
    private static Context context;
    /**
     * Weak so a stored Activity can still be collected; the failure handler reads it later and
     * skips resolution once it is gone.
     */
    private static WeakReference<Context> contextRef;

    public static String token = "";
    private static HuaweiApiClient huaweiClient;

    public static void register(Context context) {
        try {
            // Set before the manufacturer branch, so every register call replaces the context used
            // for error resolution, whatever the device.
            contextRef = new WeakReference<Context>(context);
            if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
                if (isMainProcess(context))
                    com.xiaomi.mipush.sdk.b_2.a(context, "YOUR_XIAOMI_APP_ID", "YOUR_XIAOMI_APP_KEY");
            } else if (Build.MANUFACTURER.equalsIgnoreCase("meizu")) {
                PushManager.register(context, "YOUR_MEIZU_APP_ID",
                        "YOUR_MEIZU_APP_KEY");
            } else if (Build.MANUFACTURER.equalsIgnoreCase("huawei")) {
                // A new client is built on each call and replaces any earlier one in huaweiClient.
                huaweiClient = new HuaweiApiClient.Builder(context).addApi(HuaweiPush.PUSH_API)
                        .addConnectionCallbacks(connectionCallbacks)
                        .addOnConnectionFailedListener(connectionFailedListener).build();
                huaweiClient.connect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void unregister(final Context context) {
        try {
            if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
                if (isMainProcess(context))
                    com.xiaomi.mipush.sdk.b_2.g(context);
            } else if (Build.MANUFACTURER.equalsIgnoreCase("meizu")) {
                PushManager.unRegister(context, "YOUR_MEIZU_APP_ID", "YOUR_MEIZU_APP_KEY");
            } else if (Build.MANUFACTURER.equalsIgnoreCase("huawei")) {
                // Without an earlier Huawei register there is no client, and nothing is
                // disconnected.
                if (null != huaweiClient)
                    huaweiClient.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the current pid belongs to a process whose name equals the package name,
     * which is the default name of an app's main process.
     */
    private static boolean isMainProcess(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcess = activityManager
                .getRunningAppProcesses();
        String mainProcessName = context.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo process : runningAppProcess) {
            if (process.pid == myPid && mainProcessName.equals(process.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Declared after register, but as a static initializer it is already set before any static
     * method of the class runs.
     */
    private static HuaweiApiClient.ConnectionCallbacks connectionCallbacks = new HuaweiApiClient.ConnectionCallbacks() {

        @Override
        public void onConnected() {
            Log.i("uuu", "HuaweiApiClient 连接成功");
            requestToken();
        }

        @Override
        public void onConnectionSuspended(int cause) {
            try {
                Log.i("uuu", "HuaweiApiClient 连接断开");
                if (huaweiClient != null)
                    huaweiClient.connect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private static HuaweiApiClient.OnConnectionFailedListener connectionFailedListener = new HuaweiApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            Log.w("uuu", "HuaweiApiClient连接失败，错误码：" + result.getErrorCode());
            try {
                if (HuaweiApiAvailability.getInstance().isUserResolvableError(result.getErrorCode())) {
                    final int err = result.getErrorCode();
                    // Posted to the main looper so the resolution runs on the UI thread. The
                    // stored context is cast to Activity, so register must have been given an
                    // Activity for this step; 1000 is the request code passed along.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Context ctx = contextRef != null ? contextRef.get() : null;
                            if (ctx != null)
                                HuaweiApiAvailability.getInstance()
                                        .resolveError((Activity) ctx, err, 1000);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private static void requestToken() {
        // When the client is not connected it reconnects and returns. onConnected then calls this
        // method again, so the token request is retried through the connect cycle.
        if (!huaweiClient.isConnected()) {
            Log.i("uuu", "获取token失败，原因：HuaweiApiClient未连接");
            huaweiClient.connect();
            return;
        }

        HuaweiPush.HuaweiPushApi.getToken(huaweiClient).setResultCallback(new ResultCallback<TokenResult>() {
            @Override
            public void onResult(TokenResult result) {
                handleTokenResult(result);
            }

            public void handleTokenResult(TokenResult result) {
            }
        });
    }
}
