// Stand-in for the pinyin library's helper (obfuscated name c.b.a.c_2, pinyin4j's PinyinHelper): a(char, format)
// hands on to pinyin4j's toHanyuPinyinStringArray; null for a character that isn't Chinese, as the caller expects
// (pinyin4j 2.5.1 gives an empty array there).
package c.b.a;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class c_2 {
	public static String[] a(char ch, c.b.a.a.b_2 format) throws c.b.a.a.a.a_2 {
		try {
			String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(ch, format.format);
			return pinyin != null && pinyin.length > 0 ? pinyin : null;
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			throw new c.b.a.a.a.a_2(e.getMessage());
		}
	}
}
