// Stand-in for the Huawei HMS SDK class com.huawei.hms.api.HuaweiApiAvailability. There is no HMS core app to
// install or update here, so no error is resolvable by the user.
package com.huawei.hms.api;

import android.app.Activity;

public class HuaweiApiAvailability {
	private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

	public static HuaweiApiAvailability getInstance() {
		return INSTANCE;
	}

	public boolean isUserResolvableError(int errorCode) {
		return false;
	}

	public void resolveError(Activity activity, int errorCode, int requestCode) {
	}
}
