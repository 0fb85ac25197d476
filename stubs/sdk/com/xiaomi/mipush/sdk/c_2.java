// Stand-in for the Xiaomi push SDK's command message class (obfuscated name com.xiaomi.mipush.sdk.c_2): a() the
// command ("register"), b() its arguments (the registration id first), c() the result code (0 = success).
package com.xiaomi.mipush.sdk;

import java.util.List;

public class c_2 {
	private final String command;
	private final List<String> arguments;
	private final long resultCode;

	c_2(String command, List<String> arguments, long resultCode) {
		this.command = command;
		this.arguments = arguments;
		this.resultCode = resultCode;
	}

	public String a() {
		return command;
	}

	public List<String> b() {
		return arguments;
	}

	public long c() {
		return resultCode;
	}
}
