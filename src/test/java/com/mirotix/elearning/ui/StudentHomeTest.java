/*
 * Checks the student home. The course list fills from the server to four rows. The first row shows
 * its title and a materials count built from the plurals resource. The header shows the school
 * name, ID and a logo. The test then restarts the app and expects the logo to be a bitmap straight
 * away on the new launch, with no wait.
 */
package com.mirotix.elearning.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mirotix.elearning.R;
import com.mirotix.elearning.TestHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StudentHomeTest {
    @BeforeClass public static void server() throws Exception { TestHost.server(); }

    @Test
    public void studentHomeListsOwnCoursesAndSchoolHeader() throws Exception {
        Learn.signIn("student", "20230001", "1234");
        Activity a = TestHost.launch();
        RecyclerView list = a.findViewById(R.id.list);
        // Courses arrive asynchronously, so the adapter count is polled until all four rows are
        // there.
        TestHost.await(() -> list.getAdapter().getItemCount() == 4);
        View first = Learn.row(list, 0);
        assertEquals("Mathematics", ((TextView) first.findViewById(R.id.title)).getText().toString());
        // The expected prefix uses the same plurals resource and count the screen would use, so
        // the check holds in any locale; the subtitle continues after " · ".
        String count = a.getResources().getQuantityString(R.plurals.materials_count, Learn.count(), Learn.count());
        assertTrue(((TextView) first.findViewById(R.id.subtitle)).getText().toString().startsWith(count + " · "));

        assertEquals("Al Noor Model School", ((TextView) a.findViewById(R.id.school_name)).getText().toString());
        assertEquals("School ID 1207", ((TextView) a.findViewById(R.id.school_id)).getText().toString());
        ImageView logo = a.findViewById(R.id.school_logo);
        // The logo loads asynchronously, so the test waits until the drawable becomes a bitmap.
        TestHost.await(() -> logo.getDrawable() instanceof BitmapDrawable);

        TestHost.restart();
        ImageView again = TestHost.launch().findViewById(R.id.school_logo);
        // No await here: after the restart the logo must already be a bitmap when the screen first
        // opens.
        assertTrue(again.getDrawable() instanceof BitmapDrawable);
    }
}
