package com.ralnozo.zcgbim.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 放进网址参数的文字编码（UTF-8）。
 */
public class TextCodec {

	public static String encode(String text) throws UnsupportedEncodingException {
		return URLEncoder.encode(text == null ? "" : text, "UTF-8");
	}
}
