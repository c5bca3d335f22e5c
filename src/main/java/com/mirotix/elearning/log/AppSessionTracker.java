package com.mirotix.elearning.log;

import android.content.Context;
import android.os.SystemClock;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.HashMap;
import java.util.Map;

/**
 * Records one app_session event per foreground→background cycle, with the
 * duration the app was actually in use. Foregrounding counts as an open.
 */
public class AppSessionTracker implements DefaultLifecycleObserver {

    private final Context app;
    private long startedAt;

    public AppSessionTracker(Context ctx) {
        // Holds the application context rather than the caller's, so the tracker never keeps an
        // activity alive.
        this.app = ctx.getApplicationContext();
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        // elapsedRealtime is monotonic and keeps counting in deep sleep, so a clock change cannot
        // make a session negative.
        startedAt = SystemClock.elapsedRealtime();
        EventLogger.get(app).log("app_open", (Map<String, Object>) null);
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        // Zero means no onStart since the last stop, so a stray second stop logs nothing.
        if (startedAt == 0) return;
        long sec = (SystemClock.elapsedRealtime() - startedAt) / 1000;
        // Reset before logging so a repeated onStop cannot report the same session twice.
        startedAt = 0;
        // Integer division drops sessions under one second, e.g. 999 ms gives 0 and is not logged.
        if (sec >= 1) {
            Map<String, Object> e = new HashMap<>();
            e.put("duration_sec", sec);
            EventLogger.get(app).log("app_session", e);
        }
        // Flush now, since the app is going to the background.
        EventLogger.get(app).scheduleUpload(true);
    }
}
