/*
 * Connects a row of formatting buttons to an EditText and puts character spans on its text. With a
 * selection, bold, italic, underline and strike toggle their span on the range. The size, color
 * and font dialogs go through applyValue, which replaces that kind of span. removeSpans trims any
 * overlapping span so only the selected part loses it. With a collapsed cursor the same actions
 * edit the pending list instead, and a TextWatcher attaches one new span from every pending entry
 * to each inserted stretch of text.
 */
package com.mirotix.elearning.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.mirotix.elearning.R;

import java.util.ArrayList;
import java.util.List;

public class RichEditorController {

    /**
     * Pairs a way to build a new span with a test for whether an existing span is of the same
     * kind, so one object drives creation, coverage checks and removal.
     */
    private interface SpanFactory {
        CharacterStyle create();
        boolean matches(CharacterStyle span);
    }

    private final EditText editor;
    private final MaterialButton bold;
    private final MaterialButton italic;
    private final MaterialButton underline;
    private final MaterialButton strike;
    /**
     * Styles armed at a collapsed cursor; each entry is applied to text typed afterwards until it
     * is toggled off, replaced or the list is cleared.
     */
    private final List<SpanFactory> pending = new ArrayList<>();
    private final Context ctx;

    public RichEditorController(EditText editor, MaterialButton bold, MaterialButton italic,
                                MaterialButton underline, MaterialButton strike,
                                MaterialButton size, MaterialButton color, MaterialButton font,
                                MaterialButton clear) {
        this.ctx = editor.getContext();
        this.editor = editor;
        this.bold = bold;
        this.italic = italic;
        this.underline = underline;
        this.strike = strike;

        bold.setOnClickListener(v -> toggle(style(Typeface.BOLD), bold));
        italic.setOnClickListener(v -> toggle(style(Typeface.ITALIC), italic));
        underline.setOnClickListener(v -> toggle(simple(UnderlineSpan.class), underline));
        strike.setOnClickListener(v -> toggle(simple(StrikethroughSpan.class), strike));
        size.setOnClickListener(v -> chooseSize());
        color.setOnClickListener(v -> chooseColor());
        font.setOnClickListener(v -> chooseFont());
        clear.setOnClickListener(v -> clearFormatting());

        // newly typed text picks up the active pending style
        editor.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // start and count describe the freshly inserted characters; typing one letter at
            // offset 7 with bold and underline pending adds a StyleSpan and an UnderlineSpan over
            // 7..8. Deletions have count 0 and are skipped, and each insertion gets its own
            // EXCLUSIVE_EXCLUSIVE spans, so they do not grow into later text by themselves.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count > 0 && !pending.isEmpty() && s instanceof Spannable) {
                    for (SpanFactory f : pending) {
                        ((Spannable) s).setSpan(f.create(), start, start + count,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Matches only StyleSpans with the same style constant, so a bold factory does not treat an
     * italic span as its own.
     */
    private SpanFactory style(int styleType) {
        return new SpanFactory() {
            public CharacterStyle create() { return new StyleSpan(styleType); }
            public boolean matches(CharacterStyle s) {
                return s instanceof StyleSpan && ((StyleSpan) s).getStyle() == styleType;
            }
        };
    }

    /**
     * create only tells underline apart from anything else, yielding a StrikethroughSpan for every
     * class other than UnderlineSpan; matching is by class.
     */
    private SpanFactory simple(Class<? extends CharacterStyle> cls) {
        return new SpanFactory() {
            public CharacterStyle create() {
                return cls == UnderlineSpan.class ? new UnderlineSpan() : new StrikethroughSpan();
            }
            public boolean matches(CharacterStyle s) { return cls.isInstance(s); }
        };
    }

    /**
     * At a collapsed cursor the style is flipped in pending and the button shows whether it is now
     * armed. With a range, the style is removed if every character already has it. Otherwise old
     * pieces are cleared first and one span is laid over the whole range, so repeated presses do
     * not stack duplicates.
     */
    private void toggle(SpanFactory f, MaterialButton btn) {
        int start = editor.getSelectionStart();
        int end = editor.getSelectionEnd();
        Editable text = editor.getText();
        if (text == null) return;
        if (start == end) {
            SpanFactory existing = null;
            // Compares against a fresh sample span because SpanFactory offers no direct way to
            // compare two factories.
            for (SpanFactory p : pending) if (p.matches(f.create())) existing = p;
            if (existing != null) pending.remove(existing); else pending.add(f);
            btn.setChecked(existing == null);
            return;
        }
        if (fullyCovered(text, start, end, f)) {
            removeSpans(text, start, end, f);
        } else {
            removeSpans(text, start, end, f);
            // EXCLUSIVE_INCLUSIVE lets text typed right at the end of the range take on the style.
            text.setSpan(f.create(), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        // After a range edit nothing is armed for this style, so the button is unchecked.
        pending.removeIf(p -> p.matches(f.create()));
        btn.setChecked(false);
    }

    /**
     * Checks one character at a time: for selection 3..6 it looks at 3, 4 and 5 and returns false
     * at the first one lacking a matching span. An empty range returns true.
     */
    private boolean fullyCovered(Spannable text, int start, int end, SpanFactory f) {
        for (int i = start; i < end; i++) {
            boolean found = false;
            for (CharacterStyle s : text.getSpans(i, i + 1, CharacterStyle.class)) {
                if (f.matches(s)) { found = true; break; }
            }
            if (!found) return false;
        }
        return true;
    }

    /**
     * Each matching span touching the range is removed whole, then the parts lying outside are put
     * back as copies: for a bold span over 2..10 and a range 4..6, bold remains on 2..4 and 6..10.
     */
    private void removeSpans(Spannable text, int start, int end, SpanFactory f) {
        for (CharacterStyle s : text.getSpans(start, end, CharacterStyle.class)) {
            if (f.matches(s)) {
                int ss = text.getSpanStart(s);
                int se = text.getSpanEnd(s);
                text.removeSpan(s);
                // A copy is needed because setting the same span object again would only move it,
                // leaving one piece where two are wanted.
                if (ss < start) text.setSpan(cloneSpan(s), ss, start,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (se > end) text.setSpan(cloneSpan(s), end, se,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Builds an equal but separate span for each kind this class creates; any other style falls
     * back to CharacterStyle.wrap.
     */
    private static CharacterStyle cloneSpan(CharacterStyle s) {
        if (s instanceof StyleSpan) return new StyleSpan(((StyleSpan) s).getStyle());
        if (s instanceof UnderlineSpan) return new UnderlineSpan();
        if (s instanceof StrikethroughSpan) return new StrikethroughSpan();
        if (s instanceof RelativeSizeSpan) return new RelativeSizeSpan(((RelativeSizeSpan) s).getSizeChange());
        if (s instanceof ForegroundColorSpan) return new ForegroundColorSpan(((ForegroundColorSpan) s).getForegroundColor());
        if (s instanceof TypefaceSpan) return new TypefaceSpan(((TypefaceSpan) s).getFamily());
        return CharacterStyle.wrap(s);
    }

    /**
     * A null value means the default, so the kind is only removed. At a collapsed cursor this
     * swaps the pending entry of that kind, keeping at most one size, color or font armed. With a
     * range the old spans are trimmed away and value itself is attached.
     */
    private void applyValue(SpanFactory kind, CharacterStyle value) {
        int start = editor.getSelectionStart();
        int end = editor.getSelectionEnd();
        Editable text = editor.getText();
        if (text == null) return;
        if (start == end) {
            pending.removeIf(p -> kind.matches(p.create()));
            if (value != null) {
                pending.add(new SpanFactory() {
                    // Copies value on each insertion, since one span object can cover only one
                    // stretch of text.
                    public CharacterStyle create() { return cloneSpan(value); }
                    public boolean matches(CharacterStyle s) { return kind.matches(s); }
                });
            }
            return;
        }
        removeSpans(text, start, end, kind);
        if (value != null) {
            text.setSpan(value, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
    }

    /**
     * Matches any span of the class whatever its size, color or family, so applying a new value
     * replaces any earlier one of that kind.
     */
    private SpanFactory kindOf(Class<? extends CharacterStyle> cls) {
        return new SpanFactory() {
            public CharacterStyle create() {
                return cls == RelativeSizeSpan.class ? new RelativeSizeSpan(1.0f)
                        : cls == ForegroundColorSpan.class ? new ForegroundColorSpan(0)
                        : new TypefaceSpan("sans-serif");
            }
            public boolean matches(CharacterStyle s) { return cls.isInstance(s); }
        };
    }

    private void chooseSize() {
        String[] labels = {ctx.getString(R.string.size_small), ctx.getString(R.string.size_normal),
                ctx.getString(R.string.size_large)};
        new MaterialAlertDialogBuilder(ctx).setTitle(R.string.fmt_size)
                .setItems(labels, (d, which) -> {
                    // Factors line up with the three labels; picking the normal 1.0 removes size
                    // spans instead of adding one that changes nothing.
                    float[] factors = {0.8f, 1.0f, 1.25f};
                    applyValue(kindOf(RelativeSizeSpan.class),
                            factors[which] == 1.0f ? null : new RelativeSizeSpan(factors[which]));
                }).show();
    }

    private void chooseColor() {
        int[] colors = {R.color.text_black, R.color.text_red, R.color.text_blue,
                R.color.text_green, R.color.text_orange, R.color.text_purple,
                R.color.text_brown, R.color.text_gray};
        String[] names = ctx.getResources().getStringArray(R.array.color_names);
        // The first entry clears the color; any other choice resolves the color resource at the
        // same index as the chosen name.
        new MaterialAlertDialogBuilder(ctx).setTitle(R.string.fmt_color)
                .setItems(names, (d, which) -> applyValue(kindOf(ForegroundColorSpan.class),
                        which == 0 ? null
                                : new ForegroundColorSpan(ContextCompat.getColor(ctx, colors[which]))))
                .show();
    }

    private void chooseFont() {
        String[] names = ctx.getResources().getStringArray(R.array.font_names);
        String[] families = {"sans-serif", "serif", "monospace", "cursive"};
        // Index 0 is the default sans-serif family and clears font spans; other entries map by
        // index to a family name.
        new MaterialAlertDialogBuilder(ctx).setTitle(R.string.fmt_font)
                .setItems(names, (d, which) -> applyValue(kindOf(TypefaceSpan.class),
                        which == 0 ? null : new TypefaceSpan(families[which])))
                .show();
    }

    private void clearFormatting() {
        Editable text = editor.getText();
        if (text == null) return;
        int start = editor.getSelectionStart();
        int end = editor.getSelectionEnd();
        // With no selection the whole text is cleared, not just the cursor position.
        if (start == end) { start = 0; end = text.length(); }
        // Only the six kinds this controller produces are stripped, and any other CharacterStyle
        // is left in place. Spans reaching past the range are split back around it as in
        // removeSpans.
        for (CharacterStyle s : text.getSpans(start, end, CharacterStyle.class)) {
            if (s instanceof StyleSpan || s instanceof UnderlineSpan
                    || s instanceof StrikethroughSpan || s instanceof RelativeSizeSpan
                    || s instanceof ForegroundColorSpan || s instanceof TypefaceSpan) {
                int ss = text.getSpanStart(s);
                int se = text.getSpanEnd(s);
                text.removeSpan(s);
                if (ss < start) text.setSpan(cloneSpan(s), ss, start,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (se > end) text.setSpan(cloneSpan(s), end, se,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // Clearing also disarms every pending style, so the four toggle buttons are unchecked to
        // match.
        pending.clear();
        bold.setChecked(false); italic.setChecked(false);
        underline.setChecked(false); strike.setChecked(false);
    }
}
