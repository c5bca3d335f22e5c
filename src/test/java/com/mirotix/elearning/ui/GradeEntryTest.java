/*
 * Walks a teacher through grade entry. The class list has term chips, and one of the terms is
 * locked. The entry screen for one class has two course chips, and a counts line that sums up the
 * unsaved edits across both courses. Edits made in the first course are kept when switching to the
 * second and are sent with it on Save. Leaving with unsaved edits asks for confirmation. row()
 * returns null for rows that are not laid out, so most reads first wait for the row they need.
 */
package com.mirotix.elearning.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.mirotix.elearning.R;
import com.mirotix.elearning.TestHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A tall screen keeps all rows laid out; findViewHolderForAdapterPosition returns null for rows
 * that are not.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h914dp")
public class GradeEntryTest {

    @BeforeClass
    public static void server() throws Exception { TestHost.server(); }

    static View row(RecyclerView list, int pos) {
        RecyclerView.ViewHolder vh = list.findViewHolderForAdapterPosition(pos);
        return vh == null ? null : vh.itemView;
    }

    /**
     * A missing row reads as "", so waits can poll it without throwing.
     */
    static String text(View row, int id) { return row == null ? "" : ((TextView) row.findViewById(id)).getText().toString(); }

    /**
     * Throws if the row is not laid out yet.
     */
    static void type(RecyclerView list, int pos, String s) { ((EditText) row(list, pos).findViewById(R.id.grade)).setText(s); }

    static void menu(Activity a, int item) {
        MaterialToolbar t = a.findViewById(R.id.toolbar);
        // Waits until the toolbar menu has the item before checking that it is shown.
        TestHost.await(() -> t.getMenu().findItem(item) != null);
        assertTrue(t.getMenu().findItem(item).isVisible());
        t.getMenu().performIdentifierAction(item, 0);
    }

    @Test
    public void teacherEntersAndSavesGradesOfTwoCourses() throws Exception {
        TestHost.awaitServer();
        TestHost.signIn("teacher", 1207, "3001", "4321");
        Activity home = TestHost.launch();
        menu(home, R.id.action_grades);
        Activity classes = TestHost.follow(home);
        ChipGroup terms = classes.findViewById(R.id.term_group);
        RecyclerView list = classes.findViewById(R.id.list);
        TestHost.await(() -> row(list, 1) != null);
        // Four term chips. The first shows its icon and is not checked; the second is checked at
        // start.
        assertEquals(4, terms.getChildCount());
        Chip locked = (Chip) terms.getChildAt(0), current = (Chip) terms.getChildAt(1);
        assertTrue(locked.isChipIconVisible() && current.isChecked() && !locked.isChecked());
        assertEquals("Mathematics · Science", text(row(list, 0), R.id.counts));
        // 8 grades means 4 students times the 2 courses listed on this row.
        assertEquals("2 of 8 grades entered · 4 students", text(row(list, 0), R.id.taken_by));
        assertEquals("Done", text(row(list, 1), R.id.status));
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.status).getVisibility());
        locked.performClick();
        TestHost.await(() -> text(classes.getWindow().getDecorView(), R.id.term_status).startsWith("This term is closed"));
        current.performClick();
        // The list reloads after the term changes, which is why the row is waited for again below.
        TestHost.await(() -> text(classes.getWindow().getDecorView(), R.id.term_status).startsWith("Open for grading: Second term"));

        TestHost.await(() -> row(list, 0) != null);
        row(list, 0).performClick();
        Activity entry = TestHost.follow(classes);
        RecyclerView rows = entry.findViewById(R.id.list);
        TextView counts = entry.findViewById(R.id.counts);
        View save = entry.findViewById(R.id.save);
        TestHost.await(() -> row(rows, 3) != null);
        assertEquals("70", text(row(rows, 0), R.id.grade));
        // Arabic-Indic digits count as a valid entry, since only rows 1 and 3 report errors.
        type(rows, 0, "٩٥");
        type(rows, 1, "120");
        type(rows, 2, "");
        type(rows, 3, "-5");
        assertEquals("Above the maximum (100)", text(row(rows, 1), R.id.error));
        assertEquals("Grade cannot be negative", text(row(rows, 3), R.id.error));
        // Rows 0, 1 and 3 have text (invalid ones count too), so 3 entered. Every row differs from
        // what the server sent, so 4 changes. Rows 1 and 3 are invalid.
        assertEquals("3 of 4 entered · 4 changes · 2 invalid", counts.getText().toString());
        type(rows, 1, "72.5");
        type(rows, 3, "");
        // Clearing row 3 takes it out of both entered and changes, so the server had no grade for
        // it. That leaves 2 entered, 3 changes and no invalid part.
        assertEquals("2 of 4 entered · 3 changes", counts.getText().toString());

        ChipGroup courses = entry.findViewById(R.id.course_group);
        courses.getChildAt(1).performClick();
        TestHost.await(() -> "/100".equals(text(row(rows, 0), R.id.max)) && text(row(rows, 0), R.id.grade).isEmpty());
        assertTrue(((TextView) entry.findViewById(R.id.status)).getText().toString().startsWith("Course: Science · Max 100 · Pass 50"));
        type(rows, 0, "81,35");
        type(rows, 3, "60.25");
        // Science has rows 0 and 3 entered. The 5 changes are the 3 kept from Mathematics plus
        // these 2, so switching courses kept the earlier edits.
        assertEquals("2 of 4 entered · 5 changes", counts.getText().toString());
        save.performClick();
        // One save covers both courses: 4 values (rows 0 and 1 of Mathematics, rows 0 and 3 of
        // Science) and 1 cleared (Mathematics row 2).
        TestHost.await(() -> "Grades saved: 4 saved, 1 cleared".equals(ShadowToast.getTextOfLatestToast()));
        TestHost.await(() -> text(row(rows, 0), R.id.meta).equals("20230001 · Average 17.64 · Rank 1"));
        // The comma in "81,35" was taken as a decimal point.
        assertEquals("81.35", text(row(rows, 0), R.id.grade));
        assertEquals("20230006 · Average 12.05 · Rank 3", text(row(rows, 3), R.id.meta));
        // The student with no grades shows only a username, with no average or rank.
        assertEquals("20230005", text(row(rows, 2), R.id.meta));

        type(rows, 2, "50");
        // With an unsaved change, back shows a dialog instead of finishing. Its positive button
        // closes the screen once the main looper has run.
        entry.onBackPressed();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing() && !entry.isFinishing());
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(entry.isFinishing());
    }
}
