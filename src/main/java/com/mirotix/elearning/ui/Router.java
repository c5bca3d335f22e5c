package com.mirotix.elearning.ui;

import android.content.Context;
import android.content.Intent;

import com.mirotix.elearning.data.Session;

/** Resolves the right home screen for the logged-in role (student/teacher/staff). */
public final class Router {

    private Router() {}

    /** Home screen for the current role; falls back to Login when signed out. */
    public static Intent home(Context ctx) {
        Session s = Session.get(ctx);
        if (!s.isLoggedIn()) return new Intent(ctx, LoginActivity.class);
        // Staff is checked before teacher; anyone neither staff nor teacher gets the courses
        // screen.
        if (s.isStaff()) return new Intent(ctx, AttendanceClassesActivity.class);
        if (s.isTeacher()) return new Intent(ctx, ClassesActivity.class);
        return new Intent(ctx, CoursesActivity.class);
    }
}
