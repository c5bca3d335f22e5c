/*
 * Feeds PushService messages built with RemoteMessage.Builder and checks what follows through the
 * shadow notification manager, started intents and toasts. The first test follows one device
 * through several steps: token registration for each signed-in account, and material and
 * announcement notifications tapped through AccountSwitchActivity. It ends with forced sign-outs,
 * one while a screen is in front and one in the background. The second test checks which account
 * receives a message, and that unknown types and unknown recipients post nothing. It also checks
 * that notification ids differ per account and kind.
 */
package com.mirotix.elearning.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.mirotix.elearning.TestHost;
import com.mirotix.elearning.data.Session;
import com.mirotix.elearning.ui.AccountSwitchActivity;
import com.mirotix.elearning.ui.CoursesActivity;
import com.mirotix.elearning.ui.GradeCardActivity;
import com.mirotix.elearning.ui.LoginActivity;
import com.mirotix.elearning.ui.MaterialsActivity;
import com.mirotix.elearning.ui.NotificationsActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import edulink.stub.SchoolServer;

/** Job 18: push messages, played by the tests as the push host would hand them to PushService. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    /**
     * Keys in type:school:id form for the two students signed in by the first test.
     */
    private static final String OMAR = "student:1207:5001", HUDA = "student:1207:5005";
    private static SchoolServer server;
    private Application app;
    private NotificationManager nm;

    @BeforeClass public static void server() throws Exception { server = TestHost.server(); }

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        nm = app.getSystemService(NotificationManager.class);
        // Each test begins only once the app points at the test server, so the sign-ins below
        // reach it.
        TestHost.awaitServer();
    }

    @Test
    public void materialGradeNoteForceLogoutAndToken() throws Exception {
        TestHost.signIn("student", 1207, "20230001", "1234");
        TestHost.signIn("student", 1207, "20230005", "1111");
        PushService ps = Robolectric.buildService(PushService.class).create().get();
        ps.onNewToken("fcm-1");
        // Each of the two signed-in accounts gets a device record with the new token. Every record
        // lists both accounts in type:id form.
        TestHost.await(() -> server.devices().size() == 2);
        for (JsonObject d : server.devices()) {
            assertEquals("fcm-1", d.get("fcm_token").getAsString());
            assertEquals("[\"student:5001\",\"student:5005\"]", d.get("accounts").toString());
        }
        assertEquals(List.of(OMAR, HUDA), server.devices().stream().map(d -> d.get("user").getAsString()).sorted().toList());

        // The material id 110 is the notification id for the first account. The sub text names the
        // receiving user because two accounts are signed in; with one account the second test
        // finds none.
        ps.onMessageReceived(material("5001", "110"));
        Notification n = shadowOf(nm).getNotification(110);
        assertEquals("New material in Mathematics", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Mona Saleh posted \"Fractions worksheet\" for Grade 7 A",
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Omar Haddad", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        // Tapping makes the addressed account active and opens the course list with the materials
        // screen on top, carrying the message's course id and log id.
        List<Intent> opened = tap(n);
        assertEquals(OMAR, Session.get(app).activeKey());
        assertEquals(CoursesActivity.class.getName(), opened.get(0).getComponent().getClassName());
        assertEquals(MaterialsActivity.class.getName(), opened.get(1).getComponent().getClassName());
        assertEquals(11, opened.get(1).getIntExtra("course_id", 0));
        assertEquals(8110L, opened.get(1).getLongExtra("notification_log_id", 0));
        // The receipt is logged under the addressed account together with the material id.
        TestHost.await(() -> server.logs(OMAR).stream().anyMatch(e -> e.get("action").getAsString()
                .equals("notification_received") && e.get("material_id").getAsInt() == 110));

        ps.onMessageReceived(msg("type", "announcement", "recipient_type", "student", "recipient_id", "5001",
                "announcement_id", "304", "notification_log_id", "8004", "grade_term_id", "101",
                "title_en", "First term grades", "body_en", "Your first term grade card is ready."));
        // Announcement ids are negated to form the notification id, so announcement 304 uses -304
        // and does not share an id with material 304.
        n = shadowOf(nm).getNotification(-304);
        assertEquals("First term grades", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        opened = tap(n);
        // Because the message carries a grade_term_id, the student's tap opens the grade card for
        // that term.
        assertEquals(GradeCardActivity.class.getName(), opened.get(1).getComponent().getClassName());
        assertEquals(101, opened.get(1).getIntExtra("term_id", 0));

        // In the foreground, another account is signed out with a toast; the active one stays.
        ActivityController<CoursesActivity> home = Robolectric.buildActivity(CoursesActivity.class).setup();
        ps.onMessageReceived(msg("type", "force_logout", "user_type", "student", "school_id", "1207",
                "user_id", "5005", "reason", "disabled"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Huda Mansour was signed out\nThis account was disabled.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(OMAR), keys());

        // In the background, the last account's sign-out is a status-bar notice; the next Login tells why.
        home.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Cleared so the null check below shows that the background sign-out starts no screen.
        shadowOf(app).clearNextStartedActivities();
        ps.onMessageReceived(msg("type", "force_logout", "user_type", "student", "school_id", "1207",
                "user_id", "5001", "reason", "password_changed"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(keys().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
        // In the background the last sign-out posts a notice under id 333319 instead of opening
        // Login.
        n = shadowOf(nm).getNotification(333319);
        assertEquals("Signed out", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your password was changed. Please sign in again.",
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The next launch opens Login, which shows the stored reason in a dialog.
        Activity login = TestHost.launch();
        assertEquals(LoginActivity.class, login.getClass());
        assertEquals("Your password was changed. Please sign in again.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** Addressing to an account on the phone, and notification ids distinct per account and kind. */
    @Test
    public void addressingAndNotificationIds() throws Exception {
        TestHost.signIn("student", 1207, "20230001", "1234");
        PushService ps = Robolectric.buildService(PushService.class).create().get();
        // A message with no recipient fields goes to the active account. With one account there is
        // no sub text, and the tap opens MaterialsActivity directly rather than through
        // AccountSwitchActivity.
        ps.onMessageReceived(material(null, "7"));
        Notification n = shadowOf(nm).getNotification(7);
        assertNull(n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
        assertEquals(MaterialsActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // A material for 5002, not signed in yet, and a message of unknown type post nothing, so
        // only notification 7 exists.
        ps.onMessageReceived(material("5002", "8"));
        ps.onMessageReceived(msg("type", "other"));
        assertEquals(1, shadowOf(nm).size());

        TestHost.signIn("student", 1207, "20230002", "5678");
        // This message has no school_id, yet it reaches 5002.
        RemoteMessage anySchool = msg("type", "new_material", "recipient_type", "student", "recipient_id", "5002",
                "material_id", "7", "course_en", "Mathematics");
        ps.onMessageReceived(anySchool);
        ps.onMessageReceived(material("5001", "7"));
        ps.onMessageReceived(msg("type", "announcement", "recipient_type", "student", "recipient_id", "5002",
                "announcement_id", "7", "title_en", "Note"));
        // The 5002 account's ids are the plain id XORed with 16777619, while 5001's material 7
        // keeps id 7. So material 7 and announcement 7 for 5002 land at 7 ^ 16777619 and -7 ^
        // 16777619, making three notifications.
        int second = 7 ^ 16777619;
        assertNotNull(shadowOf(nm).getNotification(second));
        assertNotNull(shadowOf(nm).getNotification(-7 ^ 16777619));
        assertEquals(3, shadowOf(nm).size());

        TestHost.signIn("teacher", 1207, "3001", "4321");
        // For a teacher, an announcement with a grade term opens the notifications screen rather
        // than a grade card.
        ps.onMessageReceived(msg("type", "announcement", "announcement_id", "9", "grade_term_id", "101",
                "title_en", "Grades"));
        assertEquals(NotificationsActivity.class.getName(), shadowOf(shadowOf(nm).getNotification(-9).contentIntent)
                .getSavedIntent().getComponent().getClassName());
    }

    /**
     * Keys of the stored accounts, in the order Session lists them.
     */
    private List<String> keys() {
        List<String> k = new ArrayList<>();
        for (Session.Account a : Session.get(app).accounts()) k.add(a.key());
        return k;
    }

    /** Taps a notification: its intent starts, and the screens it starts are returned. */
    private List<Intent> tap(Notification n) {
        Intent i = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AccountSwitchActivity.class.getName(), i.getComponent().getClassName());
        shadowOf(app).clearNextStartedActivities();
        Activity bridge = Robolectric.buildActivity(AccountSwitchActivity.class, i).create().get();
        List<Intent> started = new ArrayList<>();
        // Each intent is added at the front, which reverses the order getNextStartedActivity hands
        // them out. The callers expect CoursesActivity first and the target screen second.
        for (Intent s; (s = shadowOf(bridge).getNextStartedActivity()) != null; ) started.add(0, s);
        return started;
    }

    /**
     * With to null the message has no recipient or school fields, so it goes to the active
     * account. Otherwise it is addressed to student to in school 1207.
     */
    private static RemoteMessage material(String to, String id) {
        return to == null ? msg("type", "new_material", "material_id", id, "class_id", "71", "course_id", "11",
                "course_en", "Mathematics", "class_en", "Grade 7 A", "teacher_en", "Mona Saleh",
                "title", "Fractions worksheet", "notification_log_id", "8110")
                : msg("type", "new_material", "recipient_type", "student", "recipient_id", to, "school_id", "1207",
                "material_id", id, "class_id", "71", "course_id", "11", "course_en", "Mathematics",
                "class_en", "Grade 7 A", "teacher_en", "Mona Saleh", "title", "Fractions worksheet",
                "notification_log_id", "8110");
    }

    /**
     * Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    private static RemoteMessage msg(String... kv) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("x");
        for (int i = 0; i < kv.length; i += 2) b.addData(kv[i], kv[i + 1]);
        return b.build();
    }
}
