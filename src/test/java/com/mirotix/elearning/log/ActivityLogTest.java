/*
 * Tests EventLogger's per-account queue and its upload into the test server's per-account logs.
 * The first test signs in two students, switches account from the toolbar menu, and backgrounds
 * both screens. It then reads what each account's log received. The second test drives nextBatch
 * and delete directly to show batch boundaries and how sign-out discards events. The third runs
 * two synchronous drains at once while the test holds the server object's monitor.
 */
package com.mirotix.elearning.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.mirotix.elearning.App;
import com.mirotix.elearning.R;
import com.mirotix.elearning.TestHost;
import com.mirotix.elearning.ui.CoursesActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import edulink.stub.SchoolServer;

/** Job 19: the activity log, queued per account and uploaded through WorkManager. */
@RunWith(RobolectricTestRunner.class)
public class ActivityLogTest {
    /**
     * Account keys in type:school:id form for the students signed in by these tests.
     */
    private static final String OMAR = "student:1207:5001", HUDA = "student:1207:5005",
            ADAM = "student:1207:5006", RAMI = "student:1207:5007";
    private static SchoolServer server;

    @BeforeClass public static void server() throws Exception { server = TestHost.server(); }

    @Test
    public void eventsReachLogsUnderTheirAccountWhenTheAppGoesToTheBackground() throws Exception {
        TestHost.awaitServer();
        // 5005 signs in before 5001. The log assertions below expect the first CoursesActivity to
        // belong to 5001.
        TestHost.signIn("student", 1207, "20230005", "1111");
        TestHost.signIn("student", 1207, "20230001", "1234");
        ActivityController<CoursesActivity> omar = Robolectric.buildActivity(CoursesActivity.class).setup();
        // Two seconds of main-looper time let the first screen settle before the menu is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        omar.get().<androidx.appcompat.widget.Toolbar>findViewById(R.id.toolbar).getMenu()
                .performIdentifierAction(R.id.action_switch_account, 0);
        ListView accounts = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Choosing row 0 of the switch dialog makes the activity start a new CoursesActivity,
        // which is built from that started intent.
        accounts.performItemClick(accounts.getAdapter().getView(0, null, accounts), 0, 0);
        ActivityController<CoursesActivity> huda = Robolectric.buildActivity(CoursesActivity.class,
                shadowOf(omar.get()).getNextStartedActivity()).setup();
        // The app_session event is expected to carry 5 seconds, the 2 + 3 seconds of looper time
        // idled since the first screen started. It is logged under 5005, the account active when
        // the screens stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        omar.pause().stop();
        huda.pause().stop();
        // The test expects the upload to follow the move to the background, so both screens are
        // stopped before the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Waits only for 5005's two events; 5001's log is expected to hold just what happened
        // before the switch.
        TestHost.await(() -> server.logs(HUDA).size() == 2);
        assertEquals("app_open screen_view:CoursesActivity", actions(server.logs(OMAR)));
        assertEquals("screen_view:CoursesActivity app_session", actions(server.logs(HUDA)));
        assertEquals(5, server.logs(HUDA).get(1).get("duration_sec").getAsInt());
    }

    /** Batches hold one account's contiguous events; a batch's id range is deleted; sign-out drops events. */
    @Test
    public void batchingByAccountIdRangeDeleteAndSignOut() throws Exception {
        TestHost.awaitServer();
        Application app = RuntimeEnvironment.getApplication();
        TestHost.signIn("student", 1207, "20230006", "2222");
        TestHost.signIn("student", 1207, "20230007", "3333");
        EventLogger log = EventLogger.get(app);
        for (String[] e : new String[][]{{ADAM, "a"}, {RAMI, "b"}, {RAMI, "c"}, {"student:1207:5002", "x"},
                {ADAM, "d"}, {RAMI, "e"}}) log.logFor(e[0], e[1], null);
        String[] acct = new String[1];
        // nextBatch returns up to the given count of the oldest events while they share the first
        // event's account, and writes that account into acct[0]. Here event a for 5006 is followed
        // by one for 5007, so the batch holds one event.
        assertEquals("a", actions(log.nextBatch(5, acct)));
        assertEquals(ADAM, acct[0]);
        List<Object[]> first = log.nextBatch(5, acct);
        // delete takes an inclusive id range. Element 0 of each row is its id and element 1 its
        // JSON, as actions reads it.
        log.delete((long) first.get(0)[0], (long) first.get(0)[0]);
        assertEquals("b c", actions(log.nextBatch(5, acct)));
        assertEquals(RAMI, acct[0]);
        // A limit of one cuts the 5007 batch to b.
        assertEquals("b", actions(log.nextBatch(1, acct)));
        List<Object[]> huda = log.nextBatch(5, acct);
        // Deleting from b's id through c's id removes both. The assertion then expects x, queued
        // for 5002, which is not signed in here, to be passed over in favour of d.
        log.delete((long) huda.get(0)[0], (long) huda.get(1)[0]);
        assertEquals("d", actions(log.nextBatch(5, acct)));

        // Signing 5007 out drops its queued e and the f logged for it afterwards, so d stays the
        // only batch.
        App.get().forceSignOut(null, RAMI);
        shadowOf(Looper.getMainLooper()).idle();
        log.logFor(RAMI, "f", null);
        assertEquals("d", actions(log.nextBatch(5, acct)));
        // log without an account is filed under the active account; the expected result shows g
        // joining d in 5006's log.
        log.log("g", (java.util.Map<String, Object>) null);
        log.scheduleUpload(true);
        // Waiting until nextBatch is empty means every queued event was posted and deleted, which
        // also leaves acct[0] null.
        TestHost.await(() -> log.nextBatch(5, acct).isEmpty());
        assertEquals("d g", actions(server.logs(ADAM)));
        assertTrue(server.logs(RAMI).isEmpty());
        assertNull(acct[0]);
    }

    /** A push's replacing upload and a sign-out can drain at the same time: each event is posted once. */
    @Test
    public void twoDrainsAtOncePostEachEventOnce() throws Exception {
        TestHost.awaitServer();
        TestHost.signIn("student", 1207, "20230003", "2468");
        EventLogger log = EventLogger.get(RuntimeEnvironment.getApplication());
        for (String a : new String[]{"a", "b", "c"}) log.logFor("student:1207:5003", a, null);
        // Both threads drain the same queue. They start while this thread holds the server
        // object's monitor for half a second, and the assertion expects a, b and c exactly once
        // each.
        Thread[] drains = {new Thread(log::uploadAllSync), new Thread(log::uploadAllSync)};
        synchronized (server) {
            for (Thread t : drains) t.start();
            Thread.sleep(500);
        }
        for (Thread t : drains) t.join();
        assertEquals("a b c", actions(server.logs("student:1207:5003")));
    }

    /**
     * Accepts server-side JsonObject events or queue rows whose element 1 is a JSON string. Each
     * becomes its action, plus :screen when a meta object exists, and the results are joined by
     * spaces. For example, a screen_view whose meta.screen is CoursesActivity gives
     * screen_view:CoursesActivity.
     */
    private static String actions(List<?> events) {
        return events.stream().map(e -> {
            JsonObject o = e instanceof JsonObject j ? j
                    : com.google.gson.JsonParser.parseString((String) ((Object[]) e)[1]).getAsJsonObject();
            return o.get("action").getAsString() + (o.has("meta") ? ":" + o.getAsJsonObject("meta")
                    .get("screen").getAsString() : "");
        }).collect(Collectors.joining(" "));
    }
}
