// Stand-in for the Huawei HMS push SDK receiver com.huawei.hms.support.api.push.PushReceiver: a BroadcastReceiver
// that turns the SDK's broadcasts (token, pass-through message, notification event) into onToken, onPushMsg and
// onEvent. The SDK side (HuaweiPush) sends them explicitly to the subclasses the app's manifest declares.
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;


public class PushReceiver extends BroadcastReceiver {
	public enum Event {
		NOTIFICATION_OPENED, NOTIFICATION_CLICK_BTN
	}

	static final String ACTION_TOKEN = "com.huawei.android.push.intent.REGISTRATION";
	static final String ACTION_MESSAGE = "com.huawei.android.push.intent.RECEIVE";
	static final String ACTION_EVENT = "com.huawei.intent.action.PUSH";
	static final String EXTRA_TOKEN = "device_token";
	static final String EXTRA_MESSAGE = "msg_data";
	static final String EXTRA_EVENT = "event_type";

	public void onToken(Context context, String token, Bundle extras) {
	}

	public boolean onPushMsg(Context context, byte[] msg, Bundle extras) {
		return false;
	}

	public void onEvent(Context context, Event event, Bundle extras) {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
		String action = intent.getAction();
		if (ACTION_TOKEN.equals(action)) {
			onToken(context, extras.getString(EXTRA_TOKEN), extras);
		} else if (ACTION_MESSAGE.equals(action)) {
			byte[] msg = extras.getByteArray(EXTRA_MESSAGE);
			onPushMsg(context, msg != null ? msg : new byte[0], extras);
		} else if (ACTION_EVENT.equals(action)) {
			onEvent(context, Event.valueOf(extras.getString(EXTRA_EVENT)), extras);
		}
	}

	/** Sends the intent to each receiver of the app's manifest that is a PushReceiver. */
	static void deliver(Context context, Intent intent) {
		try {
			ActivityInfo[] receivers = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS).receivers;
			if (receivers == null) {
				return;
			}
			for (ActivityInfo info : receivers) {
				Class<?> cls;
				try {
					cls = Class.forName(info.name, false, context.getClassLoader());
				} catch (ClassNotFoundException e) {
					continue;
				}
				if (PushReceiver.class.isAssignableFrom(cls)) {
					Intent one = new Intent(intent);
					one.setClassName(context.getPackageName(), info.name);
					context.sendBroadcast(one);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
