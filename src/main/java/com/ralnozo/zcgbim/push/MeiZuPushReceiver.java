/*
 * Handles Meizu push callbacks. The registration id is sent to the server together with the device
 * manufacturer. An arriving notification's "news" extra is passed to PushService, and a clicked
 * notification's "news" extra is saved through PushContentStore. Arrival and click both call the
 * superclass after their own work, even when parsing failed. The remaining callbacks are empty.
 */
package com.ralnozo.zcgbim.push;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;
import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;

import org.json.JSONObject;

public class MeiZuPushReceiver extends MzPushMessageReceiver {

    @Override
    public void onRegister(Context context, String PushId) {
        // onRegisterStatus makes the same post when its status code is "200".
        HttpHelper.postPhoneModel(PushId, Build.MANUFACTURER);
        String Mlog = "魅族推送注册成功：" + PushId;
        Log.w("uuu", Mlog);
    }

    @Override
    public void onUnRegister(Context context, boolean flag) {
    }

    @Override
    public void onMessage(Context context, String s) {
    }

    @Override
    public void onMessage(Context context, Intent intent) {
        super.onMessage(context, intent);
    }

    @Override
    public void onNotificationArrived(Context context, String title, String content, String extra) {
        try {
            JSONObject obj = new JSONObject(extra);
            // getString throws when "news" is absent; like invalid JSON, that is only logged and
            // nothing is dispatched.
            String msgStr = obj.getString("news");
            // Only the second segment is used, e.g. "x&&&y&&&z" splits into ["x","y","z"] and
            // passes "y". A value without "&&&" gives one part and is ignored.
            String[] parts = msgStr.split("&&&");
            if (parts.length > 1) {
                if (!AccountManager.isLoggedIn())
                    AccountManager.loadAccount(context);
                // Nothing is dispatched unless an account is logged in, possibly after loading it
                // from storage.
                if (AccountManager.isLoggedIn()) {
                    BaseActivity.getLoginCompanyData(context);
                    context.startService(new Intent(context, PushService.class));
                    context.startService(new Intent(context, Service2.class));
                    PushService.notifyUnread(1, null);
                    PushService.onPushReceived(parts[1]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onNotificationArrived(context, title, content, extra);
    }

    @Override
    public void onNotificationClicked(Context context, String title, String content, String extra) {
        try {
            JSONObject obj = new JSONObject(extra);
            String msgStr = obj.getString("news");
            // Unlike on arrival, the full news string is stored here without splitting on "&&&".
            PushContentStore.setPushContent(msgStr);
            PushContentStore.saveHuaweiPushContent(context, msgStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onNotificationClicked(context, title, content, extra);
    }

    @Override
    public void onPushStatus(Context context, PushSwitchStatus status) {
    }

    @Override
    public void onRegisterStatus(Context context, RegisterStatus status) {
        try {
            // Any other code skips the post; a null code throws and is only logged.
            if (status.code.equals("200")) {
                String PushId = status.getPushId();
                HttpHelper.postPhoneModel(PushId, Build.MANUFACTURER);
                String Mlog = "魅族推送注册成功：" + PushId;
                Log.w("uuu", Mlog);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUnRegisterStatus(Context context, UnRegisterStatus status) {
    }

    @Override
    public void onSubTagsStatus(Context context, SubTagsStatus status) {
    }

    @Override
    public void onSubAliasStatus(Context context, SubAliasStatus status) {
    }
}
