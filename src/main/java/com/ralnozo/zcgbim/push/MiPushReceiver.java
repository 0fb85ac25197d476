/*
 * Handles Xiaomi push callbacks. A successful registration reports its id to the server. A
 * pass-through message is handed to PushService after both services are started. A tapped
 * notification saves its content and opens the Login activity.
 */
package com.ralnozo.zcgbim.push;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.ralnozo.zcgbim.accounts.AccountManager;
import com.ralnozo.zcgbim.accounts.Login;
import com.ralnozo.zcgbim.support.BaseActivity;
import com.ralnozo.zcgbim.support.HttpHelper;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class MiPushReceiver extends PushMessageReceiver {
    private String mRegId;

    @Override
    public void onReceiveRegisterResult(Context context, com.xiaomi.mipush.sdk.c_2 message) {
        try {
            String mlog;
            String command = message.a();
            List<String> arguments = message.b();
            // Takes the first argument, or null when the list is null or empty.
            String cmdArg = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);

            if ("register".equals(command)) {
                // The id is recorded and posted only for a "register" command whose c() result is
                // 0.
                if (message.c() == 0L) {
                    mRegId = cmdArg;
                    HttpHelper.postPhoneModel(mRegId, Build.MANUFACTURER);
                    mlog = "小米推送注册成功：" + mRegId;
                    Log.w("uuu", mlog);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceivePassThroughMessage(Context context, com.xiaomi.mipush.sdk.d_2 message) {
        try {
            String content = message.c();
            String mlog = "小米收到一条Push消息： " + content;
            Log.w("uuuu", mlog);

            // Unlike the other vendor receivers, login is not checked after loading, so the
            // content is passed on even without an account.
            if (!AccountManager.isLoggedIn())
                AccountManager.loadAccount(context);

            BaseActivity.getLoginCompanyData(context);
            Intent intent = new Intent(context, PushService.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startService(intent);
            Intent it2 = new Intent(context, Service2.class);
            it2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startService(it2);

            // No notifyUnread call is made here, unlike the Huawei and Meizu paths.
            PushService.onPushReceived(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, com.xiaomi.mipush.sdk.d_2 message) {
    }

    @Override
    public void onNotificationMessageClicked(Context context, com.xiaomi.mipush.sdk.d_2 message) {
        try {
            String content = message.c();
            PushContentStore.setPushContent(content);
            PushContentStore.saveHuaweiPushContent(context, content);
            // NEW_TASK is needed because a receiver's context is not an Activity and cannot start
            // one without it.
            Intent it = new Intent(context, Login.class);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(it);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
