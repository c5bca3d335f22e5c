/*
 * Shows a teacher their classes from the classes endpoint and opens CoursesActivity for the one
 * tapped, passing its id and display name. onCreate sends anyone who is not a teacher to
 * Router.home before any layout is set. It then builds the list, hands ListScreen load as its
 * retry action, loads once, registers for push and asks for the notification permission. load
 * serves both the first fetch and retries.
 */
package com.mirotix.elearning.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.gson.reflect.TypeToken;
import com.mirotix.elearning.R;
import com.mirotix.elearning.data.Session;
import com.mirotix.elearning.databinding.ActivityListBinding;
import com.mirotix.elearning.model.ClassItem;
import com.mirotix.elearning.net.ApiClient;
import com.mirotix.elearning.net.ApiError;
import com.mirotix.elearning.push.PushRegistrar;
import com.mirotix.elearning.ui.adapter.ClassAdapter;
import com.mirotix.elearning.util.ErrorText;
import com.mirotix.elearning.util.Lang;

import java.util.List;

/**
 * Teacher home: the list of classes. Tapping one opens that class's courses, from
 * where attendance is taken class-wide.
 */
public class ClassesActivity extends BaseActivity {

    private ActivityListBinding b;
    private ClassAdapter adapter;
    private ListScreen screen;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ensureLoggedIn()) return;
        if (!Session.get(this).isTeacher()) { // non-teachers are sent to their own home
            startActivity(Router.home(this));
            finish();
            // Returning here keeps the list setup and push registration from running for
            // non-teachers.
            return;
        }

        b = ActivityListBinding.inflate(getLayoutInflater());
        setContentView(b.getRoot());
        applyInsets(b.getRoot(), b.appBar);
        setupToolbar(b.toolbar, getString(R.string.my_classes), Lang.userName(Session.get(this).user()), false);
        SchoolHeader.bind(this, b.schoolHeader);

        adapter = new ClassAdapter(c -> startActivity(new Intent(this, CoursesActivity.class)
                .putExtra(CoursesActivity.EXTRA_CLASS_ID, c.id)
                .putExtra(CoursesActivity.EXTRA_CLASS_NAME, Lang.className(c))));
        b.list.setLayoutManager(new LinearLayoutManager(this));
        b.list.setAdapter(adapter);
        // The shared list layout has an action button this screen does not use.
        b.fab.setVisibility(View.GONE);

        screen = new ListScreen(b, this::load);
        load();
        PushRegistrar.register(this);
        requestNotificationPermissionIfNeeded();
    }

    @Override protected boolean showMainMenu() { return true; }

    private void load() {
        // Passes true only while the list is still empty, so a retry over existing items passes
        // false.
        screen.loading(adapter.getItemCount() == 0);
        ApiClient.get(this).get("classes", new TypeToken<List<ClassItem>>() {}.getType(),
                new ApiClient.Callback<List<ClassItem>>() {
            @Override public void onSuccess(List<ClassItem> data) {
                adapter.setItems(data);
                // A null or empty response shows the empty state with the school icon and the
                // no-classes text.
                screen.done(data == null || data.isEmpty(), R.drawable.ic_school, R.string.empty_classes);
            }
            @Override public void onError(ApiError error) {
                // Items already shown are kept on failure; the flag tells ListScreen whether the
                // list is empty.
                screen.error(ErrorText.of(ClassesActivity.this, error), adapter.getItemCount() == 0);
            }
        });
    }
}
