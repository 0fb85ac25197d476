package com.ralnozo.zcgbim.selectphoto.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 读取设备相册：登录时 init 记下应用的 Context，选图界面用 loadAlbums 按文件夹列出图片
 */
public class PhotoSelector {

	private static Context appContext;

	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	/**
	 * 查询媒体库中的图片，按所在文件夹分组；每个相册内按加入时间从新到旧
	 */
	public static ArrayList<PhotoAlbum> loadAlbums() {
		LinkedHashMap<String, PhotoAlbum> albums = new LinkedHashMap<String, PhotoAlbum>();
		Cursor cursor = null;
		try {
			String[] columns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
					MediaStore.Images.Media.DATE_ADDED };
			cursor = appContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
					null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
			while (cursor != null && cursor.moveToNext()) {
				String path = cursor.getString(0);
				if (TextUtils.isEmpty(path) || !new File(path).exists()) {
					continue;
				}
				String bucket = cursor.getString(1);
				if (bucket == null) {
					bucket = "";
				}
				PhotoAlbum album = albums.get(bucket);
				if (album == null) {
					album = new PhotoAlbum(bucket);
					albums.put(bucket, album);
				}
				album.imageList.add(new PhotoItem(path, cursor.getString(2)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return new ArrayList<PhotoAlbum>(albums.values());
	}
}
