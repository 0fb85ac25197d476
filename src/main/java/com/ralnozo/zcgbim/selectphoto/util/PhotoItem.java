package com.ralnozo.zcgbim.selectphoto.util;

/**
 * 相册中的一张图片：文件路径和排序键（加入相册的时间，秒）
 */
public class PhotoItem {

	public String sortKey;
	private String path;

	public PhotoItem(String path, String sortKey) {
		this.path = path;
		this.sortKey = sortKey;
	}

	public String getPath() {
		return path;
	}
}
