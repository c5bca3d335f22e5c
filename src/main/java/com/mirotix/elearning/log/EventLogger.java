package com.mirotix.elearning.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.Gson;
import com.mirotix.elearning.data.Session;
import com.mirotix.elearning.model.Material;
import com.mirotix.elearning.net.ApiClient;
import com.mirotix.elearning.util.Formatters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Persistent activity logging. Events are stored compact in a SQLite queue and
 * batch-uploaded via WorkManager whenever the network is available.
 */
public final class EventLogger {

    private static EventLogger instance;

    /**
     * Lazy singleton; synchronized so concurrent first calls cannot build two loggers over the
     * same database.
     */
    public static synchronized EventLogger get(Context ctx) {
        if (instance == null) instance = new EventLogger(ctx);
        return instance;
    }

    private final Context app;
    private final Db db;
    private final Gson gson = new Gson();

    private EventLogger(Context ctx) {
        this.app = ctx.getApplicationContext();
        this.db = new Db(app);
    }

    /** Material-scoped event. */
    public void log(String action, Material m) {
        Map<String, Object> e = new HashMap<>();
        if (m != null) {
            e.put("material_id", m.id);
            e.put("class_id", m.classId);
            e.put("course_id", m.courseId);
        }
        log(action, e);
    }

    /** Event with explicit payload keys. No-op when not signed in. Each event
     *  is stamped with the account it happened on. */
    public void log(String action, Map<String, Object> extra) {
        // Events raised while signed out are dropped, not queued.
        if (!Session.get(app).isLoggedIn()) return;
        // Multi-account: always log against the account active at the time —
        // the queue flushes later, after a possible switch.
        logFor(Session.get(app).activeKey(), action, extra);
    }

    /** Event attributed to a specific account (multi-account). */
    public void logFor(String accountKey, String action, Map<String, Object> extra) {
        // Keys that no longer match a known account are dropped, so every stored row has an
        // account Session knows about.
        if (accountKey == null || Session.get(app).find(accountKey) == null) return;
        // Copy so the caller's map is not changed; action, occurred_at and device overwrite any
        // same-named keys in extra.
        Map<String, Object> e = extra != null ? new HashMap<>(extra) : new HashMap<>();
        e.put("action", action);
        e.put("occurred_at", Formatters.isoNow());
        e.put("device", Build.MANUFACTURER + " " + Build.MODEL);
        ContentValues v = new ContentValues();
        v.put("json", gson.toJson(e));
        v.put("acct", accountKey);
        // All reads and writes lock on db, so an insert cannot interleave with nextBatch or
        // delete.
        synchronized (db) {
            db.getWritableDatabase().insert("events", null, v);
        }
        // KEEP policy here means a burst of events does not keep pushing the pending upload back.
        scheduleUpload(false);
    }

    /** Enqueue (or flush now) the network upload. */
    public void scheduleUpload(boolean now) {
        // Uploads wait for a connected network; a 20 s delay batches bursts, and failures back off
        // from 30 s, doubling.
        OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(LogUploadWorker.class)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInitialDelay(now ? 0 : 20, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build();
        // One unique name means at most one queued upload; now=true replaces a pending delayed one
        // so it runs at once.
        WorkManager.getInstance(app).enqueueUniqueWork("log_upload",
                now ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP, req);
    }

    /** Next batch: contiguous events belonging to ONE account, so each batch
     *  uploads with that account's token. Returns rows (id, json) plus the
     *  account key via out-param [0]. */
    List<Object[]> nextBatch(int limit, String[] accountOut) {
        List<Object[]> out = new ArrayList<>();
        // Read once, so every null-account row in this batch gets the same account.
        String active = Session.get(app).activeKey();
        synchronized (db) {
            try (Cursor c = db.getReadableDatabase().rawQuery(
                    "SELECT id, json, acct FROM events ORDER BY id LIMIT " + limit, null)) {
                String acct = null;
                while (c.moveToNext()) {
                    // Rows without an account (null acct) are attributed to
                    // the currently active account.
                    String rowAcct = c.isNull(2) ? active : c.getString(2);
                    // The first row fixes the batch's account, and the first row of another
                    // account ends it. E.g. ids 1 and 2 for A, then 3 for B, gives batch 1..2 for
                    // A.
                    if (out.isEmpty()) {
                        acct = rowAcct;
                    } else if (!(rowAcct == null ? acct == null : rowAcct.equals(acct))) {
                        break;
                    }
                    out.add(new Object[]{c.getLong(0), c.getString(1)});
                }
                // Stays null when the queue is empty, or when null-account rows meet no active
                // account.
                accountOut[0] = acct;
            }
        }
        return out;
    }

    /**
     * Inclusive id range. It only ever covers the rows just read, because a batch is contiguous in
     * id order and new rows get higher ids.
     */
    void delete(long minId, long maxId) {
        synchronized (db) {
            db.getWritableDatabase().delete("events", "id >= ? AND id <= ?",
                    new String[]{String.valueOf(minId), String.valueOf(maxId)});
        }
    }

    /**
     * Drain the queue in batches, each under its own account's token (called from the worker and
     * at sign-out). Synchronized so only one drain runs at a time: two drains could both read and
     * post a batch before either deleted it.
     */
    public synchronized boolean uploadAllSync() {
        ApiClient api = ApiClient.get(app);
        while (true) {
            String[] acct = new String[1];
            List<Object[]> batch = nextBatch(200, acct);
            // An empty queue is success, including a queue emptied by the deletes below.
            if (batch.isEmpty()) return true;
            long first = (long) batch.get(0)[0];
            long last = (long) batch.get(batch.size() - 1)[0];
            String token = Session.get(app).tokenFor(acct[0]);
            // Deleting is what moves the loop on; skipping the delete would re-read the same batch
            // forever.
            if (token == null) {
                // Account no longer signed in — its events are unsendable.
                delete(first, last);
                continue;
            }
            // Rows are already JSON, so they are joined as-is, giving {"events":[{...},{...}]}.
            StringBuilder body = new StringBuilder("{\"events\":[");
            for (int i = 0; i < batch.size(); i++) {
                if (i > 0) body.append(',');
                body.append((String) batch.get(i)[1]);
            }
            body.append("]}");
            // On failure this batch and all later rows stay queued for the worker's retry. Batches
            // sent earlier are already deleted.
            if (!api.postRawJsonSyncAs(token, "logs", body.toString())) return false;
            // Deleted only after a successful post, so a crash between post and delete can resend
            // a batch but never lose it.
            delete(first, last);
        }
    }

    /** Discard one account's unsent events. */
    public void clearFor(String accountKey) {
        if (accountKey == null) return;
        synchronized (db) {
            db.getWritableDatabase().delete("events", "acct = ?", new String[]{accountKey});
        }
    }

    public void clear() {
        synchronized (db) {
            db.getWritableDatabase().delete("events", null, null);
        }
    }

    private static final class Db extends SQLiteOpenHelper {
        Db(Context c) {
            // Version 2 added the acct column; onUpgrade moves version 1 databases forward.
            super(c, "events.db", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase d) {
            // AUTOINCREMENT never reuses ids, so the id-range delete cannot hit rows inserted
            // after a batch was read.
            d.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "json TEXT NOT NULL, acct TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            // Rows from version 1 keep a null acct, which nextBatch charges to the active account.
            if (oldVersion < 2) d.execSQL("ALTER TABLE events ADD COLUMN acct TEXT");
        }
    }
}
