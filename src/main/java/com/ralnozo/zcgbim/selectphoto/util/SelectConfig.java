package com.ralnozo.zcgbim.selectphoto.util;

/**
 * 选图设置
 */
public class SelectConfig {

	/** 一次最多可选的图片数 */
	public static int maxCount = 9;
}
