/*
 * Static helpers that the account tests import to act on screens as a user would: type into
 * fields, read field errors, submit the login form, tap toolbar items, read the latest dialog,
 * pick from it, and search a window for a text. next() reads the activity starts that Robolectric
 * records on an activity and builds the wanted one. The test can then carry on with the new
 * screen, because nothing launches it otherwise. status() asks the server directly whether a token
 * is still accepted. dialog() and pick() work on the dialog shown most recently, so they must run
 * right after the action that opened it.
 */
package com.mirotix.elearning.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputLayout;
import com.mirotix.elearning.R;
import com.mirotix.elearning.TestHost;
import com.mirotix.elearning.net.ApiClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.Request;
import okhttp3.Response;

/** Drives the account screens as a user does. */
final class AuthUi {
    private AuthUi() {}

    /**
     * Throws ClassCastException if the id is not an EditText, or NullPointerException if the
     * activity has no view with that id.
     */
    static void type(Activity a, int id, String s) { ((EditText) a.findViewById(id)).setText(s); }

    /**
     * til is the TextInputLayout's id, not the id of its EditText. The result is null while no
     * error is shown, and ChangePasswordTest waits on that.
     */
    static CharSequence error(Activity a, int til) { return ((TextInputLayout) a.findViewById(til)).getError(); }

    /**
     * The school id is always 1207; only the username and password change.
     */
    static void submit(Activity login, String user, String pass) {
        type(login, R.id.school_id, "1207");
        type(login, R.id.username, user);
        type(login, R.id.password, pass);
        login.findViewById(R.id.login_button).performClick();
    }

    /** Waits for the app to start an activity of class c (the newest such start), then starts it. */
    static <T extends Activity> T next(Activity from, Class<T> c) {
        // A one-element array, so the lambda can store the intent it finds; locals captured by a
        // lambda must be effectively final.
        Intent[] hit = new Intent[1];
        TestHost.await(() -> {
            // Each getNextStartedActivity call removes one recorded start. Starts with no
            // component or another class are dropped, and the loop stops once a match is found.
            for (Intent i; hit[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && c.getName().equals(i.getComponent().getClassName())) hit[0] = i;
            return hit[0] != null;
        });
        // Clears what is left, so a later next() on the same activity cannot match an old start.
        shadowOf(from).clearNextStartedActivities();
        // setup() runs create, start and resume with the captured intent, so the new screen gets
        // the extras the app sent.
        return Robolectric.buildActivity(c, hit[0]).setup().get();
    }

    /** Taps a visible item of the toolbar's menu. */
    static void menu(Activity a, int id) {
        MaterialToolbar t = a.findViewById(R.id.toolbar);
        // Fails if the item is hidden, since a user can only tap items that are shown.
        assertTrue(t.getMenu().findItem(id).isVisible());
        t.getMenu().performIdentifierAction(id, 0);
    }

    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    static void pick(int i) {
        ListView lv = dialog().getListView();
        // The item's view comes from the adapter, and i is passed as both the position and the id.
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
    }

    /** True when a view of the window shows text (e.g. a snackbar). */
    static boolean shows(View v, String text) {
        // Depth-first search that is true on the first view whose whole text equals text.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    static boolean shows(Activity a, int res) { return shows(a.getWindow().getDecorView(), a.getString(res)); }

    /** The HTTP status the server gives this token for GET school. */
    static int status(String token) throws Exception {
        // Uses the app's own URL for "school" and its own OkHttp client, with the token as a
        // Bearer header. The status is therefore what the app itself would get.
        Request r = new Request.Builder().url(ApiClient.url("school")).header("Authorization", "Bearer " + token).build();
        // try-with-resources closes the Response after its code is read, which releases the
        // connection.
        try (Response res = ApiClient.get(RuntimeEnvironment.getApplication()).http().newCall(r).execute()) {
            return res.code();
        }
    }
}
