/*
 * Converts between HTML text and Android styled text. fromHtml hands parsing to HtmlCompat in
 * compact mode. toHtml walks the text run by run, merges the character styles covering each run
 * into flags, and writes tags around the escaped run. plainToHtml reuses the same escaping for
 * unstyled input. All methods are static and share no state.
 */
package com.mirotix.elearning.util;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;

import androidx.core.text.HtmlCompat;

import java.util.Locale;

/**
 * Converts a small HTML subset (via {@link HtmlCompat}) to and from Android
 * {@link Spanned} values.
 */
public final class RichTextCodec {

    private RichTextCodec() {
    }

    public static Spanned fromHtml(String html) {
        // A null input is treated as empty, so the result is an empty Spanned rather than a
        // failure.
        return HtmlCompat.fromHtml(html == null ? "" : html,
                HtmlCompat.FROM_HTML_MODE_COMPACT);
    }

    public static String toHtml(Spanned spanned) {
        StringBuilder out = new StringBuilder();
        int len = spanned.length();
        int start = 0;
        while (start < len) {
            // The end is the next index where any character style starts or ends, so every
            // character in start to end carries the same spans. Tags are therefore reopened for
            // each run instead of nesting across runs.
            int end = spanned.nextSpanTransition(start, len, CharacterStyle.class);
            CharacterStyle[] spans = spanned.getSpans(start, end, CharacterStyle.class);
            boolean bold = false;
            boolean italic = false;
            boolean underline = false;
            boolean strike = false;
            float scale = 1f;
            Integer foreground = null;
            String fontFamily = null;
            for (CharacterStyle span : spans) {
                // Zero-length spans cover no text, so they must not add styling to the run.
                if (spanned.getSpanStart(span) == spanned.getSpanEnd(span)) continue;
                if (span instanceof StyleSpan) {
                    int style = ((StyleSpan) span).getStyle();
                    bold |= (style & Typeface.BOLD) != 0;
                    italic |= (style & Typeface.ITALIC) != 0;
                } else if (span instanceof UnderlineSpan) {
                    underline = true;
                } else if (span instanceof StrikethroughSpan) {
                    strike = true;
                } else if (span instanceof RelativeSizeSpan) {
                    // Sizes multiply. Spans of 1.5 and 0.5 on one run give 0.75, which is below
                    // 0.9 and produces small.
                    scale *= ((RelativeSizeSpan) span).getSizeChange();
                } else if (span instanceof ForegroundColorSpan) {
                    // When several colour spans overlap, the last one returned by getSpans wins.
                    // The same applies to typeface below.
                    foreground = ((ForegroundColorSpan) span).getForegroundColor();
                } else if (span instanceof TypefaceSpan) {
                    fontFamily = ((TypefaceSpan) span).getFamily();
                }
            }
            StringBuilder open = new StringBuilder();
            StringBuilder close = new StringBuilder();
            if (foreground != null || fontFamily != null) {
                open.append("<font");
                if (foreground != null) {
                    // The mask drops the alpha byte, so 0xFF336699 is written as #336699.
                    open.append(String.format(Locale.US,
                            " color=\"#%06X\"", 0xFFFFFF & foreground));
                }
                // The face is written only for 3 to 30 lowercase letters or hyphens. "sans-serif"
                // passes and "Serif" does not. With no colour set, a bare font tag results.
                if (fontFamily != null && fontFamily.matches("[a-z\\-]{3,30}")) {
                    open.append(" face=\"").append(fontFamily).append('"');
                }
                open.append('>');
                // Closing tags are inserted at the front so they mirror the opening order. For
                // example, <b><i> closes as </i></b>.
                close.insert(0, "</font>");
            }
            // Scales between 0.9 and 1.1 get no size tag, and at most one of big or small applies.
            if (scale > 1.1f) {
                open.append("<big>");
                close.insert(0, "</big>");
            }
            if (scale < 0.9f) {
                open.append("<small>");
                close.insert(0, "</small>");
            }
            if (bold) {
                open.append("<b>");
                close.insert(0, "</b>");
            }
            if (italic) {
                open.append("<i>");
                close.insert(0, "</i>");
            }
            if (underline) {
                open.append("<u>");
                close.insert(0, "</u>");
            }
            if (strike) {
                open.append("<s>");
                close.insert(0, "</s>");
            }
            out.append(open).append(escape(spanned.subSequence(start, end))).append(close);
            start = end;
        }
        // Only literal whitespace at the ends is trimmed. A trailing newline has already become
        // <br>, so it stays.
        return out.toString().trim();
    }

    private static String escape(CharSequence text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\n': sb.append("<br>"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    public static String plainToHtml(String text) {
        // The text is trimmed before escaping, and null gives an empty string.
        return text == null ? "" : escape(text.trim());
    }
}
