package com.mirotix.elearning.ui;

import static com.mirotix.elearning.ui.AuthUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.mirotix.elearning.R;
import com.mirotix.elearning.TestHost;
import com.mirotix.elearning.data.Session;
import com.mirotix.elearning.net.ApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

@RunWith(RobolectricTestRunner.class)
public class SessionExpiryTest {
    @BeforeClass public static void server() throws Exception { TestHost.server(); }

    @Before @After public void fresh() throws Exception { TestHost.restart(); }

    @Test
    public void rejectedTokenDropsOnlyItsAccount() throws Exception {
        TestHost.awaitServer();
        Session s = Session.get(RuntimeEnvironment.getApplication());
        TestHost.signIn("student", 1207, "20230005", "1111");
        TestHost.signIn("student", 1207, "20230006", "2222");
        Activity home = TestHost.launch();

        endAtServer(s.token());
        home = changePassword(home, CoursesActivity.class);
        assertEquals(1, s.accountCount());
        assertEquals("student:1207:5005", s.activeKey());

        endAtServer(s.token());
        Activity login = changePassword(home, LoginActivity.class);
        assertFalse(s.isLoggedIn());
        TestHost.await(() -> shows(login, R.string.err_session_expired));
    }

    /** A request from the screens (a password change) made with the active account's token. */
    private static Activity changePassword(Activity home, Class<? extends Activity> lands) {
        menu(home, R.id.action_change_password);
        Activity pw = next(home, ChangePasswordActivity.class);
        type(pw, R.id.current, "1111");
        type(pw, R.id.new_password, "9876");
        type(pw, R.id.confirm, "9876");
        pw.findViewById(R.id.save).performClick();
        return next(pw, lands);
    }

    /** The server ends a token (as a sign-out elsewhere does). */
    private static void endAtServer(String token) throws Exception {
        Request r = new Request.Builder().url(ApiClient.url("auth/logout")).header("Authorization", "Bearer " + token)
                .post(RequestBody.create("{}", MediaType.get("application/json"))).build();
        ApiClient.get(RuntimeEnvironment.getApplication()).http().newCall(r).execute().close();
        assertEquals(401, status(token));
    }
}
