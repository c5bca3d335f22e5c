/*
 * Checks the attendance screens for a teacher and for staff, and checks the text shown for each
 * reason a day is not a school day. The first test pins the server's "today" and lets the teacher
 * save one class's roll. It then signs in as staff to browse days. The staff view must see that
 * saved roll, so the two sign-ins have to run in this order inside one test. text() flattens a
 * row's visible TextViews into one "|"-joined string, so a whole row can be compared with a single
 * assert.
 */
package com.mirotix.elearning.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.mirotix.elearning.R;
import com.mirotix.elearning.TestHost;
import com.mirotix.elearning.model.AttendanceDay;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.LocalDate;

import edulink.stub.Attendance;

@RunWith(RobolectricTestRunner.class)
public class AttendanceDayTest {

    @BeforeClass
    public static void server() throws Exception {
        TestHost.server();
    }

    /** All texts under v, joined by "|". */
    static String text(View v) {
        // Views that are INVISIBLE or GONE add nothing, so a row's string lists only the parts on
        // screen.
        if (v.getVisibility() != View.VISIBLE) return "";
        // A TextView ends the walk and adds its text plus "|". A row showing "Grade 7 A", "4
        // students" and "Not taken" yields "Grade 7 A|4 students|Not taken|".
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder b = new StringBuilder();
        // A view that is neither a TextView nor a ViewGroup adds "".
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    static String text(Activity a, int id) {
        return text(a.findViewById(id));
    }

    @Test
    public void teacherTakesTodayStaffBrowsesDays() throws Exception {
        TestHost.awaitServer();
        // A Wednesday; the stub's calendar: Fri/Sat weekend, 12-14 closure, 12-15 holiday.
        Attendance.today(LocalDate.of(2025, 12, 17));
        TestHost.signIn("teacher", 1207, "3001", "4321");
        Activity home = TestHost.launch();
        shadowOf(home).clickMenuItem(R.id.action_attendance);
        Activity a = TestHost.follow(home);
        RecyclerView list = a.findViewById(R.id.list);
        // Waits until both class rows are laid out before reading them.
        TestHost.await(() -> list.getChildCount() == 2);
        assertEquals("Today: Dec 17, 2025\n0 of 2 classes taken|", text(a, R.id.day_status));
        // The teacher's screen hides the date bar; only the staff screen below steps through days.
        assertEquals(View.GONE, a.findViewById(R.id.date_bar).getVisibility());
        assertEquals("Grade 7 A|4 students|Not taken|", text(list.getChildAt(0)));

        list.getChildAt(0).performClick();
        // The start is peeked rather than taken, so its intent can be passed to receiveResult once
        // the roll screen has finished. Robolectric does not hand results back between activities
        // by itself.
        ShadowActivity.IntentForResult sent = shadowOf(a).peekNextStartedActivityForResult();
        Activity roll = TestHost.follow(a);
        // Waits for Save to become enabled before pressing it. Saving without changing any mark
        // leads to the row showing 4 present and 0 absent.
        TestHost.await(() -> roll.findViewById(R.id.save).isEnabled());
        roll.findViewById(R.id.save).performClick();
        TestHost.await(roll::isFinishing);
        // Returning RESULT_OK to the class list makes it reload, and the first row then reads as
        // taken.
        shadowOf(a).receiveResult(sent.intent, Activity.RESULT_OK, null);
        TestHost.await(() -> text(list.getChildAt(0)).contains("Taken"));
        assertTrue(text(list.getChildAt(0)), text(list.getChildAt(0))
                .startsWith("Grade 7 A|Present 4 · Absent 0 · Total 4|By Mona Saleh at "));
        assertEquals("Grade 8 B|2 students|Not taken|", text(list.getChildAt(1)));

        // Staff sign in on the same server, so the day status counts the roll the teacher just
        // saved: 1 of 2.
        TestHost.signIn("staff", 1207, "admin.office", "Office#2024");
        Activity s = TestHost.launch();
        TextView day = s.findViewById(R.id.pick_date), status = s.findViewById(R.id.day_status);
        TestHost.await(() -> "1 of 2 classes taken".contentEquals(status.getText()));
        assertEquals("Dec 17, 2025 · Today", day.getText().toString());
        // Next day is disabled while today is shown.
        assertFalse(s.findViewById(R.id.next_day).isEnabled());
        s.findViewById(R.id.prev_day).performClick();
        TestHost.await(() -> "Dec 16, 2025".contentEquals(day.getText()));
        s.findViewById(R.id.prev_day).performClick(); // over the holiday, the closure and the weekend
        // Stepping back from Dec 16 skips Dec 15, 14, 13 and 12 and lands on Thursday Dec 11. Next
        // day skips the same days forward to Dec 16.
        TestHost.await(() -> "Dec 11, 2025".contentEquals(day.getText()));
        s.findViewById(R.id.next_day).performClick();
        TestHost.await(() -> "Dec 16, 2025".contentEquals(day.getText()));

        day.performClick();
        // Lets the picker's fragment transaction run so the fragment can be found by its
        // "att_date" tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) ((FragmentActivity) s).getSupportFragmentManager()
                .findFragmentByTag("att_date");
        View pv = picker.requireDialog().getWindow().getDecorView();
        // The header toggle switches the picker from the calendar to text input, so a date can be
        // typed.
        pv.findViewById(com.google.android.material.R.id.mtrl_picker_header_toggle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((TextInputLayout) pv.findViewById(com.google.android.material.R.id.mtrl_picker_text_input_date))
                .getEditText().setText("12/15/2025");
        pv.findViewById(com.google.android.material.R.id.confirm_button).performClick();
        // Choosing Dec 15 directly, a day that prev/next skip, shows the holiday status with its
        // name. The rows then show no taken state.
        TestHost.await(() -> "Holiday: National Day".contentEquals(status.getText()));
        RecyclerView sl = s.findViewById(R.id.list);
        TestHost.await(() -> sl.getChildCount() == 2);
        assertEquals("Grade 7 A|4 students|", text(sl.getChildAt(0)));
    }

    @Test
    public void reasonTexts() {
        Context c = RuntimeEnvironment.getApplication();
        AttendanceDay d = new AttendanceDay();
        d.offNameEn = "Storm";
        // offNameEn fills in the holiday and closure texts. An unknown code gives "Invalid date."
        // and a null reason gives "".
        String[][] cases = {{"weekend", "Weekend, no school"}, {"holiday", "Holiday: Storm"},
                {"closure", "School closed: Storm"}, {"future_date", "This day is in the future"},
                {"outside_year", "Outside the school year"}, {"other", "Invalid date."}, {null, ""}};
        for (String[] k : cases) {
            d.reason = k[0];
            assertEquals(k[1], AttendanceClassesActivity.reasonText(c, d));
        }
    }
}
