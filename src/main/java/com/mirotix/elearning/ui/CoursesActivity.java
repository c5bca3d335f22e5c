/*
 * Lists the courses of one class and opens MaterialsActivity for the tapped course. onCreate first
 * picks the class: a student's own class from the session, or the id and name a teacher's intent
 * carries. A classId of 0 means no class, and shows the empty state without any request. The
 * studentHome flag also sets the toolbar text, school header, account switching, push registration
 * and main menu. Teachers with a class get an action button that opens AttendanceActivity for the
 * whole class. load fetches classes/{id}/courses and is reused for retry and on onRestart.
 */
package com.mirotix.elearning.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.gson.reflect.TypeToken;
import com.mirotix.elearning.R;
import com.mirotix.elearning.data.Session;
import com.mirotix.elearning.databinding.ActivityListBinding;
import com.mirotix.elearning.model.Course;
import com.mirotix.elearning.model.User;
import com.mirotix.elearning.net.ApiClient;
import com.mirotix.elearning.net.ApiError;
import com.mirotix.elearning.push.PushRegistrar;
import com.mirotix.elearning.ui.adapter.CourseAdapter;
import com.mirotix.elearning.util.ErrorText;
import com.mirotix.elearning.util.Lang;

import java.util.List;

/**
 * A class's courses. For a student this is the home screen, showing their own class;
 * a teacher arrives here with the class passed in the intent.
 */
public class CoursesActivity extends BaseActivity {

    public static final String EXTRA_CLASS_ID = "class_id";
    public static final String EXTRA_CLASS_NAME = "class_name";

    private ActivityListBinding b;
    private CourseAdapter adapter;
    private ListScreen screen;
    private boolean studentHome;
    private int classId;
    private String className;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ensureLoggedIn()) return;
        Session s = Session.get(this);
        // Most later branches read this flag; the attendance button checks isTeacher separately.
        studentHome = s.isStudent();

        User u = s.user();
        if (studentHome) {
            // A student's class comes from the session rather than the intent.
            classId = u.studentClass != null ? u.studentClass.id : 0;
            className = Lang.className(u.studentClass);
        } else {
            // A missing extra also gives 0 and is handled the same way.
            classId = getIntent().getIntExtra(EXTRA_CLASS_ID, 0);
            className = getIntent().getStringExtra(EXTRA_CLASS_NAME);
        }

        b = ActivityListBinding.inflate(getLayoutInflater());
        setContentView(b.getRoot());
        applyInsets(b.getRoot(), b.appBar);
        // A student sees the courses title with "name · class" below it; a teacher sees the class
        // name as title with the in-class subtitle.
        setupToolbar(b.toolbar,
                studentHome ? getString(R.string.my_courses) : className,
                studentHome ? Lang.userName(u) + " · " + className
                        : getString(R.string.my_courses_in_class),
                !studentHome); // students see their courses first; there is nowhere "up" to go
        if (studentHome) SchoolHeader.bind(this, b.schoolHeader);

        // A student with more than one account can switch accounts by tapping the toolbar.
        if (studentHome && Session.get(this).accountCount() > 1) {
            b.toolbar.setOnClickListener(v -> showAccountSwitcher());
            // Tooltip telling what tapping the toolbar does.
            ViewCompat.setTooltipText(b.toolbar, getString(R.string.tap_to_switch));
        }

        // Course taps go to openCourse, which forwards the class along with the course.
        adapter = new CourseAdapter(this::openCourse);
        b.list.setLayoutManager(new LinearLayoutManager(this));
        b.list.setAdapter(adapter);
        b.fab.setVisibility(View.GONE);

        // A teacher takes attendance class-wide, not per course, so it is offered here
        // rather than on each subject.
        if (s.isTeacher() && classId != 0) {
            b.fab.setText(R.string.att_take);
            b.fab.setIconResource(R.drawable.ic_attendance);
            b.fab.setVisibility(View.VISIBLE);
            b.fab.setOnClickListener(v -> startActivity(new Intent(this, AttendanceActivity.class)
                    .putExtra(AttendanceActivity.EXTRA_CLASS_ID, classId)
                    .putExtra(AttendanceActivity.EXTRA_CLASS_NAME, className)));
        }

        screen = new ListScreen(b, this::load);

        // Only the student home registers here; teachers register on the class list.
        if (studentHome) {
            PushRegistrar.register(this);
            requestNotificationPermissionIfNeeded();
        }

        // With no class, no request is made and the empty state is set directly.
        if (classId == 0) {
            screen.done(true, R.drawable.ic_school, R.string.empty_no_class);
        } else {
            load();
        }
    }

    @Override protected void onRestart() {
        super.onRestart();
        // Refresh the list when returning to this screen.
        if (classId != 0) load();
    }

    /**
     * The teacher's main menu belongs to ClassesActivity, so here it shows only on the student
     * home.
     */
    @Override protected boolean showMainMenu() { return studentHome; }

    /**
     * Sends both the English and Arabic course names along with the class id and name.
     */
    private void openCourse(Course c) {
        startActivity(new Intent(this, MaterialsActivity.class)
                .putExtra(MaterialsActivity.EXTRA_CLASS_ID, classId)
                .putExtra(MaterialsActivity.EXTRA_COURSE_ID, c.id)
                .putExtra(MaterialsActivity.EXTRA_COURSE_EN, c.nameEn)
                .putExtra(MaterialsActivity.EXTRA_COURSE_AR, c.nameAr)
                .putExtra(MaterialsActivity.EXTRA_CLASS_NAME, className));
    }

    private void load() {
        // The loading flag is true only while the list is empty, so a reload over shown courses
        // passes false.
        screen.loading(adapter.getItemCount() == 0);
        // For example, classId 7 requests classes/7/courses.
        ApiClient.get(this).get("classes/" + classId + "/courses", new TypeToken<List<Course>>() {}.getType(),
                new ApiClient.Callback<List<Course>>() {
            @Override public void onSuccess(List<Course> data) {
                adapter.setItems(data);
                screen.done(data == null || data.isEmpty(), R.drawable.ic_book, R.string.empty_courses);
            }
            @Override public void onError(ApiError error) {
                // Courses already shown stay on failure; the flag tells ListScreen whether the
                // list is empty.
                screen.error(ErrorText.of(CoursesActivity.this, error), adapter.getItemCount() == 0);
            }
        });
    }
}
