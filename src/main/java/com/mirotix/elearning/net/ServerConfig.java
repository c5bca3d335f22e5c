package com.mirotix.elearning.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.remoteconfig.ConfigUpdate;
import com.google.firebase.remoteconfig.ConfigUpdateListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mirotix.elearning.BuildConfig;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Runtime server base-URL override served from Firebase Remote Config.
 * This class keeps that value live by listening for real-time updates.
 *
 * <p>A fetched value is adopted only after a live request to
 * {@code {base}/api/v1/ping} confirms it is our edulink-api (otherwise the
 * built-in/last-good value is kept). The last confirmed value is cached in
 * prefs so later launches reuse it. The confirmed value lives in a volatile
 * {@link #current} read synchronously by {@link #baseUrl()}.
 *
 * <p>This is a silent no-op if Remote Config isn't available, in which case
 * the built-in default URL is used.
 */
public final class ServerConfig {

    /** Remote Config parameter that carries the server base URL. */
    public static final String PARAM = "server_base_url";

    private static final String TAG = "ServerConfig";
    private static final String PREFS = "server_config";
    private static final String KEY_URL = "base_url";
    private static final String PING_SERVICE = "edulink-api";
    private static final String DEFAULT_BASE_URL = "https://elearning-server.example/EduLink";
    /** Single background thread serialising validation work. */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    private static Context app;

    /** Last pulled-and-pinged override, or null to use the built-in default. */
    private static volatile String current;

    /** The address the parameter asks for now; a ping for any other value is not adopted. */
    private static volatile String wanted;

    private ServerConfig() {}

    /** Effective server base URL: the last pinged-and-confirmed Remote Config
     *  override, else the built-in default. Never blocks. */
    public static String baseUrl() {
        // Read once into a local so a concurrent update cannot change the value between the check
        // and the return.
        String u = current;
        return u != null ? u : normalizeBaseUrl(DEFAULT_BASE_URL);
    }

    public static String apiBaseUrl() { return baseUrl() + "/api/v1/"; }

    /**
     * Initialise at app start. Restores the last-good override from prefs, then
     * fetches Remote Config and subscribes to its real-time listener: every
     * publish re-validates the new address and repoints {@link #baseUrl} on
     * success — no restart needed.
     */
    public static void init(Context ctx) {
        app = ctx.getApplicationContext();

        // Restore the last value we confirmed to work.
        String saved = prefs().getString(KEY_URL, null);
        // Re-validated because prefs could hold a value that no longer passes valid(). Restored
        // before Firebase, so early calls use the last good address.
        current = valid(saved) ? normalizeBaseUrl(saved) : null;

        final FirebaseRemoteConfig rc;
        try {
            rc = FirebaseRemoteConfig.getInstance();
        } catch (IllegalStateException notInitialised) {
            // Firebase not initialised — silently keep the built-in/saved URL.
            return;
        }
        rc.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(BuildConfig.DEBUG ? 0 : 3_600)
                .build());
        // In-app default (empty) so an unset param triggers the built-in fallback.
        rc.setDefaultsAsync(Collections.singletonMap(PARAM, ""));

        // Pull + activate the current value, then follow live updates. Both go
        // through apply(), which re-runs the ping check on every change.
        rc.fetchAndActivate()
                .addOnCompleteListener(t -> apply(rc.getString(PARAM)));
        rc.addOnConfigUpdateListener(new ConfigUpdateListener() {
            @Override public void onUpdate(ConfigUpdate u) {
                // Updates to other keys are ignored, so unrelated publishes trigger no ping.
                if (!u.getUpdatedKeys().contains(PARAM)) return;
                rc.activate().addOnCompleteListener(t -> apply(rc.getString(PARAM)));
            }
            @Override public void onError(FirebaseRemoteConfigException e) {
                Log.w(TAG, "Remote Config update error: " + e.getCode());
            }
        });
    }

    /**
     * Adopt a candidate base URL only if it is a valid https host AND a live ping
     * confirms it is our edulink-api. On success it becomes {@link #current} and
     * is persisted; on any failure the previous value is kept untouched. Runs the
     * blocking ping on {@link #worker}.
     */
    private static void apply(String value) {
        String v = value == null ? "" : value.trim();
        // Clearing the parameter reverts to the default, but only after the default passes the
        // same ping.
        if (v.isEmpty()) v = DEFAULT_BASE_URL; // cleared → fall back to default
        final String target = normalizeBaseUrl(v);
        wanted = target;
        if (target.equals(baseUrl())) return;            // no change

        if (!valid(target)) {
            Log.w(TAG, "Ignored server_base_url (not a valid https address): " + target);
            return;
        }
        // The single-thread worker runs pings in submission order. A successful ping decides
        // current only while its address is still the one asked for.
        worker.execute(() -> {
            if (!pingOk(target)) {
                Log.w(TAG, "Ignored server_base_url (ping failed): " + target);
                return;
            }
            if (!target.equals(wanted)) return;          // superseded by a later value
            // Only store an override that differs from the built-in default.
            current = target.equals(normalizeBaseUrl(DEFAULT_BASE_URL)) ? null : target;
            SharedPreferences.Editor e = prefs().edit();
            if (current == null) e.remove(KEY_URL); else e.putString(KEY_URL, current);
            e.apply();
            Log.i(TAG, "Server address: " + baseUrl());
        });
    }

    /**
     * True iff {@code base}/api/v1/ping returns {ok:true, data:{service:"edulink-api"}}.
     * Body-identified rather than trusting an arbitrary 200.
     */
    private static boolean pingOk(String base) {
        try {
            // Built directly rather than through request(), so no Authorization header is sent to
            // an unconfirmed host.
            Request req = new Request.Builder()
                    .url(base + "/api/v1/ping")
                    .header("User-Agent", ApiClient.userAgent())
                    .get()
                    .build();
            try (Response r = ApiClient.get(app).http().newCall(req).execute()) {
                if (!r.isSuccessful() || r.body() == null) return false;
                JsonObject o = JsonParser.parseString(r.body().string()).getAsJsonObject();
                JsonObject d = (o.has("data") && o.get("data").isJsonObject())
                        ? o.getAsJsonObject("data") : null;
                return o.has("ok") && o.get("ok").getAsBoolean()
                        && d != null && d.has("service")
                        && PING_SERVICE.equals(d.get("service").getAsString());
            }
        } catch (Exception e) {
            // Any failure, including timeouts, non-JSON bodies or a wrong field type, counts as
            // not confirmed.
            return false;
        }
    }

    /** Sanity-check a URL before using it: must be https with a real host and no
     *  query/fragment (we append a path). */
    private static boolean valid(String raw) {
        if (raw == null || raw.isEmpty()) return false;
        Uri u = Uri.parse(raw);
        return "https".equalsIgnoreCase(u.getScheme())
                && u.getHost() != null && !u.getHost().isEmpty()
                && u.getQuery() == null && u.getFragment() == null;
    }

    /** Trim whitespace, trailing slashes, and a stray /api/v1 suffix so the apiBaseUrl()
     *  "+ /api/v1/" join is always correct. */
    private static String normalizeBaseUrl(String s) {
        s = s.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        if (s.endsWith("/api/v1")) s = s.substring(0, s.length() - "/api/v1".length());
        return s;
    }

    private static SharedPreferences prefs() {
        // Uses app, so it must not be called before init().
        return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
