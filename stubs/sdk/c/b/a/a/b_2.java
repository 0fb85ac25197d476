// Stand-in for the pinyin library's output format (obfuscated name c.b.a.a.b_2, pinyin4j's HanyuPinyinOutputFormat):
// the case, tone and ü settings, handed on to pinyin4j.
package c.b.a.a;

import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;

public class b_2 {
	public final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	public void a(a_2 caseType) {
		format.setCaseType(caseType.type);
	}

	public void a(c_2 toneType) {
		format.setToneType(toneType.type);
	}

	public void a(d_2 vCharType) {
		format.setVCharType(vCharType.type);
	}
}
