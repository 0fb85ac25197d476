// Stand-in for the Xiaomi push SDK receiver com.xiaomi.mipush.sdk.PushMessageReceiver: a BroadcastReceiver that turns
// the SDK's broadcasts into onReceiveRegisterResult / onReceivePassThroughMessage / onNotificationMessageArrived /
// onNotificationMessageClicked. b_2 sends them explicitly to the subclasses the app's manifest declares.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;

public class PushMessageReceiver extends BroadcastReceiver {
	static final String ACTION = "com.xiaomi.mipush.RECEIVE_MESSAGE";
	static final String EXTRA_KIND = "kind";
	static final String KIND_COMMAND = "command";
	static final String KIND_PASS_THROUGH = "pass_through";
	static final String KIND_ARRIVED = "arrived";
	static final String KIND_CLICKED = "clicked";

	public void onReceiveRegisterResult(Context context, c_2 message) {
	}

	public void onReceivePassThroughMessage(Context context, d_2 message) {
	}

	public void onNotificationMessageArrived(Context context, d_2 message) {
	}

	public void onNotificationMessageClicked(Context context, d_2 message) {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String kind = intent.getStringExtra(EXTRA_KIND);
		if (KIND_COMMAND.equals(kind)) {
			ArrayList<String> args = intent.getStringArrayListExtra("arguments");
			onReceiveRegisterResult(context, new c_2(intent.getStringExtra("command"),
					args != null ? args : new ArrayList<String>(), intent.getLongExtra("resultCode", 0L)));
		} else if (KIND_PASS_THROUGH.equals(kind)) {
			onReceivePassThroughMessage(context, new d_2(intent.getStringExtra("content")));
		} else if (KIND_ARRIVED.equals(kind)) {
			onNotificationMessageArrived(context, new d_2(intent.getStringExtra("content")));
		} else if (KIND_CLICKED.equals(kind)) {
			onNotificationMessageClicked(context, new d_2(intent.getStringExtra("content")));
		}
	}

	/** Sends the intent to each receiver of the app's manifest that is a PushMessageReceiver. */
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
				if (PushMessageReceiver.class.isAssignableFrom(cls)) {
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
