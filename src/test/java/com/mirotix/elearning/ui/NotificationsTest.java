/*
 * Drives the notifications center as a student and as a teacher against the shared test server.
 * The student run checks the unread badge on the courses screen, more rows loading on scroll, and
 * open events sent when the app goes to the background. It also covers the filter chips, search, a
 * date range and where each tap leads. The teacher run checks its two rows and the hidden
 * materials chip. The helpers read counts and rows straight from the adapter, binding a fresh
 * holder per row, so they do not depend on what is laid out on screen.
 */
package com.mirotix.elearning.ui;

import static com.mirotix.elearning.ui.AuthUi.menu;
import static com.mirotix.elearning.ui.AuthUi.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.textfield.TextInputLayout;
import com.mirotix.elearning.R;
import com.mirotix.elearning.TestHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import edulink.stub.SchoolServer;

/** Job 13: the notifications center and the unread badge. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Kept so the test can read the events the server logged for the student.
     */
    private static SchoolServer server;

    @BeforeClass public static void server() throws Exception { server = TestHost.server(); }

    @Test
    public void listFiltersSearchDatesTapsAndBadge() throws Exception {
        TestHost.awaitServer();
        TestHost.signIn("student", 1207, "20230001", "1234");
        ActivityController<CoursesActivity> home = Robolectric.buildActivity(CoursesActivity.class).setup();
        TestHost.await(() -> badge(home.get()) == 14);
        menu(home.get(), R.id.action_messages);
        ActivityController<NotificationsActivity> nc = Robolectric.buildActivity(NotificationsActivity.class,
                shadowOf(home.get()).getNextStartedActivity()).setup();
        NotificationsActivity n = nc.get();
        RecyclerView list = n.findViewById(R.id.list);
        MaterialToolbar bar = n.findViewById(R.id.toolbar);
        // The list first holds 10 rows; scrolling far down makes it grow to 14.
        TestHost.await(() -> rows(list) == 10);
        assertEquals("14 unread", bar.getSubtitle().toString());
        assertEquals("First term grades|Sports day|Old quiz", titles(list, 3));
        list.scrollBy(0, 5000);
        TestHost.await(() -> rows(list) == 14);

        // The messages shown were opened; their events reach the server when the app goes to the background.
        nc.pause().stop();
        home.pause().stop();
        // Both screens are stopped, then the main looper runs a second of scheduled work so the
        // open events can be sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestHost.await(() -> server.logs("student:1207:5001").stream()
                .filter(e -> e.get("action").getAsString().equals("notification_opened")).count() == 4);
        home.restart().resume();
        // Four notification_opened events were logged, and the badge falls by the same count, from
        // 14 to 10, once the home screen resumes.
        TestHost.await(() -> badge(home.get()) == 10);
        nc.restart().resume();

        int[] chips = {R.id.chip_unread, R.id.chip_messages, R.id.chip_materials, R.id.chip_all};
        String[] first = {"Old quiz|10", "First term grades|4", "Old quiz|10", "First term grades|10"};
        for (int i = 0; i < chips.length; i++) {
            n.findViewById(chips[i]).performClick();
            // want is copied to a local because the lambda needs an effectively final value; each
            // step waits for that chip's expected first title and row count, e.g. the messages
            // chip leaves 4 rows with First term grades first.
            String want = first[i];
            TestHost.await(() -> want.equals(titles(list, 1) + "|" + rows(list)));
        }
        // The subtitle's unread count stays at 10 whichever chip is selected.
        assertEquals("10 unread", bar.getSubtitle().toString());

        SearchView sv = (SearchView) bar.getMenu().findItem(R.id.action_search).getActionView();
        bar.getMenu().findItem(R.id.action_search).expandActionView();
        sv.setQuery("fractions", true);
        // The main looper is advanced half a second after submitting, and again after collapsing,
        // so delayed work from the query runs before rows are counted; the search leaves 3 rows
        // and collapsing brings back 10.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TestHost.await(() -> rows(list) == 3);
        assertEquals("Adding fractions|Fractions worksheet|Comparing fractions", titles(list, 3));
        bar.getMenu().findItem(R.id.action_search).collapseActionView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TestHost.await(() -> rows(list) == 10);

        bar.getMenu().performIdentifierAction(R.id.action_date, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The date picker is found as the dialog fragment tagged "dates"; its header toggle
        // switches it to text input so the start and end can be typed instead of tapped.
        View pv = ((DialogFragment) n.getSupportFragmentManager().findFragmentByTag("dates"))
                .requireDialog().getWindow().getDecorView();
        pv.findViewById(com.google.android.material.R.id.mtrl_picker_header_toggle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((TextInputLayout) pv.findViewById(com.google.android.material.R.id.mtrl_picker_text_input_range_start))
                .getEditText().setText("11/01/2026");
        ((TextInputLayout) pv.findViewById(com.google.android.material.R.id.mtrl_picker_text_input_range_end))
                .getEditText().setText("12/31/2026");
        pv.findViewById(com.google.android.material.R.id.confirm_button).performClick();
        // Five notifications fall in the typed range, and the date chip then shows the range as
        // its label.
        TestHost.await(() -> rows(list) == 5);
        assertEquals("First term grades|Sports day|Old quiz|Adding fractions|Fractions worksheet", titles(list, 5));
        assertEquals("Nov 1, 2026 – Dec 31, 2026", ((TextView) n.findViewById(R.id.chip_date)).getText().toString());

        // Row 4 is a material, so its intent must carry the material id plus the course, class id
        // and class name it belongs to; row 0 then opens the grade card for its term.
        tap(list, 4);
        Intent open = shadowOf(n).getNextStartedActivity();
        assertEquals(MaterialsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(110, open.getIntExtra("open_material_id", 0));
        assertEquals(11, open.getIntExtra("course_id", 0));
        assertEquals(71, open.getIntExtra("class_id", 0));
        assertEquals("Grade 7 A", open.getStringExtra("class_name"));
        tap(list, 0);
        Intent card = shadowOf(n).getNextStartedActivity();
        assertEquals(GradeCardActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(101, card.getIntExtra("term_id", 0));
        // Clearing the started activities keeps an earlier intent from being taken for the next
        // tap's, so the null check only sees what row 2 does.
        shadowOf(n).clearNextStartedActivities();
        tap(list, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(n).getNextStartedActivity());
        // Row 2 starts nothing and shows the material-no-longer-available message instead.
        assertEquals(true, shows(n, R.string.material_no_longer_available));
    }

    @Test
    public void teacherGetsMessagesWithoutTheMaterialsFilter() throws Exception {
        TestHost.awaitServer();
        TestHost.signIn("teacher", 1207, "3001", "4321");
        NotificationsActivity n = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        RecyclerView list = n.findViewById(R.id.list);
        TestHost.await(() -> rows(list) == 2);
        assertEquals("Grade entry closes|Welcome back", titles(list, 2));
        // A teacher's list has two rows and no materials chip at all.
        assertEquals(View.GONE, n.findViewById(R.id.chip_materials).getVisibility());
    }

    static int badge(Activity a) {
        // Reads the activity's private unreadBadge field by reflection; a badge not yet created,
        // or one that is hidden, counts as 0, otherwise its number is returned.
        BadgeDrawable b = ReflectionHelpers.getField(a, "unreadBadge");
        return b == null || !b.isVisible() ? 0 : b.getNumber();
    }

    /**
     * Counts the adapter's items, which include rows scrolled out of view or not yet laid out.
     */
    static int rows(RecyclerView list) { return list.getAdapter().getItemCount(); }

    /** A row as the list binds it. */
    static View row(RecyclerView list, int i) {
        // Creates a new holder of view type 0 and binds position i into it, so any position can be
        // read or tapped without scrolling; this assumes the rows use that single view type.
        RecyclerView.ViewHolder h = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(h, i);
        return h.itemView;
    }

    /**
     * Clicks the card view of a freshly bound row, which runs the click handler the adapter set
     * for that position.
     */
    static void tap(RecyclerView list, int i) { row(list, i).findViewById(R.id.card).performClick(); }

    static String titles(RecyclerView list, int count) {
        StringBuilder b = new StringBuilder();
        // Joins the titles of the first count rows with '|' between them and none before the
        // first.
        for (int i = 0; i < count; i++)
            b.append(i > 0 ? "|" : "").append(((TextView) row(list, i).findViewById(R.id.title)).getText());
        return b.toString();
    }
}
