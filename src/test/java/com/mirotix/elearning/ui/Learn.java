package com.mirotix.elearning.ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mirotix.elearning.R;
import com.mirotix.elearning.TestHost;
import com.mirotix.elearning.ui.adapter.MaterialAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import edulink.stub.SchoolServer;

/** Helpers for the learning screens' tests: a fresh process signed in, and the list's rows. */
final class Learn {
    static SchoolServer server;

    private Learn() {}

    /** A new process, signed in as this user who allowed notifications. */
    static void signIn(String type, String user, String pw) throws Exception {
        server = TestHost.server();
        TestHost.awaitServer();
        TestHost.restart();
        TestHost.signIn(type, 1207, user, pw);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Mathematics as the app opens it: a student's from home, a teacher's from the class's courses. */
    static MaterialsActivity maths(int classId) {
        Activity home = TestHost.launch();
        if (!(home instanceof CoursesActivity)) home = Robolectric.buildActivity(CoursesActivity.class,
                new Intent().putExtra("class_id", classId).putExtra("class_name", "Grade")).setup().get();
        RecyclerView list = home.findViewById(R.id.list);
        TestHost.await(() -> list.getAdapter().getItemCount() > 0);
        row(list, 0).performClick();
        MaterialsActivity a = (MaterialsActivity) TestHost.follow(home);
        settle(a);
        return a;
    }

    /** Waits for the list's load to end, then lays it out. */
    static void settle(Activity a) {
        TestHost.await(() -> a.findViewById(R.id.progress).getVisibility() == View.GONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static View row(RecyclerView list, int pos) {
        list.scrollToPosition(pos);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** The row of the material with this title. */
    static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            if (((TextView) row(list, i).findViewById(R.id.title)).getText().toString().equals(title)) return row(list, i);
        throw new AssertionError(title);
    }

    /** Taps the chip and waits until the list shows just these types' materials. */
    static void chip(Activity a, int chip, String... types) {
        a.findViewById(chip).performClick();
        RecyclerView list = a.findViewById(R.id.list);
        List<String> labels = new ArrayList<>();
        for (String t : types) labels.add(a.getString(MaterialAdapter.labelFor(t)));
        TestHost.await(() -> {
            if (list.getAdapter().getItemCount() != count(types)) return false;
            for (int i = 0; i < count(types); i++)
                if (!labels.contains(((TextView) row(list, i).findViewById(R.id.meta)).getText().toString().split(" · ")[0])) return false;
            return true;
        });
    }

    /** Opens the row's menu (its more button) and returns the entries' titles. */
    static List<String> menu(RecyclerView list, String title) {
        row(list, title).findViewById(R.id.more).performClick();
        ListView lv = listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) out.add(((MenuItem) lv.getAdapter().getItem(i)).getTitle().toString());
        return out;
    }

    /** Taps the open menu's entry with this title. */
    static void pick(String title) {
        ListView lv = listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((MenuItem) lv.getAdapter().getItem(i)).getTitle().toString().equals(title))
                lv.performItemClick(null, i, lv.getAdapter().getItemId(i));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView listIn(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = listIn(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    /** How many materials of class 71 Mathematics the server holds (of these types, or all). */
    static int count(String... types) {
        int n = 0;
        for (JsonElement e : server.data.getAsJsonArray("materials")) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("class_id").getAsInt() == 71 && m.get("course_id").getAsInt() == 11
                    && (types.length == 0 || Arrays.asList(types).contains(m.get("type").getAsString()))) n++;
        }
        return n;
    }
}
