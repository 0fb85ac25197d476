// Stand-in for the Huawei HMS SDK class com.huawei.hms.api.ConnectionResult (why a HuaweiApiClient failed to connect).
package com.huawei.hms.api;

public class ConnectionResult {
	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
