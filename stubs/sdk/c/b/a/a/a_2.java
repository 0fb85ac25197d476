// Stand-in for the pinyin library's case setting (obfuscated name c.b.a.a.a_2, pinyin4j's HanyuPinyinCaseType):
// a = lower case.
package c.b.a.a;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;

public class a_2 {
	public static final a_2 a = new a_2(HanyuPinyinCaseType.LOWERCASE);

	final HanyuPinyinCaseType type;

	private a_2(HanyuPinyinCaseType type) {
		this.type = type;
	}
}
