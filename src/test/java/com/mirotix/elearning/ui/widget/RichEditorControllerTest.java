package com.mirotix.elearning.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.mirotix.elearning.R;
import com.mirotix.elearning.util.RichTextCodec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RichEditorControllerTest {
    private static final int BOLD = 0, ITALIC = 1, UNDERLINE = 2, SIZE = 4, COLOR = 5, FONT = 6, CLEAR = 7;
    private EditText ed;
    private final MaterialButton[] b = new MaterialButton[8];

    @Before
    public void setUp() {
        Activity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        a.setTheme(R.style.Theme_App);
        ed = new EditText(a);
        for (int i = 0; i < b.length; i++) {
            b[i] = new MaterialButton(a);
            b[i].setCheckable(i < 4);
        }
        new RichEditorController(ed, b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7]);
    }

    /** Selects start..end and taps a button, then the item its list offers (if any). */
    private String tap(int start, int end, int button, int item) {
        ed.setSelection(start, end);
        b[button].performClick();
        if (item >= 0) ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        return RichTextCodec.toHtml(ed.getText());
    }

    @Test
    public void togglesOverSelectionAndForTypedText() {
        ed.setText("Hello world");
        assertEquals("<b>Hello</b> world", tap(0, 5, BOLD, -1));
        assertEquals("<b>He</b>ll<b>o</b> world", tap(2, 4, BOLD, -1));
        assertEquals("<b>Hello wo</b>rld", tap(0, 8, BOLD, -1));
        assertEquals("Hello world", tap(0, 8, BOLD, -1));
        assertEquals("Hello <u>world</u>", tap(6, 11, UNDERLINE, -1));
        assertFalse(b[UNDERLINE].isChecked());

        ed.setText("Hi");
        tap(2, 2, ITALIC, -1);
        assertTrue(b[ITALIC].isChecked());
        ed.getText().append(" there");
        tap(ed.length(), ed.length(), ITALIC, -1);
        assertFalse(b[ITALIC].isChecked());
        ed.getText().append("!");
        assertEquals("Hi<i> there</i>!", RichTextCodec.toHtml(ed.getText()));
    }

    @Test
    public void sizeColourFontAndClear() {
        // Armed for the text typed next: a new colour replaces the armed one, Default drops it.
        ed.setText("a");
        tap(1, 1, SIZE, 2);
        tap(1, 1, COLOR, 1);
        tap(1, 1, COLOR, 2);
        tap(1, 1, FONT, 1);
        ed.getText().append("b");
        tap(2, 2, COLOR, 0);
        ed.getText().append("c");
        assertEquals("a<font color=\"#1976D2\" face=\"serif\"><big>b</big></font><font face=\"serif\"><big>c</big></font>",
                RichTextCodec.toHtml(ed.getText()));

        tap(3, 3, CLEAR, -1);
        ed.setText("one two three");
        assertEquals("<small>one</small> two three", tap(0, 3, SIZE, 0));
        assertEquals("one two three", tap(0, 3, SIZE, 1));
        tap(4, 7, COLOR, 2);
        assertEquals("one <font color=\"#D32F2F\">two</font> three", tap(4, 7, COLOR, 1));
        tap(8, 13, FONT, 2);
        tap(0, 13, BOLD, -1);
        assertEquals("<b>one </b>two<b> </b><font face=\"monospace\"><b>three</b></font>", tap(4, 7, CLEAR, -1));

        tap(13, 13, ITALIC, -1);
        tap(13, 13, CLEAR, -1);
        assertFalse(b[ITALIC].isChecked());
        ed.getText().append("!");
        assertEquals("one two three!", RichTextCodec.toHtml(ed.getText()));
    }
}
