// Stand-in for the pinyin library's ü setting (obfuscated name c.b.a.a.d_2, pinyin4j's HanyuPinyinVCharType):
// c = written as "v".
package c.b.a.a;

import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

public class d_2 {
	public static final d_2 c = new d_2(HanyuPinyinVCharType.WITH_V);

	final HanyuPinyinVCharType type;

	private d_2(HanyuPinyinVCharType type) {
		this.type = type;
	}
}
