// Stand-in for the Xiaomi push SDK's client class (obfuscated name com.xiaomi.mipush.sdk.b_2): a(context, appId,
// appKey) registers and hands this device's registration id (kept in preferences, made once) to the app's
// PushMessageReceiver subclasses as a "register" command result with code 0; g(context) unregisters.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import java.util.ArrayList;
import java.util.UUID;

public class b_2 {
	public static void a(Context context, String appId, String appKey) {
		String regId = context.getSharedPreferences("mi_push_stand_in", Context.MODE_PRIVATE).getString("regId", "");
		if (regId.length() == 0) {
			regId = Base64.encodeToString(UUID.randomUUID().toString().getBytes(), Base64.NO_WRAP);
			context.getSharedPreferences("mi_push_stand_in", Context.MODE_PRIVATE).edit().putString("regId", regId)
					.apply();
		}
		ArrayList<String> args = new ArrayList<String>();
		args.add(regId);
		Intent intent = new Intent(PushMessageReceiver.ACTION);
		intent.putExtra(PushMessageReceiver.EXTRA_KIND, PushMessageReceiver.KIND_COMMAND);
		intent.putExtra("command", "register");
		intent.putStringArrayListExtra("arguments", args);
		intent.putExtra("resultCode", 0L);
		PushMessageReceiver.deliver(context, intent);
	}

	public static void g(Context context) {
		context.getSharedPreferences("mi_push_stand_in", Context.MODE_PRIVATE).edit().remove("regId").apply();
	}
}
