// Stand-in for the MeiZu push SDK receiver com.meizu.cloud.pushsdk.MzPushMessageReceiver: a BroadcastReceiver that
// turns the SDK's broadcasts into onRegisterStatus / onUnRegisterStatus / onMessage / onNotificationArrived /
// onNotificationClicked. PushManager sends them explicitly to the subclasses the app's manifest declares.
package com.meizu.cloud.pushsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

public class MzPushMessageReceiver extends BroadcastReceiver {
	static final String ACTION = "com.meizu.flyme.push.intent.MESSAGE";
	static final String EXTRA_KIND = "method";
	static final String KIND_REGISTER = "register_status";
	static final String KIND_UNREGISTER = "unregister_status";
	static final String KIND_MESSAGE = "message";
	static final String KIND_ARRIVED = "notification_arrived";
	static final String KIND_CLICKED = "notification_clicked";

	public void onRegister(Context context, String pushId) {
	}

	public void onUnRegister(Context context, boolean success) {
	}

	public void onMessage(Context context, String message) {
	}

	public void onMessage(Context context, Intent intent) {
		onMessage(context, intent.getStringExtra("message"));
	}

	public void onNotificationArrived(Context context, String title, String content, String extra) {
	}

	public void onNotificationClicked(Context context, String title, String content, String extra) {
	}

	public void onPushStatus(Context context, PushSwitchStatus status) {
	}

	public void onRegisterStatus(Context context, RegisterStatus status) {
	}

	public void onUnRegisterStatus(Context context, UnRegisterStatus status) {
	}

	public void onSubTagsStatus(Context context, SubTagsStatus status) {
	}

	public void onSubAliasStatus(Context context, SubAliasStatus status) {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String kind = intent.getStringExtra(EXTRA_KIND);
		if (KIND_REGISTER.equals(kind)) {
			onRegisterStatus(context, new RegisterStatus(intent.getStringExtra("code"), intent.getStringExtra("pushId")));
		} else if (KIND_UNREGISTER.equals(kind)) {
			UnRegisterStatus status = new UnRegisterStatus();
			status.code = intent.getStringExtra("code");
			onUnRegisterStatus(context, status);
		} else if (KIND_MESSAGE.equals(kind)) {
			onMessage(context, intent);
		} else if (KIND_ARRIVED.equals(kind)) {
			onNotificationArrived(context, intent.getStringExtra("title"), intent.getStringExtra("content"),
					intent.getStringExtra("extra"));
		} else if (KIND_CLICKED.equals(kind)) {
			onNotificationClicked(context, intent.getStringExtra("title"), intent.getStringExtra("content"),
					intent.getStringExtra("extra"));
		}
	}

	/** Sends the intent to each receiver of the app's manifest that is a MzPushMessageReceiver. */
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
				if (MzPushMessageReceiver.class.isAssignableFrom(cls)) {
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
