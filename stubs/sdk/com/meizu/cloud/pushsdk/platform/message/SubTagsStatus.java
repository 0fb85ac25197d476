// Stand-in for the MeiZu push SDK class com.meizu.cloud.pushsdk.platform.message.SubTagsStatus (a push platform result).
package com.meizu.cloud.pushsdk.platform.message;

public class SubTagsStatus extends BasicPushStatus {
}
