/*
 * Handles Huawei push callbacks. It stores and reports the device token, turns an incoming push
 * payload into a news string for PushService, and saves the payload of a tapped notification
 * through PushContentStore. Before handing over a pushed message, it loads the saved account and
 * starts PushService and Service2. It ignores the message unless a login results.
 */
package com.ralnozo.zcgbim.push;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.huawei.hms.support.api.push.PushReceiver;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class HuaWeiPushReceiver extends com.huawei.hms.support.api.push.PushReceiver {
    @Override
    public void onToken(Context context, String s, Bundle bundle) {
        String mlog = "获取token和belongId成功，token = " + s + "," + "belongId = " + bundle.getString("belongId");
        // A token that arrives while no account is logged in is dropped; it is neither stored nor
        // sent to the server.
        if (AccountManager.isLoggedIn()) {
            PushRegistrar.token = s;
            HttpHelper.postPhoneModel(s, "huawei");
            Log.w("uuuu", mlog);
        }
    }

    @Override
    public boolean onPushMsg(Context context, byte[] bytes, Bundle bundle) {
        try {
            String content = new String(bytes, "UTF-8");
            String mlog = "收到一条Push消息： " + content;
            Log.w("uuuu", mlog);

            // If no account is in memory it is loaded from storage first; the message is ignored
            // if the user is still not logged in afterwards.
            if (!AccountManager.isLoggedIn())
                AccountManager.loadAccount(context);

            if (AccountManager.isLoggedIn()) {
                BaseActivity.getLoginCompanyData(context);
                context.startService(new Intent(context, PushService.class));
                context.startService(new Intent(context, Service2.class));
                PushService.notifyUnread(1, null);
                JSONObject obj = new JSONObject(content);
                // optString yields an empty string when "news" is missing, so PushService is still
                // called.
                String msgStr = obj.optString("news");
                PushService.onPushReceived(msgStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onEvent(Context context, Event event, Bundle bundle) {
        if (Event.NOTIFICATION_OPENED.equals(event) || Event.NOTIFICATION_CLICK_BTN.equals(event)) {
            int notifyId = bundle.getInt("pushNotifyId", 0);

            // An id of 0, the default when the bundle lacks pushNotifyId, skips cancelling.
            if (0 != notifyId) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(notifyId);
            }

            String pushMsg = bundle.getString("pushMsg");

            try {
                // The payload must be a JSON array whose first object holds "news". A null,
                // non-array or empty payload throws and is only logged, so nothing is stored.
                JSONArray array = new JSONArray(pushMsg);
                JSONObject object = array.getJSONObject(0);
                String msgStr = object.optString("news");
                PushContentStore.setPushContent(msgStr);
                PushContentStore.saveHuaweiPushContent(context, msgStr);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
