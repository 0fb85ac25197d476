// Stand-in for the pinyin library's bad-format exception (obfuscated name c.b.a.a.a.a_2, pinyin4j's
// BadHanyuPinyinOutputFormatCombination).
package c.b.a.a.a;

public class a_2 extends Exception {
	public a_2(String message) {
		super(message);
	}
}
