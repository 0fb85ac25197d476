/*
 * Callback reporting that the file at url now has a local path.
 */
package com.ralnozo.zcgbim.work;

public interface FileUploadListener {
	void onImageLoaded(String url, String path);
}
