/*
 * Lazily created shared holder of one MediaPlayer: getInstance builds it on the first call and
 * returns the same object afterward, so all callers drive one player.
 */
package com.ralnozo.zcgbim.schedule.util;

import android.media.MediaPlayer;

public class ScheduleMediaPlayer {

    private static ScheduleMediaPlayer instance;
    private MediaPlayer player = new MediaPlayer();

    public static ScheduleMediaPlayer getInstance() {
        if (instance == null) {
            instance = new ScheduleMediaPlayer();
        }
        return instance;
    }

    public MediaPlayer getPlayer() {
        return player;
    }
}
