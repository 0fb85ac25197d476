// Stand-in for the MeiZu push SDK entry com.meizu.cloud.pushsdk.PushManager: register() hands this device's push id
// (kept in preferences, made once) to the app's MzPushMessageReceiver subclasses through onRegisterStatus (code
// "200"); unRegister() reports onUnRegisterStatus.
package com.meizu.cloud.pushsdk;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class PushManager {
	public static void register(Context context, String appId, String appKey) {
		String pushId = context.getSharedPreferences("mz_push_stand_in", Context.MODE_PRIVATE).getString("pushId", "");
		if (pushId.length() == 0) {
			pushId = "MZ" + UUID.randomUUID().toString().replace("-", "");
			context.getSharedPreferences("mz_push_stand_in", Context.MODE_PRIVATE).edit().putString("pushId", pushId)
					.apply();
		}
		Intent intent = new Intent(MzPushMessageReceiver.ACTION);
		intent.putExtra(MzPushMessageReceiver.EXTRA_KIND, MzPushMessageReceiver.KIND_REGISTER);
		intent.putExtra("code", "200");
		intent.putExtra("pushId", pushId);
		MzPushMessageReceiver.deliver(context, intent);
	}

	public static void unRegister(Context context, String appId, String appKey) {
		Intent intent = new Intent(MzPushMessageReceiver.ACTION);
		intent.putExtra(MzPushMessageReceiver.EXTRA_KIND, MzPushMessageReceiver.KIND_UNREGISTER);
		intent.putExtra("code", "200");
		MzPushMessageReceiver.deliver(context, intent);
	}
}
