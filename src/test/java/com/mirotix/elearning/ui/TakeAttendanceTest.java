/*
 * Drives the attendance roll screen against the test server. It loads a roll taken earlier, then
 * covers search, toggles, mark all present, a class note, the discard prompt, saving, moving to
 * the next class and a refresh prompt. A second test covers what save & next does for an untaken
 * roll, an unchanged taken roll and a view-only roll. Helpers find the latest dialog and press its
 * buttons, draining the main looper so click results land before asserting. Other helpers read
 * records straight out of the server's stored JSON to check what a save wrote. Attendance.today
 * fixes the server's current date, so each date's state is predictable.
 */
package com.mirotix.elearning.ui;

import static com.mirotix.elearning.ui.AttendanceDayTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.mirotix.elearning.R;
import com.mirotix.elearning.TestHost;
import com.mirotix.elearning.net.ApiClient;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

import edulink.stub.Attendance;

/**
 * The tall screen lets all four rows of a roll be laid out at once, so getChildCount can reach 4.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class TakeAttendanceTest {

    @BeforeClass
    public static void server() throws Exception {
        TestHost.server();
    }

    /**
     * Depth-first search for the first EditText under v, returning null when there is none; used
     * to reach the note field inside a dialog's view tree.
     */
    static EditText input(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = input(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /**
     * Robolectric keeps the most recently shown dialog; the cast expects an AppCompat AlertDialog.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks a dialog button by its DialogInterface constant, then idles the main looper so work
     * posted by the click runs before the caller asserts.
     */
    static void press(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * String.valueOf turns a null title into "null" instead of throwing, so a missing title just
     * fails the equality check.
     */
    static String title(Activity a) {
        return String.valueOf(((AppCompatActivity) a).getSupportActionBar().getTitle());
    }

    /**
     * Reads the server's stored record under "classId:date", such as "71:2025-12-10", and returns
     * null when that roll was never saved.
     */
    static JsonObject record(String key) throws Exception {
        return TestHost.server().data.getAsJsonObject("att_records").getAsJsonObject(key);
    }

    @Test
    public void markSaveAndGoThroughTheDay() throws Exception {
        TestHost.awaitServer();
        // Pinning today fixes the date-dependent state of the rolls used below.
        Attendance.today(LocalDate.of(2025, 12, 10));
        TestHost.signIn("teacher", 1207, "3001", "4321");
        Activity home = TestHost.launch();
        // Taken earlier elsewhere, with a note on an absence.
        assertTrue(ApiClient.get(home).postRawJsonSync("attendance/classes/71",
                "{\"date\":\"2025-12-10\",\"absent\":[{\"student_id\":5003,\"note\":\"Sick\"}],\"note\":\"\"}"));
        shadowOf(home).clickMenuItem(R.id.action_attendance);
        Activity day = TestHost.follow(home);
        RecyclerView classes = day.findViewById(R.id.list);
        // The attendance day lists two classes, and the first opens its roll.
        TestHost.await(() -> classes.getChildCount() == 2);
        classes.getChildAt(0).performClick();
        Activity a = TestHost.follow(day);
        RecyclerView list = a.findViewById(R.id.list);
        TextView counts = a.findViewById(R.id.counts);
        TestHost.await(() -> list.getChildCount() == 4);
        assertTrue(text(a, R.id.status).startsWith("Taken by Mona Saleh at "));
        // The counts reflect the roll posted above: one of four absent.
        assertEquals("Present 3 · Absent 1 · Total 4", counts.getText().toString());
        // The second row is the absent student, with the note "Sick" after the student number; the
        // button reads Update because the roll was already taken.
        assertEquals("2|Yousef Nasser|20230003 · Sick|Absent|", text(list.getChildAt(1)));
        assertEquals("Update|", text(a, R.id.save));

        EditText search = a.findViewById(R.id.search);
        // Search ignores surrounding spaces and case: " HUDA " narrows the list to one row.
        search.setText(" HUDA ");
        TestHost.await(() -> list.getChildCount() == 1);
        assertEquals("3|Huda Mansour|20230005|Present|", text(list.getChildAt(0)));
        // Toggling the filtered row changes the totals for the whole roll, not just the visible
        // rows: 3/1 becomes 2/2.
        list.getChildAt(0).findViewById(R.id.state).performClick();
        assertEquals("Present 2 · Absent 2 · Total 4", counts.getText().toString());
        search.setText("");
        TestHost.await(() -> list.getChildCount() == 4);
        // With the search cleared, all present resets every student to 4/0, and tapping the second
        // row's head marks one absent again, 3/1.
        a.findViewById(R.id.all_present).performClick();
        assertEquals("Present 4 · Absent 0 · Total 4", counts.getText().toString());
        list.getChildAt(1).findViewById(R.id.head).performClick();
        assertEquals("Present 3 · Absent 1 · Total 4", counts.getText().toString());

        shadowOf(a).clickMenuItem(R.id.action_class_note);
        input(dialog().getWindow().getDecorView()).setText("Trip day");
        // The note is applied only on the positive button, after which the status gains a class
        // note line.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(text(a, R.id.status).endsWith("\nClass note: Trip day|"));

        // Back with unsaved changes asks to discard; the negative button keeps the screen open
        // with its edits.
        a.onBackPressed();
        assertEquals(a.getString(R.string.att_discard), text(dialog().getWindow().getDecorView()
                .findViewById(android.R.id.message)).replace("|", ""));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());

        assertEquals("Class 1 of 2 · Next: Grade 8 B|", text(a, R.id.position));
        // Save & next writes class 71 with three present and one absent, then loads the next class
        // in the same activity.
        a.findViewById(R.id.save_next).performClick();
        TestHost.await(() -> text(a, R.id.status).equals("Attendance not taken yet|"));
        assertEquals("Attendance saved: 3 present, 1 absent", ShadowToast.getTextOfLatestToast());
        // The stored record keeps the note on the absent student and the class note, and
        // updated_by is checked against the expected user number.
        JsonObject r = record("71:2025-12-10");
        assertEquals("{\"5003\":\"Sick\"}", r.get("absent").toString());
        assertEquals("Trip day", r.get("note").getAsString());
        assertEquals(7001, r.get("updated_by").getAsInt());

        // On the last class, save & next is hidden and the untaken roll shows Save instead of
        // Update.
        assertEquals("Grade 8 B", title(a));
        assertEquals("Present 2 · Absent 0 · Total 2", counts.getText().toString());
        assertEquals("Save|", text(a, R.id.save));
        assertEquals(View.GONE, a.findViewById(R.id.save_next).getVisibility());
        // An unsaved toggle makes refresh ask first; confirming reloads from the server, so the
        // counts return to 2/0.
        list.getChildAt(0).findViewById(R.id.state).performClick();
        shadowOf(a).clickMenuItem(R.id.action_refresh);
        press(DialogInterface.BUTTON_POSITIVE);
        TestHost.await(() -> counts.getText().toString().equals("Present 2 · Absent 0 · Total 2"));
    }

    /**
     * Opens the roll directly for class 71 on the given date, with both classes in order so save &
     * next has a next class. It waits until the status line is filled, which marks the roll as
     * loaded.
     */
    static Activity roll(String date) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AttendanceActivity.class).putExtra("class_id", 71)
                .putExtra("class_name", "Grade 7 A").putExtra("date", date)
                .putExtra("class_ids", new int[]{71, 82}).putExtra("class_names", new String[]{"Grade 7 A", "Grade 8 B"});
        Activity a = Robolectric.buildActivity(AttendanceActivity.class, i).setup().get();
        TestHost.await(() -> ((TextView) a.findViewById(R.id.status)).length() > 0);
        return a;
    }

    /** Save & next: saves an untaken roll as it is, skips the save for an unchanged taken or a view-only roll. */
    @Test
    public void saveAndNextDecisions() throws Exception {
        TestHost.awaitServer();
        Attendance.today(LocalDate.of(2025, 12, 17));
        TestHost.signIn("staff", 1207, "admin.office", "Office#2024");
        Activity a = roll("2025-12-09");
        // An untaken roll is saved as it is, all four present, before moving on.
        a.findViewById(R.id.save_next).performClick();
        TestHost.await(() -> "Grade 8 B".equals(title(a)) && text(a, R.id.status).equals("Attendance not taken yet|"));
        assertEquals("Attendance saved: 4 present, 0 absent", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.save_next).getVisibility());

        Activity b = roll("2025-12-09");
        // The roll just saved now reads Update; left unchanged, save & next moves on without
        // writing, so the record gains no updated_at.
        assertEquals("Update|", text(b, R.id.save));
        b.findViewById(R.id.save_next).performClick();
        TestHost.await(() -> "Grade 8 B".equals(title(b)) && text(b, R.id.status).equals("Attendance not taken yet|"));
        assertFalse(record("71:2025-12-09").has("updated_at"));

        Activity c = roll("2025-12-15");
        // A holiday makes the roll view-only. All present is hidden and save is disabled. Save &
        // next only moves to the next class and creates no record.
        assertEquals("View only. Holiday: National Day|", text(c, R.id.status));
        assertEquals(View.GONE, c.findViewById(R.id.all_present).getVisibility());
        assertFalse(c.findViewById(R.id.save).isEnabled());
        assertEquals("Next class|", text(c, R.id.save_next));
        c.findViewById(R.id.save_next).performClick();
        TestHost.await(() -> text(c, R.id.status).startsWith("View only.") && "Grade 8 B".equals(title(c)));
        assertEquals(null, record("71:2025-12-15"));
    }
}
