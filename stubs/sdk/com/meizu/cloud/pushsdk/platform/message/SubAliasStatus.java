// Stand-in for the MeiZu push SDK class com.meizu.cloud.pushsdk.platform.message.SubAliasStatus (a push platform result).
package com.meizu.cloud.pushsdk.platform.message;

public class SubAliasStatus extends BasicPushStatus {
}
