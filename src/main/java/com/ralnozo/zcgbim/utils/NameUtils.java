package com.ralnozo.zcgbim.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 名字的拼音：搜索用的全拼，以及列表分组用的首字母。
 */
public class NameUtils {

	/** 名字的全拼（小写，去掉空格），非汉字原样保留 */
	public static String getPinyin(String name) {
		if (name == null) {
			return "";
		}
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		StringBuilder sb = new StringBuilder();
		for (char c : name.replaceAll(" ", "").toCharArray()) {
			String[] py = null;
			try {
				py = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			if (py != null && py.length > 0) {
				sb.append(py[0]);
			} else {
				sb.append(Character.toLowerCase(c));
			}
		}
		return sb.toString();
	}

	/** 列表分组用的首字母：A-Z，其它为 "#" */
	public static String getSortKey(String name) {
		String pinyin = getPinyin(name == null ? "" : name.trim());
		if (pinyin.length() > 0) {
			char first = Character.toUpperCase(pinyin.charAt(0));
			if (first >= 'A' && first <= 'Z') {
				return String.valueOf(first);
			}
		}
		return "#";
	}
}
