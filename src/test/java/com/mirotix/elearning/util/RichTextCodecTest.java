/*
 * Round-trips styled text through RichTextCodec. toHtml turns the spans on each run into nested
 * tags and escapes markup characters and line breaks. fromHtml reads the same tags back, so toHtml
 * of its result reproduces the input HTML.
 */
package com.mirotix.elearning.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RichTextCodecTest {
    /**
     * Each span covers exactly the appended text; EXCLUSIVE_EXCLUSIVE keeps it from growing over
     * later appends.
     */
    private static void add(SpannableStringBuilder b, String text, Object... spans) {
        int start = b.length();
        b.append(text);
        for (Object s : spans) b.setSpan(s, start, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Test
    public void toHtmlTagsEachRunAndEscapes() {
        SpannableStringBuilder b = new SpannableStringBuilder();
        // A zero-length underline at the start is expected to produce no tag.
        b.setSpan(new UnderlineSpan(), 0, 0, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        add(b, "  Bold", new StyleSpan(Typeface.BOLD_ITALIC));
        // A 1.05 size on this space gives no tag in the expected output, while 1.25 gives big and
        // 0.8 gives small.
        add(b, " ", new RelativeSizeSpan(1.05f));
        // Two equal size spans on one run are expected to yield a single big tag.
        add(b, "big", new RelativeSizeSpan(1.25f), new RelativeSizeSpan(1.25f), new UnderlineSpan());
        add(b, " ");
        add(b, "tiny", new RelativeSizeSpan(0.8f), new StrikethroughSpan());
        add(b, " ");
        // The opaque color 0xFFC62828 is expected as #C62828, with the alpha byte dropped.
        add(b, "red", new ForegroundColorSpan(0xFFC62828), new TypefaceSpan("serif"));
        add(b, " ");
        // A face other than serif is expected to leave a bare font tag with no face attribute.
        add(b, "x<y & \"z\"\n", new TypefaceSpan("Comic Sans"));
        add(b, " \n ");
        assertEquals("<b><i>  Bold</i></b> <big><u>big</u></big> <small><s>tiny</s></small> "
                + "<font color=\"#C62828\" face=\"serif\">red</font> <font>x&lt;y &amp; &quot;z&quot;<br></font> <br>",
                RichTextCodec.toHtml(b));
        // plainToHtml is expected to trim leading and trailing spaces and newlines, unlike toHtml,
        // which keeps the leading spaces of Bold.
        assertEquals("a&lt;b&gt;<br>c", RichTextCodec.plainToHtml("  a<b>\nc \n"));
    }

    @Test
    public void fromHtmlReadsTheTagsBack() {
        String html = "<b>Bold</b> <i>it</i> <u>under</u> <s>gone</s> <big>big</big> <small>small</small> "
                + "<font color=\"#C62828\" face=\"serif\">red</font> a&lt;b<br>next";
        Spanned s = RichTextCodec.fromHtml(html);
        assertEquals("Bold it under gone big small red a<b\nnext", s.toString());
        assertEquals(html, RichTextCodec.toHtml(s));
        // Null HTML is expected to give empty text rather than an exception.
        assertEquals("", RichTextCodec.fromHtml(null).toString());
    }
}
