// Stand-in for the Tencent X5 browser SDK class com.tencent.smtt.sdk.QbSdk. No X5 core is downloaded or loaded: the
// app's WebViews stay the system ones, and initX5Environment reports that on the main looper
// (onCoreInitFinished, then onViewInitFinished(false) = not the X5 core).
package com.tencent.smtt.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class QbSdk {
	public interface PreInitCallback {
		void onCoreInitFinished();

		void onViewInitFinished(boolean isX5Core);
	}

	public static void setDownloadWithoutWifi(boolean enabled) {
	}

	public static void initX5Environment(Context context, final PreInitCallback callback) {
		if (callback == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCoreInitFinished();
				callback.onViewInitFinished(false);
			}
		});
	}
}
