/*
 * Signs in one student, adds a second through the add-account flow, switches between the two and
 * then signs each out, checking the Session and the SchoolServer after every step. Each screen
 * change goes through next(), which returns the newly built activity, so home keeps pointing at
 * the live screen. The order matters: the first sign-out must leave OMAR active and drop only
 * LINA's token and device, and the second must empty the session, the materials cache and the
 * events table.
 */
package com.mirotix.elearning.ui;

import static com.mirotix.elearning.ui.AuthUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import com.mirotix.elearning.R;
import com.mirotix.elearning.TestHost;
import com.mirotix.elearning.data.Session;
import com.mirotix.elearning.push.PushService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import edulink.stub.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * Keys that Session.activeKey() reports for the first signed-in student (20230001) and for the
     * added one (20230002).
     */
    private static final String OMAR = "student:1207:5001", LINA = "student:1207:5002";

    @BeforeClass public static void server() throws Exception { TestHost.server(); }

    @Test
    public void addSwitchAndSignOutStudentAccounts() throws Exception {
        TestHost.awaitServer();
        SchoolServer server = TestHost.server();
        Session s = Session.get(RuntimeEnvironment.getApplication());
        TestHost.signIn("student", 1207, "20230001", "1234");
        Activity home = TestHost.launch();

        menu(home, R.id.action_add_account);
        Activity add = next(home, LoginActivity.class);
        // The login screen opened for adding an account hides the teacher button, so only a
        // student account can be added from it.
        assertEquals(View.GONE, add.findViewById(R.id.btn_teacher).getVisibility());
        submit(add, "20230002", "5678");
        home = next(add, CoursesActivity.class);
        assertEquals(2, s.accountCount());
        assertEquals(LINA, s.activeKey());

        // Tapping the toolbar opens the account chooser; item 0 is OMAR, and each switch
        // relaunches CoursesActivity.
        home.findViewById(R.id.toolbar).performClick();
        pick(0);
        home = next(home, CoursesActivity.class);
        assertEquals(OMAR, s.activeKey());
        menu(home, R.id.action_switch_account);
        pick(1);
        home = next(home, CoursesActivity.class);
        assertEquals(LINA, s.activeKey());

        menu(home, R.id.action_account);
        String info = ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(info, info.contains("Lina Haddad") && info.contains("20230002") && info.contains("Grade 8 B"));
        dialog().dismiss();

        Robolectric.buildService(PushService.class).create().get().onNewToken("fcm-1");
        // A new push token makes the app register its device; the wait ends when the server lists
        // two devices, and only OMAR's is left after LINA signs out.
        TestHost.await(() -> server.devices().size() == 2);
        // The token and LINA's log count are read before sign-out, so the test can check
        // afterwards that the server refuses the old token with 401 and has logged more entries.
        String token = s.token();
        int logged = server.logs(LINA).size();
        menu(home, R.id.action_logout);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        home = next(home, CoursesActivity.class);
        assertTrue(server.logs(LINA).size() > logged);
        assertEquals(401, status(token));
        assertEquals(OMAR, s.activeKey());
        // Only OMAR's device registration remains: the devices' "user" fields, collected into a
        // list, print as that one key in brackets.
        assertEquals("[" + OMAR + "]", server.devices().stream().map(d -> d.get("user").getAsString()).toList().toString());
        assertEquals(1, s.accountCount());

        // A file placed in the materials cache before the last sign-out must be gone after it.
        File cached = new File(home.getCacheDir(), "materials/1_a.pdf");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        token = s.token();
        menu(home, R.id.action_logout);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(home, LoginActivity.class);
        assertFalse(s.isLoggedIn());
        assertEquals(401, status(token));
        assertFalse(cached.exists());
        // Flag 0 opens events.db read-write; its events table must hold no rows once the last
        // account has signed out.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(home.getDatabasePath("events.db").getPath(), null, 0)) {
            assertEquals(0, DatabaseUtils.queryNumEntries(db, "events"));
        }
    }
}
