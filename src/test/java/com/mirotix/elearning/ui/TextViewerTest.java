/*
 * Opens a text material from the maths materials list and checks the viewer. It checks the title,
 * the author and date line, and a body rendered from rich text with a bold span and a link.
 * Sharing goes through a chooser, so the send intent is read from the chooser's EXTRA_INTENT. It
 * carries the title, a blank line and the body as plain text without formatting.
 */
package com.mirotix.elearning.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.mirotix.elearning.R;
import com.mirotix.elearning.TestHost;
import com.mirotix.elearning.util.Formatters;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextViewerTest {
    @BeforeClass public static void server() throws Exception { TestHost.server(); }

    @Test
    public void showsRichBodyAndSharesPlainText() throws Exception {
        Learn.signIn("student", "20230001", "1234");
        MaterialsActivity a = Learn.maths(71);
        // The list is filtered to text materials so the row can be found by its title.
        Learn.chip(a, R.id.chip_text, "text");
        Learn.row(a.findViewById(R.id.list), "Chapter 3 summary").performClick();
        TextViewerActivity t = (TextViewerActivity) TestHost.follow(a);

        assertEquals("Chapter 3 summary", ((TextView) t.findViewById(R.id.title)).getText().toString());
        // The date is formatted with the same Formatters call the screen uses, so the check does
        // not depend on locale or time zone.
        assertEquals("By Mona Saleh · " + Formatters.dateTime(t, "2026-12-01T08:00:00Z"),
                ((TextView) t.findViewById(R.id.meta)).getText().toString());
        Spanned body = (Spanned) ((TextView) t.findViewById(R.id.body)).getText();
        String plain = "Equivalent fractions have the same value: 1/2 = 2/4.\nPractice at Khan Academy.";
        // trim ignores whitespace around the rendered body, so only its visible text is compared.
        assertEquals(plain, body.toString().trim());
        // Only the first span of each kind is checked: the bold covers the opening phrase and the
        // link points to the math page.
        StyleSpan bold = body.getSpans(0, body.length(), StyleSpan.class)[0];
        assertEquals("Equivalent fractions", body.subSequence(body.getSpanStart(bold), body.getSpanEnd(bold)).toString());
        assertEquals("https://www.khanacademy.org/math", body.getSpans(0, body.length(), URLSpan.class)[0].getURL());

        shadowOf(t).clickMenuItem(R.id.action_share);
        Intent send = shadowOf(t).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("Chapter 3 summary\n\n" + plain, send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
