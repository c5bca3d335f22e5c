package com.mirotix.elearning.push;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mirotix.elearning.App;
import com.mirotix.elearning.R;
import com.mirotix.elearning.data.Session;
import com.mirotix.elearning.log.EventLogger;
import com.mirotix.elearning.ui.AccountSwitchActivity;
import com.mirotix.elearning.ui.GradeCardActivity;
import com.mirotix.elearning.ui.MaterialsActivity;
import com.mirotix.elearning.ui.NotificationsActivity;
import com.mirotix.elearning.util.Lang;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles data pushes: force_logout, announcement and new_material. Each displayed
 * push is logged as notification_received for the account it is addressed to.
 */
public class PushService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        PushRegistrar.send(getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        Session session = Session.get(this);
        // While logged out, every push is ignored, including force_logout.
        if (!session.isLoggedIn()) return;

        // Account deactivation pushed to the device: end THAT account's session.
        // Matching is on the composite identity (type, school, id).
        if ("force_logout".equals(data.get("type"))) {
            Session.Account gone = session.find(data.get("user_type"),
                    data.get("school_id"), data.get("user_id"));
            if (gone != null) App.get().forceSignOut(data.get("reason"), gone.key());
            return;
        }

        // Recipient fields address a specific account on this phone; the notification
        // is dropped if no such account is signed in. Absent fields fall back to the
        // active account.
        final Session.Account target;
        if (data.get("recipient_type") != null && data.get("recipient_id") != null) {
            // school_id may be absent. It is passed through as null.
            target = session.find(data.get("recipient_type"), data.get("school_id"),
                    data.get("recipient_id"));
            if (target == null) return;
        } else {
            target = session.find(session.activeKey());
            if (target == null) return;
        }

        if ("announcement".equals(data.get("type"))) {
            showAnnouncement(data, target);
            return;
        }
        // Only the new-material type is handled here.
        if (!"new_material".equals(data.get("type"))) return;

        int materialId = parse(data.get("material_id"));
        int classId = parse(data.get("class_id"));
        int courseId = parse(data.get("course_id"));
        // parse returns an int, widened here. A missing or malformed value becomes 0.
        long logId = parse(data.get("notification_log_id"));

        // Logged against the target account and uploaded right away.
        Map<String, Object> ev = new HashMap<>();
        ev.put("material_id", materialId);
        ev.put("notification_log_id", logId);
        EventLogger.get(this).logFor(target.key(),
                "notification_received", ev);
        EventLogger.get(this).scheduleUpload(true);

        String className = Lang.pick(data.get("class_en"), data.get("class_ar"));
        String courseName = Lang.pick(data.get("course_en"), data.get("course_ar"));
        String teacher = Lang.pick(data.get("teacher_en"), data.get("teacher_ar"));

        String title = getString(R.string.notif_new_material_title, courseName);
        String body = getString(R.string.notif_new_material_body,
                teacher, data.get("title") != null ? data.get("title") : "", className);

        Intent open = new Intent(this, MaterialsActivity.class)
                .putExtra(MaterialsActivity.EXTRA_CLASS_ID, classId)
                .putExtra(MaterialsActivity.EXTRA_COURSE_ID, courseId)
                .putExtra(MaterialsActivity.EXTRA_COURSE_EN, data.get("course_en"))
                .putExtra(MaterialsActivity.EXTRA_COURSE_AR, data.get("course_ar"))
                .putExtra(MaterialsActivity.EXTRA_CLASS_NAME, className)
                .putExtra(MaterialsActivity.EXTRA_NOTIFICATION_LOG_ID, logId)
                .putExtra(MaterialsActivity.EXTRA_MATERIAL_ID, materialId)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The same value is the PendingIntent request code. Different ids keep separate intents,
        // and a repeat replaces the earlier notification and its extras.
        int notifId = notificationId(target, materialId);
        PendingIntent pi = PendingIntent.getActivity(this, notifId,
                forAccount(target, open), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Called on every push so the channel exists before posting. Repeat calls only refresh
        // name and description.
        NotificationHelper.createChannels(this);
        // Label by which family member it is about (only when there is more than
        // one account).
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationHelper.CHANNEL_MATERIALS)
                .setSubText(studentLabel(target)).setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(this, R.color.brand))
                .setContentTitle(title).setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(pi);
        // From API 33, posting needs the runtime POST_NOTIFICATIONS grant. Without it, the
        // notification is skipped silently.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            NotificationManagerCompat.from(this).notify(notifId, builder.build());
        }
    }

    private void showAnnouncement(Map<String, String> data, Session.Account target) {
        // A missing or malformed id gives 0. Negation leaves 0 unchanged, so that id equals a
        // new_material id of 0 for the same account.
        int annId = parse(data.get("announcement_id"));
        long logId = parse(data.get("notification_log_id"));

        // Receipt logged against the account it was addressed to.
        Map<String, Object> ev = new HashMap<>();
        ev.put("notification_log_id", logId);
        ev.put("meta", Collections.singletonMap("announcement_id", annId));
        EventLogger.get(this).logFor(target.key(),
                "notification_received", ev);
        EventLogger.get(this).scheduleUpload(true);

        String title = Lang.pick(data.get("title_en"), data.get("title_ar"));
        String body = Lang.pick(data.get("body_en"), data.get("body_ar"));
        if (title.isEmpty()) title = getString(R.string.notif_message_from_school);

        // A grade note opens the grade card on its term, for student accounts only;
        // everything else opens the notifications inbox.
        int gradeTermId = parse(data.get("grade_term_id"));
        Intent open;
        // A student check guards this so other account types with a grade_term_id fall through to
        // the inbox.
        if (gradeTermId > 0 && target.isStudent()) {
            open = new Intent(this, GradeCardActivity.class)
                    .putExtra(GradeCardActivity.EXTRA_TERM_ID, gradeTermId)
                    .putExtra(GradeCardActivity.EXTRA_NOTIFICATION_LOG_ID, logId)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            open = new Intent(this, NotificationsActivity.class)
                    .putExtra(NotificationsActivity.EXTRA_NOTIFICATION_LOG_ID, logId)
                    .putExtra(NotificationsActivity.EXTRA_ANNOUNCEMENT_ID, annId)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Negative id so an announcement does not collide with a same-numbered
        // new_material notification.
        int notifId = notificationId(target, -annId);
        PendingIntent pi = PendingIntent.getActivity(this, notifId,
                forAccount(target, open), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationHelper.createChannels(this);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationHelper.CHANNEL_MESSAGES)
                .setSubText(studentLabel(target)).setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(this, R.color.brand))
                .setContentTitle(title).setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(pi);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            NotificationManagerCompat.from(this).notify(notifId, builder.build());
        }
    }

    /** The recipient's display name for the shared-phone label; null (no subtext)
     *  on a single-account phone. */
    private String studentLabel(Session.Account target) {
        // A null subtext leaves the line out of the notification.
        if (Session.get(this).accountCount() <= 1) return null;
        return Lang.userName(target.user);
    }

    /** Route the intent through the account switch so the phone signs into the
     *  notified account first (no-op on single-account phones). */
    private Intent forAccount(Session.Account target, Intent open) {
        // A single account is already active, so no switch is needed.
        if (Session.get(this).accountCount() <= 1) return open;
        return AccountSwitchActivity.intent(this, target.key(), open);
    }

    /** Distinct notification ids per family member (a simple FNV mix) so two
     *  accounts' alerts for the same id never collide. The first account keeps the
     *  plain id. */
    private int notificationId(Session.Account target, int base) {
        List<Session.Account> all = Session.get(this).accounts();
        int index = 0;
        // This matches by key. With no match, index stays 0 and the plain id is used.
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).key().equals(target.key())) { index = i; }
        }
        // 16777619 is the 32-bit FNV prime. For example, index 1 and base 5 give 5 ^ 16777619 =
        // 16777622. index * prime wraps silently in int arithmetic.
        return index == 0 ? base : (base ^ (index * 16777619));
    }

    private static int parse(String s) {
        // Null and non-numeric input both map to 0. Callers treat 0 as "absent", as in gradeTermId
        // > 0.
        if (s == null) return 0;
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return 0; }
    }
}
