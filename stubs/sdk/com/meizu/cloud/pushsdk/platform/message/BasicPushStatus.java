// Stand-in for the MeiZu push SDK class com.meizu.cloud.pushsdk.platform.message.BasicPushStatus: the result code
// ("200" = success) of a push platform call.
package com.meizu.cloud.pushsdk.platform.message;

public class BasicPushStatus {
	public String code = "200";
}
