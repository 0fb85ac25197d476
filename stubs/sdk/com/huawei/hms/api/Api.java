// Stand-in for the Huawei HMS SDK class com.huawei.hms.api.Api (an API a HuaweiApiClient is built with); a name only.
package com.huawei.hms.api;

public class Api {
	final String name;

	public Api(String name) {
		this.name = name;
	}
}
