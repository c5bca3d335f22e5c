package com.mirotix.elearning.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.badge.BadgeUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.mirotix.elearning.BuildConfig;
import com.mirotix.elearning.R;
import com.mirotix.elearning.data.Session;
import com.mirotix.elearning.log.EventLogger;
import com.mirotix.elearning.model.NotificationPage;
import com.mirotix.elearning.model.User;
import com.mirotix.elearning.net.ApiClient;
import com.mirotix.elearning.net.ApiError;
import com.mirotix.elearning.push.PushRegistrar;
import com.mirotix.elearning.util.FileActions;
import com.mirotix.elearning.util.Lang;

/**
 * App-wide base: enables edge-to-edge, keeps the content clear of the system bars / display cutout, and
 * provides one toolbar menu (messages + account) shared by every signed-in screen.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private ActivityResultLauncher<String> notifPermission;
    private MaterialToolbar toolbar;
    private BadgeDrawable unreadBadge;
    /** One worker for every sign-out, so each logout does not leave a thread behind. */
    private static final java.util.concurrent.ExecutorService IO =
            java.util.concurrent.Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before any subclass sets its content. The dark style
        // keeps the system-bar icons light over transparent bars.
        EdgeToEdge.enable(this, SystemBarStyle.dark(Color.TRANSPARENT));
        super.onCreate(savedInstanceState);
        // Registered here for every subclass; used for the Android 13+ notification prompt.
        notifPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), g -> { });
    }

    /**
     * Sends a signed-out user to Login and finishes, returning false so the caller can bail out.
     */
    protected boolean ensureLoggedIn() {
        // Callers must return right away on false, because the activity is already finishing.
        if (Session.get(this).isLoggedIn()) return true;
        startActivity(new Intent(this, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
        return false;
    }

    protected void setupToolbar(MaterialToolbar toolbar, CharSequence title, CharSequence subtitle,
                                boolean showUp) {
        // Kept so the unread badge can be attached to it. Until this runs, badge updates are
        // skipped.
        this.toolbar = toolbar;
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setSubtitle(subtitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(showUp);
        }
    }

    protected void applyInsets(View root, @Nullable View appBar) {
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            // One call covers status bar + gesture bar + display cutout, so the toolbar and content
            // sit clear of them edge-to-edge.
            Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // The keyboard (IME) isn't a system bar: use its bottom inset as a floor so bottom content
            // stays above the keyboard.
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            // With an app bar, the app bar takes the top inset; without one, the root pads the top.
            v.setPadding(bars.left, appBar == null ? bars.top : 0, bars.right,
                    Math.max(bars.bottom, ime.bottom));
            if (appBar != null) appBar.setPadding(0, bars.top, 0, 0);
            // Consuming the insets stops child views from padding for the same bars again.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    /** Logs a screen-view event for every signed-in screen and refreshes the unread badge. */
    @Override
    protected void onResume() {
        super.onResume();
        // Signed-out (outside the login screen itself): go to Login.
        if (!(this instanceof LoginActivity) && !Session.get(this).isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
            return;
        }
        // Screen views are logged only while someone is signed in.
        if (Session.get(this).isLoggedIn()) {
            java.util.Map<String, Object> meta = new java.util.HashMap<>();
            meta.put("screen", getClass().getSimpleName());
            java.util.Map<String, Object> e = new java.util.HashMap<>();
            e.put("meta", meta);
            EventLogger.get(this).log("screen_view", e);
            // Keep the unread-messages badge fresh on every screen that shows the main menu
            // (everyone but staff).
            if (showMainMenu() && !Session.get(this).isStaff()) refreshUnreadBadge();
        }
    }

    /** Fetch just the unread count. */
    private void refreshUnreadBadge() {
        ApiClient.get(this).get("notifications?count_only=1", NotificationPage.class,
                new ApiClient.Callback<NotificationPage>() {
                    @Override public void onSuccess(NotificationPage data) {
                        // A null body counts as zero unread.
                        showUnreadBadge(data != null ? data.unreadCount : 0);
                    }
                    @Override public void onError(ApiError error) { /* keep last-known badge quietly */ }
                });
    }

    private void showUnreadBadge(int count) {
        // The response can arrive after the screen has closed, or before a toolbar was set up.
        if (toolbar == null || isFinishing() || isDestroyed()) return;
        // The badge is created at most once. After that a zero count hides it instead of detaching
        // it.
        if (unreadBadge == null) {
            // Nothing unread: attach no badge at all.
            if (count <= 0) return;
            unreadBadge = BadgeDrawable.create(this);
            // Three characters include the "+", so 150 unread shows as "99+".
            unreadBadge.setMaxCharacterCount(3);
            BadgeUtils.attachBadgeDrawable(unreadBadge, toolbar, R.id.action_messages);
        }
        unreadBadge.setNumber(count);
        unreadBadge.setVisible(count > 0);
    }

    /** Android 13+ runtime notification permission: ask when not yet granted. */
    protected void requestNotificationPermissionIfNeeded() {
        // Below API 33 there is no runtime notification permission, so nothing is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            notifPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    /** Subclasses return true to show the shared main menu. */
    protected boolean showMainMenu() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Screens returning false get no items from this menu.
        if (showMainMenu()) {
            getMenuInflater().inflate(R.menu.menu_main, menu);
            Session s = Session.get(this);
            // Messages: everyone but staff.
            menu.findItem(R.id.action_messages).setVisible(!s.isStaff());
            // Change password: everyone but staff.
            menu.findItem(R.id.action_change_password).setVisible(!s.isStaff());
            // Attendance for teachers; grades for teachers and staff.
            menu.findItem(R.id.action_attendance).setVisible(s.isTeacher());
            menu.findItem(R.id.action_grades).setVisible(s.isTeacher() || s.isStaff());   // teacher + staff
            // Student/parent grades.
            menu.findItem(R.id.action_my_grades).setVisible(s.isStudent());
            // Account switcher: only for students with more than one account.
            menu.findItem(R.id.action_switch_account).setVisible(s.isStudent() && s.accountCount() > 1);
            // Add-account: only when the session allows another one.
            menu.findItem(R.id.action_add_account).setVisible(s.canAddAccount());
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up is routed through the back dispatcher so any registered back callbacks still run.
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        if (id == R.id.action_messages) {
            startActivity(new Intent(this, NotificationsActivity.class));
            return true;
        }
        if (id == R.id.action_attendance) {
            startActivity(new Intent(this, AttendanceClassesActivity.class));
            return true;
        }
        if (id == R.id.action_grades) {
            startActivity(new Intent(this, GradeClassesActivity.class));
            return true;
        }
        if (id == R.id.action_my_grades) {
            startActivity(new Intent(this, MyGradesActivity.class));
            return true;
        }
        if (id == R.id.action_account) {
            showAccount();
            return true;
        }
        if (id == R.id.action_change_password) {
            startActivity(new Intent(this, ChangePasswordActivity.class));
            return true;
        }
        if (id == R.id.action_switch_account) {
            showAccountSwitcher();
            return true;
        }
        if (id == R.id.action_add_account) {
            startActivity(LoginActivity.addAccount(this));
            return true;
        }
        if (id == R.id.action_logout) {
            confirmLogout();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * My Account: name, the username you sign in with, role, school, class and app version.
     */
    private void showAccount() {
        User u = Session.get(this).user();
        // With no current user, no dialog is shown.
        if (u == null) return;
        StringBuilder msg = new StringBuilder();
        msg.append(getString(R.string.account_name, Lang.userName(u))).append('\n')
                .append(getString(R.string.account_username, u.username)).append('\n')
                .append(getString(R.string.account_role, getString(
                        Session.get(this).isStaff() ? R.string.role_staff
                                : Session.get(this).isTeacher() ? R.string.role_teacher : R.string.role_student)))
                .append('\n')
                .append(getString(R.string.account_school, Lang.schoolName(u), u.schoolId));
        if (u.studentClass != null) {
            msg.append('\n').append(getString(R.string.account_class, Lang.className(u.studentClass)));
        }
        msg.append("\n\n").append(getString(R.string.app_version, BuildConfig.VERSION_NAME));
        MaterialAlertDialogBuilder dlg = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.my_account)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, null);
        // School logo on top, when one is cached.
        android.graphics.drawable.Drawable logo = SchoolHeader.cachedLogo(this);
        if (logo != null) dlg.setIcon(logo);
        // Change password for everyone but staff.
        if (!Session.get(this).isStaff()) {
            dlg.setNeutralButton(R.string.pw_change_title,
                    (d, w) -> startActivity(new Intent(this, ChangePasswordActivity.class)));
        }
        dlg.show();
    }

    /** Pick which signed-in account is active. */
    protected void showAccountSwitcher() {
        Session s = Session.get(this);
        java.util.List<Session.Account> list = s.accounts();
        String activeKey = s.activeKey();
        String[] labels = new String[list.size()];
        // If no account matches the active key, checked stays -1 and the list shows no selection.
        int checked = -1;
        for (int i = 0; i < list.size(); i++) {
            User u = list.get(i).user;
            labels[i] = Lang.userName(u) + (u.studentClass != null ? " \u00b7 " + Lang.className(u.studentClass) : "");
            if (list.get(i).key().equals(activeKey)) checked = i;
        }
        final int current = checked;
        MaterialAlertDialogBuilder dlg = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.accounts_title)
                .setSingleChoiceItems(labels, checked, (d, which) -> {
                    d.dismiss();
                    // Tapping the account already in use only closes the dialog.
                    if (which != current) switchAccount(list.get(which).key());
                })
                .setNegativeButton(R.string.cancel, null);
        if (s.canAddAccount()) {
            dlg.setNeutralButton(R.string.account_add,
                    (d, w) -> startActivity(LoginActivity.addAccount(this)));
        }
        dlg.show();
    }

    /** Switch to another local account and go to its home. */
    protected void switchAccount(String key) {
        Session s = Session.get(this);
        // If the switch fails, this screen stays as it is.
        if (!s.switchTo(key)) return;
        Toast.makeText(this, getString(R.string.account_now_using, Lang.userName(s.user())), Toast.LENGTH_SHORT).show();
        // Clearing the task keeps the previous account's screens out of the back stack.
        startActivity(Router.home(this).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    private void confirmLogout() {
        Session s = Session.get(this);
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.logout)
                .setMessage(s.accountCount() > 1
                        ? getString(R.string.logout_confirm_named, Lang.userName(s.user())) : getString(R.string.logout_confirm))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.logout, (d, w) -> logout())
                .show();
    }

    private void logout() {
        LoadingDialog progress = LoadingDialog.show(this, R.string.signing_out);
        // Flush pending events and sign out at the server off the main thread, while the session
        // is still active.
        IO.execute(() -> {
            EventLogger.get(this).uploadAllSync();
            java.util.Map<String, Object> body = new java.util.HashMap<>();
            String fcm = Session.get(this).fcmToken();
            // The push token is sent only when one is stored.
            if (fcm != null) body.put("fcm_token", fcm);
            ApiClient.get(this).postJsonSync("auth/logout", body);
            runOnUiThread(() -> {
                progress.dismiss();
                Session s = Session.get(this);
                // Drop only this account's events, then its session. If another account remains,
                // land on it; otherwise back to Login.
                EventLogger.get(this).clearFor(s.activeKey());
                s.clear();
                if (s.isLoggedIn()) {
                    // Another account is now active: re-bind push to it and go to its home.
                    PushRegistrar.register(this);
                    Toast.makeText(this, getString(R.string.account_now_using, Lang.userName(s.user())),
                            Toast.LENGTH_SHORT).show();
                    startActivity(Router.home(this).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                } else {
                    // With no account left, all remaining events and cached files are dropped.
                    EventLogger.get(this).clear();
                    FileActions.clearCache(this); // clear cached files
                    startActivity(new Intent(this, LoginActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                }
                finish();
            });
        });
    }
}
