package com.mirotix.elearning.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.mirotix.elearning.TestHost;
import com.mirotix.elearning.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 4's storage: accounts kept encrypted across a restart; a changed value reads as absent. */
@RunWith(RobolectricTestRunner.class)
public class SessionStorageTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void accountsSurviveARestartEncrypted() throws Exception {
        User u = new User();
        u.id = 5001;
        u.type = "student";
        u.schoolId = 1207;
        Session.get(app).save("secret-token", u);

        SharedPreferences stored = app.getSharedPreferences("secure_session", Context.MODE_PRIVATE);
        String accounts = stored.getString("accounts", "");
        assertFalse(accounts.contains("secret-token"));

        TestHost.restart();
        assertEquals("secret-token", Session.get(app).token());
        assertEquals("student:1207:5001", Session.get(app).activeKey());

        String[] parts = accounts.split(":", 2);
        char c = parts[1].charAt(4);
        stored.edit().putString("accounts", parts[0] + ":" + parts[1].substring(0, 4)
                + (c == 'A' ? 'B' : 'A') + parts[1].substring(5)).commit();
        assertNotEquals(accounts, stored.getString("accounts", ""));
        TestHost.restart();
        assertFalse(Session.get(app).isLoggedIn());
        assertTrue(Session.get(app).accounts().isEmpty());
    }
}
