// Stand-in for the MeiZu push SDK class com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus (a push platform result).
package com.meizu.cloud.pushsdk.platform.message;

public class UnRegisterStatus extends BasicPushStatus {
}
