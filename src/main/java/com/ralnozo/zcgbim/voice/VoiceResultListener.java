/*
 * Callback that receives a numeric result code and a message.
 */
package com.ralnozo.zcgbim.voice;


public interface VoiceResultListener {
    void onResult(int result, String info);
}
