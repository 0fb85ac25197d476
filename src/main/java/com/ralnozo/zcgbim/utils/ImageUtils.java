package com.ralnozo.zcgbim.utils;

import android.widget.ImageView;

import com.ralnozo.zcgbim.customserver.photo.GalleryActivity;
import com.ralnozo.zcgbim.group.GroupAvatarLoader;

import java.io.File;

/**
 * 网络图片：下载到缓存（FileUtils），在主线程把本地路径交给回调。
 */
public class ImageUtils {

	/** 拍照、裁剪等本地图片的目录，以 "/" 结尾 */
	public static String cacheDir = FileUtils.rootPath + "image" + File.separator;

	/** localPath 是否是 url 已下载完的缓存文件 */
	public static boolean isCached(String url, String localPath) {
		return FileUtils.isCached(url, localPath);
	}

	/** 下载图片，成功后回调 onImageDownloaded(imageView, 本地路径) */
	public static void downloadImage(final ImageView imageView, String url, final ImageLoadListener listener) {
		FileUtils.download(url, new FileUtils.Result() {
			@Override
			public void done(String path) {
				if (path != null && listener != null) {
					listener.onImageDownloaded(imageView, path);
				}
			}
		});
	}

	/** 下载头像，成功后回调 onHeadPhotoDownloaded(imageView, 本地路径) */
	public static void downloadHeadPhoto(final ImageView imageView, String url, final ImageLoadListener listener) {
		FileUtils.download(url, new FileUtils.Result() {
			@Override
			public void done(String path) {
				if (path != null && listener != null) {
					listener.onHeadPhotoDownloaded(imageView, path);
				}
			}
		});
	}

	/** 下载头像，成功后回调 loader.loadAvatar(url, imageView, 本地路径) */
	public static void loadAvatar(final ImageView imageView, final String url, final GroupAvatarLoader loader) {
		FileUtils.download(url, new FileUtils.Result() {
			@Override
			public void done(String path) {
				if (path != null && loader != null) {
					loader.loadAvatar(url, imageView, path);
				}
			}
		});
	}

	/** 下载原图，结束后回调 callback.loadImage(imageView, 本地路径)，失败时路径为 "" */
	public static void downloadOriginal(final ImageView imageView, String url, final GalleryActivity.ImageCallback callback) {
		FileUtils.download(url, new FileUtils.Result() {
			@Override
			public void done(String path) {
				if (callback != null) {
					callback.loadImage(imageView, path == null ? "" : path);
				}
			}
		});
	}
}
