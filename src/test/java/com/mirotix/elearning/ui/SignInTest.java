package com.mirotix.elearning.ui;

import static com.mirotix.elearning.ui.AuthUi.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.InputType;
import android.widget.EditText;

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

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @BeforeClass public static void server() throws Exception { TestHost.server(); }

    @Before @After public void fresh() throws Exception { TestHost.restart(); }

    @Test
    public void signInEachTypeWithItsRulesAndErrors() throws Exception {
        TestHost.awaitServer();
        Session s = Session.get(RuntimeEnvironment.getApplication());
        Activity a = TestHost.launch();
        EditText user = a.findViewById(R.id.username);
        assertEquals(InputType.TYPE_CLASS_NUMBER, user.getInputType());
        type(a, R.id.school_id, "12a");
        a.findViewById(R.id.login_button).performClick();
        assertEquals(a.getString(R.string.err_school_id), error(a, R.id.til_school));
        assertEquals(a.getString(R.string.err_required), error(a, R.id.til_username));
        assertEquals(a.getString(R.string.err_required), error(a, R.id.til_password));
        assertTrue(a.findViewById(R.id.login_button).isEnabled()); // no request went out

        submit(a, "20230004", "1357");
        TestHost.await(() -> shows(a, R.string.err_account_disabled));
        assertNull(error(a, R.id.til_school));

        a.findViewById(R.id.btn_staff).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT, user.getInputType() & InputType.TYPE_MASK_CLASS);
        submit(a, "Admin.Office", "Office#2024");
        next(a, AttendanceClassesActivity.class);
        assertTrue(s.isStaff());

        s.clear();
        Activity b = TestHost.launch();
        assertEquals("admin.office", user(b));
        b.findViewById(R.id.btn_teacher).performClick();
        submit(b, "3001", "4321");
        next(b, ClassesActivity.class);
        assertTrue(s.isTeacher());

        s.clear();
        Activity c = TestHost.launch();
        c.findViewById(R.id.btn_student).performClick();
        submit(c, "20230003", "2468");
        Activity pw = next(c, ChangePasswordActivity.class);
        assertTrue(pw.getIntent().getBooleanExtra(ChangePasswordActivity.EXTRA_FIRST_LOGIN, false));
        assertEquals("student:1207:5003", s.activeKey());
    }

    private static String user(Activity a) { return ((EditText) a.findViewById(R.id.username)).getText().toString(); }
}
