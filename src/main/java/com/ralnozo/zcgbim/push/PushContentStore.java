/*
 * Keeps the news string of the last tapped push notification in two places. One is a static field
 * that lasts only as long as the process. The other is the "pushstate" preferences under the key
 * "huaweiPushContent", which all three vendor receivers write to.
 */
package com.ralnozo.zcgbim.push;

import android.content.Context;
import android.content.SharedPreferences;

public class PushContentStore {
    private static String pushContent = "";

    public static String getPushContent() {
        return pushContent;
    }

    public static void setPushContent(String pc) {
        pushContent = pc;
    }

    public static void saveHuaweiPushContent(Context context, String pushContent) {
        try {
            SharedPreferences preferences = context.getSharedPreferences("pushstate", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("huaweiPushContent", pushContent);
            // commit writes synchronously, so the value is on disk before the caller continues.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
