/*
 * Checks launch routing. With no session, the launcher shows the login form with its school,
 * username, password and user-type inputs. After a sign-in it opens the home screen of that role.
 * The server is started once for the class, and only the routing test waits for it before signing
 * in.
 */
package com.mirotix.elearning.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.mirotix.elearning.R;
import com.mirotix.elearning.TestHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the launcher opens Login when signed out, else the role's home. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        TestHost.server();
    }

    @Test
    public void signedOutLaunchOpensLogin() {
        Activity a = TestHost.launch();
        assertEquals(LoginActivity.class, a.getClass());
        assertNotNull(a.findViewById(R.id.school_id));
        assertNotNull(a.findViewById(R.id.username));
        assertNotNull(a.findViewById(R.id.password));
        assertNotNull(a.findViewById(R.id.user_type_group));
    }

    @Test
    public void eachRoleOpensItsHome() throws Exception {
        TestHost.awaitServer();
        // Each launch follows the most recent sign-in, so the three roles are checked in turn
        // without signing out between them.
        TestHost.signIn("student", 1207, "20230001", "1234");
        assertEquals(CoursesActivity.class, TestHost.launch().getClass());
        TestHost.signIn("teacher", 1207, "3001", "4321");
        assertEquals(ClassesActivity.class, TestHost.launch().getClass());
        TestHost.signIn("staff", 1207, "admin.office", "Office#2024");
        assertEquals(AttendanceClassesActivity.class, TestHost.launch().getClass());
    }
}
