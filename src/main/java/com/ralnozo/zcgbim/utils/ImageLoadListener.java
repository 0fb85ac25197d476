package com.ralnozo.zcgbim.utils;

import android.widget.ImageView;

/**
 * 下载完成的回调，在主线程调用。每个下载方法只调用其中一个：
 * 图片（ImageUtils.downloadImage）、头像（ImageUtils.downloadHeadPhoto）、
 * 视频（FileUtils.downloadVideoThumbnail）、文件（FileUtils.downloadFile）、语音（VoiceFileLoader）。
 */
public interface ImageLoadListener {

	/** 图片已下载到本地 localPath，显示在 imageView 上 */
	void onImageDownloaded(ImageView imageView, String localPath);

	/** 头像已下载到本地 localPath */
	void onHeadPhotoDownloaded(ImageView imageView, String localPath);

	/** 视频已下载到本地 localPath，imageView 显示它的预览图 */
	void onVideoThumbnailDownloaded(String localPath, ImageView imageView);

	/** 文件下载结束：本地路径，失败时为 "" */
	void onFileDownloaded(String localPath);

	/** 语音下载结束：本地路径，失败时为 "" */
	void onVoiceDownloaded(String localPath);
}
