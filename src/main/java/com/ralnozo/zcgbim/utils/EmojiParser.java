package com.ralnozo.zcgbim.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.ralnozo.zcgbim.support.AppUtils;
import com.ralnozo.zcgbim.support.IMApplication;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 把文字中的表情代码（如 [微笑]）换成 IMApplication 表情表里的图片。
 */
public class EmojiParser {

	private static final Pattern EMOJI = Pattern.compile("\\[[^\\[\\]]+\\]");

	/** 表情在文字中显示的边长（dp） */
	private static final float EMOJI_SIZE_DP = 20f;

	/**
	 * @param fitText true 时表情缩放到文字大小，false 时按图片原大小
	 */
	public static CharSequence parse(Context context, String text, boolean fitText) {
		if (text == null) {
			return "";
		}
		SpannableString result = new SpannableString(text);
		Map<String, Integer> emojiMap = IMApplication.getInstance() == null ? null
				: IMApplication.getInstance().getEmojiMap();
		if (emojiMap == null) {
			return result;
		}
		int size = AppUtils.dpToPx(context, EMOJI_SIZE_DP);
		Matcher m = EMOJI.matcher(text);
		while (m.find()) {
			Integer resId = emojiMap.get(m.group());
			if (resId == null) {
				continue;
			}
			Drawable drawable = context.getResources().getDrawable(resId);
			if (fitText) {
				drawable.setBounds(0, 0, size, size);
			} else {
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			}
			result.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), m.start(), m.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return result;
	}
}
