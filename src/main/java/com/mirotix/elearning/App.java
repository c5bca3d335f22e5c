package com.mirotix.elearning;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.mirotix.elearning.log.AppSessionTracker;
import com.mirotix.elearning.net.ServerConfig;
import com.mirotix.elearning.push.NotificationHelper;
import com.mirotix.elearning.ui.LoginActivity;
import com.mirotix.elearning.ui.Router;

/** Application entry. Holds the process-wide instance and sets up global state on start. */
public class App extends Application {

    private static App instance;

    /**
     * Notification shown when a session is torn down while the app is backgrounded (there is no
     * on-screen surface to report from). Cleared when the user taps it ({@code setAutoCancel}).
     */
    private static final int SIGNED_OUT_NOTIFICATION_ID = 333319;

    public static App get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // get() returns null until this assignment has run.
        instance = this;
        ServerConfig.init(this);
        NotificationHelper.createChannels(this);
        // Track foreground/background transitions of the whole process.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppSessionTracker(this));
    }

    /**
     * Session torn down by the server. |reason| is a sign-out reason code (see {@link
     * #signOutMessage}). Drops the account named by |accountKey|; null = the current active account.
     */
    public void forceSignOut(@Nullable String reason, @Nullable String accountKey) {
        // Always run on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            com.mirotix.elearning.data.Session session =
                    com.mirotix.elearning.data.Session.get(this);
            String key = accountKey != null ? accountKey : session.activeKey();
            com.mirotix.elearning.data.Session.Account acct = session.find(key);
            if (acct == null) return;
            // Read before session.remove(key), which may change the active key; afterwards this
            // comparison could no longer tell whether the removed account was the active one.
            boolean wasActive = key.equals(session.activeKey());
            // The name is taken while the account still exists, because the toast and notification
            // below need it after removal.
            String acctName = com.mirotix.elearning.util.Lang.userName(acct.user);
            com.mirotix.elearning.log.EventLogger.get(this).clearFor(key);
            session.remove(key);

            // whether the app is currently visible to the user
            boolean appInForeground = ProcessLifecycleOwner.get().getLifecycle().getCurrentState()
                    .isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED);

            if (!session.isLoggedIn()) {
                // no account left: clear all logs and notifications
                com.mirotix.elearning.log.EventLogger.get(this).clear();
                // cancelAll runs before showSignedOutNotification, so the sign-out notice raised
                // below is not wiped with the rest.
                androidx.core.app.NotificationManagerCompat.from(this).cancelAll();
                session.setSignOutReason(reason);
                if (appInForeground) {
                    // An Application context can only start an activity with NEW_TASK. CLEAR_TASK
                    // drops the old back stack, so Back cannot return to screens of the removed
                    // account.
                    Intent login = new Intent(this, LoginActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(login);
                } else {
                    // backgrounded: raise the notice in the status bar instead
                    showSignedOutNotification(reason, null);
                }
                return;
            }
            // Another account remains logged in: the app stays open. The toast names the account
            // that was signed out.
            com.mirotix.elearning.push.PushRegistrar.register(this);
            if (appInForeground) {
                android.widget.Toast.makeText(this,
                        getString(R.string.account_signed_out_named, acctName) + "\n"
                                + getString(signOutMessage(reason)),
                        android.widget.Toast.LENGTH_LONG).show();
                // Navigate only when the active account was removed; otherwise the screen on
                // display belongs to an account that is still logged in.
                if (wasActive) {   // active account just changed automatically -> new account's home
                    Intent home = Router.home(this)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(home);
                }
            } else {
                // backgrounded: report it in the status bar instead, without navigating
                showSignedOutNotification(reason, acctName);
            }
        });
    }

    /** Convenience overload: drops the active account. */
    public void forceSignOut(@Nullable String reason) {
        forceSignOut(reason, null);
    }

    /** Localized message for a sign-out reason code (null/unknown falls back to a generic one). */
    public static int signOutMessage(@Nullable String reason) {
        // A switch on a null String throws NullPointerException, so null has to be handled before
        // the switch.
        if (reason == null) return R.string.err_session_expired;
        return switch (reason) {
            case "disabled" -> R.string.signed_out_disabled;
            case "password_changed" -> R.string.signed_out_password;
            case "password_changed_self" -> R.string.signed_out_password_self;
            case "deleted" -> R.string.signed_out_deleted;
            case "school_disabled" -> R.string.signed_out_school;
            case "admin" -> R.string.signed_out_admin;
            default -> R.string.err_session_expired;
        };
    }

    /**
     * Raise a one-tap status-bar notice for a sign-out that happened while the app was backgrounded.
     * Reuses the school_messages channel. Silently does nothing without POST_NOTIFICATIONS
     * (Android 13+).
     */
    private void showSignedOutNotification(@Nullable String reason, @Nullable String acctName) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; below that no check is
        // needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && androidx.core.content.ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) return;
        // The notification id doubles as the request code. FLAG_UPDATE_CURRENT makes a repeat
        // sign-out reuse one PendingIntent, and FLAG_IMMUTABLE is required when targeting API 31+.
        PendingIntent pi = PendingIntent.getActivity(this, SIGNED_OUT_NOTIFICATION_ID,
                new Intent(this, LoginActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String message = getString(signOutMessage(reason));
        // From Android 8 a notification posted to a channel that does not exist is not shown, so
        // the channel is created here as well as in onCreate.
        NotificationHelper.createChannels(this);
        // A fixed id means a later sign-out notice replaces an earlier one instead of stacking.
        androidx.core.app.NotificationManagerCompat.from(this).notify(SIGNED_OUT_NOTIFICATION_ID,
                new androidx.core.app.NotificationCompat.Builder(this, NotificationHelper.CHANNEL_MESSAGES)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setColor(androidx.core.content.ContextCompat.getColor(this, R.color.brand))
                        .setContentTitle(acctName != null
                                ? getString(R.string.account_signed_out_named, acctName)
                                : getString(R.string.signed_out_title))
                        .setContentText(message)
                        .setStyle(new androidx.core.app.NotificationCompat.BigTextStyle().bigText(message))
                        .setAutoCancel(true)
                        .setContentIntent(pi)
                        .build());
    }

    /**
     * Drops the account owning {@code token} (or the active account when null) after its session
     * expired.
     */
    public void onSessionExpired(@Nullable String token) {
        // Unlike forceSignOut, this runs on the calling thread rather than posting to the main
        // looper.
        com.mirotix.elearning.data.Session session =
                com.mirotix.elearning.data.Session.get(this);
        com.mirotix.elearning.data.Session.Account acct =
                token != null ? session.findByToken(token)
                        : session.find(session.activeKey());
        if (acct == null) return;
        String key = acct.key();
        // Must be computed before remove(key), for the same reason as in forceSignOut.
        boolean wasActive = key.equals(session.activeKey());
        String acctName = com.mirotix.elearning.util.Lang.userName(acct.user);

        com.mirotix.elearning.log.EventLogger.get(this).clearFor(key);
        session.remove(key);

        // Unlike forceSignOut, this starts LoginActivity whether or not the app is in the
        // foreground.
        if (!session.isLoggedIn()) {
            // nothing's logged in anymore, clear the whole log too
            com.mirotix.elearning.log.EventLogger.get(this).clear();
            // Full reset: nothing left to return to.
            Intent login = new Intent(this, LoginActivity.class)
                    .putExtra(LoginActivity.EXTRA_SESSION_EXPIRED, true)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(login);
            return;
        }
        android.widget.Toast.makeText(this,
                getString(R.string.account_signed_out_named, acctName) + "\n"
                        + getString(R.string.err_session_expired),
                android.widget.Toast.LENGTH_LONG).show();
        if (wasActive) {   // active account just changed automatically -> new account's home
            Intent home = Router.home(this)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(home);
        }
    }

    /** Overload without a token: drops the active account. */
    public void onSessionExpired() {
        onSessionExpired(null);
    }
}
