// Stand-in for the Huawei HMS SDK class com.huawei.hms.support.api.push.TokenResult (the token itself reaches the
// app's PushReceiver, as with the real SDK).
package com.huawei.hms.support.api.push;

public class TokenResult {
}
