package com.mirotix.elearning.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.mirotix.elearning.TestHost;
import com.mirotix.elearning.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private static User user(String type, int id) {
        User u = new User();
        u.type = type;
        u.schoolId = 1207;
        u.id = id;
        return u;
    }

    @Before @After public void fresh() throws Exception { TestHost.restart(); }

    @Test
    public void accountRules() {
        Session s = Session.get(ctx);
        s.save("t1", user("student", 1));
        s.save("t2", user("student", 2));
        s.save("t1b", user("student", 1));
        assertEquals(2, s.accountCount());
        assertEquals("student:1207:1", s.activeKey());
        assertEquals("t1b", s.tokenFor("student:1207:1"));
        for (int i = 3; i <= 9; i++) s.save("t" + i, user("student", i));
        assertEquals(Session.MAX_ACCOUNTS, s.accountCount());
        assertNull(s.find("student:1207:2"));
        assertFalse(s.canAddAccount());

        s.remove("student:1207:5");
        assertEquals("student:1207:9", s.activeKey());
        s.remove("student:1207:9");
        assertSame(s.accounts().get(0), s.find(s.activeKey()));
        assertEquals("student:1207:1", s.activeKey());

        s.save("tt", user("teacher", 7));
        assertEquals(1, s.accountCount());
        assertSame(s.find("teacher:1207:7"), s.find("teacher", "1207", "7"));
        assertSame(s.find("teacher:1207:7"), s.find("teacher", null, "7"));
        assertNull(s.find("teacher", "1208", "7"));
        assertNull(s.find("student", "1207", "7"));
        assertSame(s.find("teacher:1207:7"), s.findByToken("tt"));
        assertNull(s.findByToken("t1b"));
        s.save("t3", user("student", 3));
        assertEquals(1, s.accountCount());
    }

    @Test
    public void accountsSurviveRestartEncrypted() throws Exception {
        Session.get(ctx).save("secret-token-1", user("student", 1));
        Session.get(ctx).save("secret-token-2", user("student", 2));
        Session.get(ctx).switchTo("student:1207:1");
        TestHost.restart();
        Session s = Session.get(ctx);
        assertEquals(2, s.accountCount());
        assertEquals("secret-token-1", s.token());
        for (Object v : ctx.getSharedPreferences("secure_session", 0).getAll().values())
            assertFalse(String.valueOf(v).contains("secret-token"));
        s.clear();
        s.clear();
        TestHost.restart();
        assertFalse(Session.get(ctx).isLoggedIn());
    }
}
