// Stand-in for the Xiaomi push SDK's push message class (obfuscated name com.xiaomi.mipush.sdk.d_2): c() the content.
package com.xiaomi.mipush.sdk;

public class d_2 {
	private final String content;

	d_2(String content) {
		this.content = content;
	}

	public String c() {
		return content;
	}
}
