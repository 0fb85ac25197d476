// Stand-in for the MeiZu push SDK class com.meizu.cloud.pushsdk.platform.message.RegisterStatus (a register result
// carrying the device's push id).
package com.meizu.cloud.pushsdk.platform.message;

public class RegisterStatus extends BasicPushStatus {
	private final String pushId;

	public RegisterStatus(String code, String pushId) {
		this.code = code;
		this.pushId = pushId;
	}

	public String getPushId() {
		return pushId;
	}
}
