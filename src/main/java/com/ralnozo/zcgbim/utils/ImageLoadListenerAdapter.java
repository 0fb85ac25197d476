package com.ralnozo.zcgbim.utils;

import android.widget.ImageView;

/**
 * 什么也不做的 ImageLoadListener，只需要其中几个回调时继承它。
 */
public class ImageLoadListenerAdapter implements ImageLoadListener {

	@Override
	public void onImageDownloaded(ImageView imageView, String localPath) {
	}

	@Override
	public void onHeadPhotoDownloaded(ImageView imageView, String localPath) {
	}

	@Override
	public void onVideoThumbnailDownloaded(String localPath, ImageView imageView) {
	}

	@Override
	public void onFileDownloaded(String localPath) {
	}

	@Override
	public void onVoiceDownloaded(String localPath) {
	}
}
