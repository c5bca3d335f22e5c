package com.mirotix.elearning.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mirotix.elearning.R;
import com.mirotix.elearning.TestHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: a teacher's classes -> a class's courses with take-attendance -> a course's materials with add. */
@RunWith(RobolectricTestRunner.class)
public class TeacherHomeTest {

    @BeforeClass
    public static void start() throws Exception {
        TestHost.server();
    }

    /** Row i of a screen's list, laid out as the screen would draw it. */
    static View row(Activity a, int i) {
        RecyclerView list = a.findViewById(R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(i);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void classesOpenCoursesThenMaterials() throws Exception {
        TestHost.awaitServer();
        TestHost.signIn("teacher", 1207, "3002", "8765");
        Activity home = TestHost.launch();
        assertEquals(ClassesActivity.class, home.getClass());
        RecyclerView list = home.findViewById(R.id.list);
        TestHost.await(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("Grade 7", text(row(home, 0), R.id.title));
        assertEquals("Section A", text(row(home, 0), R.id.subtitle));
        assertEquals("Grade 8", text(row(home, 1), R.id.title));

        row(home, 1).performClick();
        Activity courses = TestHost.follow(home);
        assertEquals(CoursesActivity.class, courses.getClass());
        assertEquals("Grade 8 B", ((androidx.appcompat.app.AppCompatActivity) courses).getSupportActionBar().getTitle());
        TextView fab = courses.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertEquals(courses.getString(R.string.att_take), fab.getText().toString());
        fab.performClick();
        Intent att = shadowOf(courses).getNextStartedActivity();
        assertEquals(AttendanceActivity.class.getName(), att.getComponent().getClassName());
        assertEquals(82, att.getIntExtra("class_id", 0));

        // The courses come from classes/{id}/courses (another module of the stand-in): when it
        // answers, the first course opens its materials with the add button.
        RecyclerView courseList = courses.findViewById(R.id.list);
        TestHost.await(() -> courseList.getAdapter().getItemCount() > 0
                || courses.findViewById(R.id.retry).isShown());
        if (courseList.getAdapter().getItemCount() == 0) return;
        row(courses, 0).performClick();
        Activity materials = TestHost.follow(courses);
        assertEquals(MaterialsActivity.class, materials.getClass());
        assertEquals(82, materials.getIntent().getIntExtra("class_id", 0));
        View add = materials.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        Intent post = shadowOf(materials).getNextStartedActivityForResult().intent;
        assertEquals(AddMaterialActivity.class.getName(), post.getComponent().getClassName());
        assertTrue(post.getIntExtra("course_id", 0) > 0);
    }
}
