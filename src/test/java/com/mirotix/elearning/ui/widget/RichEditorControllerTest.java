/*
 * Exercises the rich editor's toggle buttons on a plain EditText and checks each result through
 * RichTextCodec.toHtml. Over a selection, a tap adds or removes the style. With a caret, a tap
 * arms or disarms the style for text typed next, which the button's checked state shows. The
 * controller is wired in setUp and reached only through the views.
 */
package com.mirotix.elearning.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.mirotix.elearning.R;
import com.mirotix.elearning.util.RichTextCodec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RichEditorControllerTest {
    /**
     * Indexes into b for the first two buttons passed to the controller.
     */
    private static final int BOLD = 0, ITALIC = 1;
    private EditText ed;
    /**
     * Buttons are held in the controller's parameter order; only the first four are made
     * checkable, so only they can show an armed state.
     */
    private final MaterialButton[] b = new MaterialButton[8];

    @Before
    public void setUp() {
        Activity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // MaterialButton needs a Material theme to be created, so the app theme is applied first.
        a.setTheme(R.style.Theme_App);
        ed = new EditText(a);
        for (int i = 0; i < b.length; i++) {
            b[i] = new MaterialButton(a);
            b[i].setCheckable(i < 4);
        }
        // The controller is not stored; the test drives it only through ed and the buttons.
        new RichEditorController(ed, b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7]);
    }

    /** Selects start..end and taps a button. */
    private String tap(int start, int end, int button) {
        ed.setSelection(start, end);
        b[button].performClick();
        // Returns the whole text as HTML after the tap, so each step is checked as one string.
        return RichTextCodec.toHtml(ed.getText());
    }

    @Test
    public void togglesOverSelectionAndForTypedText() {
        ed.setText("Hello world");
        assertEquals("<b>Hello</b> world", tap(0, 5, BOLD));
        // Bolding part of an all-bold range removes bold there and splits the span, leaving "ll"
        // plain.
        assertEquals("<b>He</b>ll<b>o</b> world", tap(2, 4, BOLD));
        // A partly bold selection becomes bold throughout, and the same selection again removes
        // it.
        assertEquals("<b>Hello wo</b>rld", tap(0, 8, BOLD));
        assertEquals("Hello world", tap(0, 8, BOLD));

        ed.setText("Hi");
        // With a caret, italic is armed, not applied. Appended text is italic until the second
        // caret tap disarms it, so "!" stays plain.
        tap(2, 2, ITALIC);
        assertTrue(b[ITALIC].isChecked());
        ed.getText().append(" there");
        tap(ed.length(), ed.length(), ITALIC);
        assertFalse(b[ITALIC].isChecked());
        ed.getText().append("!");
        assertEquals("Hi<i> there</i>!", RichTextCodec.toHtml(ed.getText()));

        // Toggling an armed style over a range disarms it: typed text stays plain, and the next
        // toggle arms it again.
        ed.setText("Hi you");
        // Arming bold at the end and then bolding "Hi" disarms it: the button unchecks and the
        // appended "!" stays plain.
        tap(6, 6, BOLD);
        assertEquals("<b>Hi</b> you", tap(0, 2, BOLD));
        assertFalse(b[BOLD].isChecked());
        ed.getText().append("!");
        assertEquals("<b>Hi</b> you!", RichTextCodec.toHtml(ed.getText()));
        tap(ed.length(), ed.length(), BOLD);
        assertTrue(b[BOLD].isChecked());
    }
}
