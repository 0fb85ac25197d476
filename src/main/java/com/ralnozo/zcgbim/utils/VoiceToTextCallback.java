package com.ralnozo.zcgbim.utils;

/**
 * 语音转文字的结果（服务器应答的 JSON，失败时为 ""），在主线程调用。
 */
public interface VoiceToTextCallback {
	void onResult(String json);
}
