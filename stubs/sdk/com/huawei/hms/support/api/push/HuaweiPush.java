// Stand-in for the Huawei HMS push SDK entry com.huawei.hms.support.api.push.HuaweiPush: getToken() on a connected
// client hands this device's token (kept in preferences, made once) to the app's PushReceiver subclasses declared in
// its manifest, through onToken.
package com.huawei.hms.support.api.push;

import android.content.Context;
import android.content.Intent;

import com.huawei.hms.api.Api;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;

import java.util.UUID;

public class HuaweiPush {
	public static final Api PUSH_API = new Api("HuaweiPush.API");

	public static class HuaweiPushApi {
		public static PendingResult<TokenResult> getToken(HuaweiApiClient client) {
			Context context = client.getContext();
			if (client.isConnected() && context != null) {
				String token = context.getSharedPreferences("hms_push_stand_in", Context.MODE_PRIVATE)
						.getString("token", "");
				if (token.length() == 0) {
					token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
					context.getSharedPreferences("hms_push_stand_in", Context.MODE_PRIVATE).edit()
							.putString("token", token).apply();
				}
				Intent intent = new Intent(PushReceiver.ACTION_TOKEN);
				intent.putExtra(PushReceiver.EXTRA_TOKEN, token);
				intent.putExtra("belongId", "1");
				PushReceiver.deliver(context, intent);
			}
			return new PendingResult<TokenResult>(new TokenResult());
		}
	}
}
