// Stand-in for the pinyin library's tone setting (obfuscated name c.b.a.a.c_2, pinyin4j's HanyuPinyinToneType):
// b = without tone.
package c.b.a.a;

import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

public class c_2 {
	public static final c_2 b = new c_2(HanyuPinyinToneType.WITHOUT_TONE);

	final HanyuPinyinToneType type;

	private c_2(HanyuPinyinToneType type) {
		this.type = type;
	}
}
