package com.mirotix.elearning.ui;

import static com.mirotix.elearning.ui.AuthUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mirotix.elearning.R;
import com.mirotix.elearning.TestHost;
import com.mirotix.elearning.data.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {
    @BeforeClass public static void server() throws Exception { TestHost.server(); }

    @Before @After public void fresh() throws Exception { TestHost.restart(); }

    @Test
    public void voluntaryAndFirstLoginChanges() throws Exception {
        TestHost.awaitServer();
        TestHost.signIn("student", 1207, "20230006", "2222");
        Activity home = TestHost.launch();
        menu(home, R.id.action_change_password);
        Activity pw = next(home, ChangePasswordActivity.class);
        assertEquals(View.GONE, pw.findViewById(R.id.not_now).getVisibility());
        fill(pw, "", "123", "124");
        assertEquals(pw.getString(R.string.err_required), error(pw, R.id.til_current));
        assertEquals(pw.getString(R.string.err_invalid_password), error(pw, R.id.til_new));
        assertEquals(pw.getString(R.string.pw_mismatch), error(pw, R.id.til_confirm));
        fill(pw, "2222", "2222", "2222");
        assertEquals(pw.getString(R.string.err_same_password), error(pw, R.id.til_new));
        fill(pw, "9999", "4444", "4444");
        TestHost.await(() -> error(pw, R.id.til_current) != null);
        assertEquals(pw.getString(R.string.err_wrong_password), error(pw, R.id.til_current));
        fill(pw, "2222", "4444", "4444");
        TestHost.await(pw::isFinishing);
        assertEquals(pw.getString(R.string.pw_changed), ShadowToast.getTextOfLatestToast());
        assertEquals("4444", user(5006).get("password").getAsString());
        assertTrue(Session.get(pw).isLoggedIn());

        Session.get(pw).clear();
        Activity login = TestHost.launch();
        submit(login, "20230003", "2468");
        Activity first = next(login, ChangePasswordActivity.class);
        assertEquals(View.VISIBLE, first.findViewById(R.id.welcome_card).getVisibility());
        fill(first, "2468", "8642", "8642");
        next(first, CoursesActivity.class);
        assertFalse(user(5003).get("password_prompt").getAsBoolean());
    }

    @After public void reseed() throws Exception {
        user(5006).addProperty("password", "2222");
        user(5003).addProperty("password", "2468");
        user(5003).addProperty("password_prompt", true);
    }

    private static void fill(Activity pw, String current, String pass, String confirm) {
        type(pw, R.id.current, current);
        type(pw, R.id.new_password, pass);
        type(pw, R.id.confirm, confirm);
        pw.findViewById(R.id.save).performClick();
    }

    private static JsonObject user(int id) throws Exception {
        for (JsonElement e : TestHost.server().data.getAsJsonArray("users"))
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }
}
