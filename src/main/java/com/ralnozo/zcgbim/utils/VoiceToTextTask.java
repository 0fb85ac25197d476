package com.ralnozo.zcgbim.utils;

import android.os.AsyncTask;

import com.ralnozo.zcgbim.support.HttpHelper2;

import org.apache.http.NameValuePair;

import java.util.List;

/**
 * 把语音交给服务器转成文字：execute(接口路径, 表单参数)。
 */
public class VoiceToTextTask {

	private final VoiceToTextCallback callback;

	public VoiceToTextTask(VoiceToTextCallback callback) {
		this.callback = callback;
	}

	public void execute(final String urlPath, final List<NameValuePair> params) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... v) {
				String path = urlPath.startsWith("/") ? urlPath.substring(1) : urlPath;
				String result = HttpHelper2.postForm(path, params);
				return result == null ? "" : result;
			}

			@Override
			protected void onPostExecute(String result) {
				if (callback != null) {
					callback.onResult(result);
				}
			}
		}.execute();
	}
}
