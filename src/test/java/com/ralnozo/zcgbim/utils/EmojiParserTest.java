package com.ralnozo.zcgbim.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.ralnozo.zcgbim.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A chat text with an emoji code shows the emoji's picture from the application's table. */
@RunWith(RobolectricTestRunner.class)
public class EmojiParserTest {

	@Test
	public void emojiCodeShownAsItsDrawable() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TextView text = new TextView(activity);
		text.setText(EmojiParser.parse(activity, "你好[微笑][没有]", true));

		Spanned shown = (Spanned) text.getText();
		ImageSpan[] spans = shown.getSpans(0, shown.length(), ImageSpan.class);
		assertEquals(1, spans.length);
		assertEquals(2, shown.getSpanStart(spans[0]));
		assertEquals(6, shown.getSpanEnd(spans[0]));
		assertEquals(R.drawable.face_static_001, shadowOf(spans[0].getDrawable()).getCreatedFromResId());
	}
}
