/*
 * Keeps the user's preferred input mode, voice or text, in a static string and persists it in the
 * private "habit" preferences file. Voice is the default both in memory and when loadHabit finds
 * nothing stored. Changes made through useVoiceHabit or useTextHabit reach disk only after
 * saveHabit is called.
 */
package com.ralnozo.zcgbim.accounts;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * 使用者的输入习惯
 *
 */
public class InputHabit {
    private static String habit = "voicetype";
    
    public static void useVoiceHabit() {
        habit = "voicetype";
    }
    public static void useTextHabit() {
        habit = "texttype";
    }
    public static boolean isVoiceHabit() {
        // Any value other than "voicetype" counts as the text habit, including an unexpected
        // stored string.
        if (habit.equals("voicetype")) {
            return true;
        } else {
            return false;
        }
    }
    
    public static void saveHabit(Context context) {
        try {
            SharedPreferences shp = context.getSharedPreferences("habit", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = shp.edit();
            editor.putString("habit", habit);
            editor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void loadHabit(Context context) {
        try {
            SharedPreferences shp = context.getSharedPreferences("habit", Activity.MODE_PRIVATE);
            habit = shp.getString("habit", "voicetype");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
