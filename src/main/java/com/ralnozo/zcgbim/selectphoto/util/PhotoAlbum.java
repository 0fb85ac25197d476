package com.ralnozo.zcgbim.selectphoto.util;

import java.util.ArrayList;

/**
 * 一个相册（图片所在的文件夹）及其中的图片
 */
public class PhotoAlbum {

	public String name;
	public ArrayList<PhotoItem> imageList = new ArrayList<PhotoItem>();

	public PhotoAlbum(String name) {
		this.name = name;
	}
}
