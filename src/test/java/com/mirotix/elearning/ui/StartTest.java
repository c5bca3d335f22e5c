package com.mirotix.elearning.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.mirotix.elearning.R;
import com.mirotix.elearning.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void signedOutLaunchOpensLogin() {
        Activity a = TestHost.launch();
        assertEquals(LoginActivity.class, a.getClass());
        assertNotNull(a.findViewById(R.id.school_id));
        assertNotNull(a.findViewById(R.id.username));
        assertNotNull(a.findViewById(R.id.password));
        assertNotNull(a.findViewById(R.id.user_type_group));
    }
}
