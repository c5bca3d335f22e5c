package com.mirotix.elearning.net;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mirotix.elearning.App;
import com.mirotix.elearning.BuildConfig;
import com.mirotix.elearning.data.Session;
import com.mirotix.elearning.util.Lang;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Thin OkHttp wrapper. Async callbacks are posted to the main thread. */
public final class ApiClient {

    private static ApiClient instance;
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final Context app;
    private final OkHttpClient http;
    private final Gson gson = new Gson();
    private final Handler main = new Handler(Looper.getMainLooper());

    private ApiClient(Context ctx) {
        // Holds only the application context, so the process-wide singleton never keeps an
        // Activity alive.
        this.app = ctx.getApplicationContext();
        // Long write timeout so large uploads over slow links can complete.
        this.http = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.MINUTES)
                .retryOnConnectionFailure(true)
                .build();
    }

    /**
     * Synchronized so concurrent first calls build one client. Later calls ignore ctx.
     */
    public static synchronized ApiClient get(Context ctx) {
        if (instance == null) instance = new ApiClient(ctx);
        return instance;
    }

    public OkHttpClient http() { return http; }
    public Gson gson() { return gson; }

    /**
     * Paths are relative: "courses" gives {base}/api/v1/courses. A leading slash would produce a
     * double slash.
     */
    public static String url(String path) { return ServerConfig.apiBaseUrl() + path; }

    /** Identify the app build on every request. */
    public static String userAgent() {
        return "ELearningApp/" + BuildConfig.VERSION_NAME
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /** Headers added to every request built via request()/requestAs(). */
    public Map<String, String> authHeaders() {
        // Built fresh per request, so a sign-in or language change applies to the next call. With
        // no token, the request goes out without Authorization.
        Map<String, String> h = new HashMap<>();
        String token = Session.get(app).token();
        if (token != null) h.put("Authorization", "Bearer " + token);
        h.put("Accept-Language", Lang.code());
        h.put("User-Agent", userAgent());
        return h;
    }

    public Request.Builder request(String path) {
        Request.Builder b = new Request.Builder().url(url(path));
        // header() replaces rather than appends, which lets requestAs overwrite Authorization
        // afterwards.
        for (Map.Entry<String, String> e : authHeaders().entrySet()) b.header(e.getKey(), e.getValue());
        return b;
    }

    /**
     * Same as request(path) but authenticating with an EXPLICIT bearer token
     * instead of the current session's; a null token sends no Authorization header.
     */
    public Request.Builder requestAs(String token, String path) {
        // request() has already set the session token. This overrides or removes it.
        Request.Builder b = request(path);
        if (token != null) b.header("Authorization", "Bearer " + token);
        else b.removeHeader("Authorization");
        return b;
    }

    /** POST JSON with an explicit bearer token; otherwise like postJson. */
    public <T> Call postJsonAs(String token, String path, Object body, Type type, Callback<T> cb) {
        // A null body is sent as "{}", never as "null".
        RequestBody rb = RequestBody.create(gson.toJson(body == null ? new HashMap<>() : body), JSON);
        return enqueue(requestAs(token, path).post(rb).build(), type, cb);
    }

    /**
     * POST of a pre-serialized JSON body with an explicit bearer token, run inline
     * on the CALLER's thread. Returns true only for a 2xx reply, false on any
     * network or HTTP error. Must be called OFF the main thread.
     */
    public boolean postRawJsonSyncAs(String token, String path, String json) {
        RequestBody rb = RequestBody.create(json, JSON);
        try (Response r = http.newCall(requestAs(token, path).post(rb).build()).execute()) {
            // Posted to the main thread with the exact token used, matching how the async path
            // reports auth failures.
            if (r.code() == 401) main.post(() -> App.get().onSessionExpired(token));
            return r.isSuccessful();
        } catch (IOException e) {
            return false;
        }
    }

    public <T> Call get(String path, Type type, Callback<T> cb) {
        return enqueue(request(path).get().build(), type, cb);
    }

    public <T> Call postJson(String path, Object body, Type type, Callback<T> cb) {
        RequestBody rb = RequestBody.create(gson.toJson(body == null ? new HashMap<>() : body), JSON);
        return enqueue(request(path).post(rb).build(), type, cb);
    }

    // POST with an already-built body (e.g. multipart file upload).
    public <T> Call post(String path, RequestBody body, Type type, Callback<T> cb) {
        return enqueue(request(path).post(body).build(), type, cb);
    }

    /**
     * POST of a JSON object, run on the CALLER's thread. Unlike postJson, the
     * caller must be off the main thread. Returns true only when the server
     * replied 2xx — false on any network or HTTP error.
     */
    public boolean postJsonSync(String path, Object body) {
        return postRawJsonSync(path, gson.toJson(body));
    }

    // Pre-serialized-body variant of postJsonSync.
    public boolean postRawJsonSync(String path, String json) {
        // Uses the session token from request(). Unlike postRawJsonSyncAs, it never reports a 401.
        RequestBody rb = RequestBody.create(json, JSON);
        try (Response r = http.newCall(request(path).post(rb).build()).execute()) {
            return r.isSuccessful();
        } catch (IOException e) {
            return false;
        }
    }

    private <T> Call enqueue(Request req, Type type, Callback<T> cb) {
        Call call = http.newCall(req);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                // A cancelled call is silent. Callers get neither success nor error.
                if (c.isCanceled()) return;
                // Status 0 marks a failure with no HTTP reply at all.
                main.post(() -> cb.onError(new ApiError("network_error", 0)));
            }

            @Override
            public void onResponse(Call c, Response response) {
                T data = null;
                ApiError error = null;
                try (ResponseBody body = response.body()) {
                    String text = body != null ? body.string() : "";
                    // Every reply must be a JSON object envelope {ok, data, error}. Anything else,
                    // such as an HTML error page, throws and is handled below.
                    JsonObject obj = JsonParser.parseString(text).getAsJsonObject();
                    // The envelope decides success, not the HTTP status: a 200 with ok:false is an
                    // error, and a missing "ok" counts as false.
                    if (obj.has("ok") && obj.get("ok").getAsBoolean()) {
                        JsonElement d = obj.get("data");
                        // ok:true with absent or null data, or a null type, yields
                        // onSuccess(null).
                        if (type != null && d != null && !d.isJsonNull()) {
                            data = gson.fromJson(d, type);
                        }
                    } else {
                        String code = obj.has("error") ? obj.get("error").getAsString() : "server_error";
                        error = new ApiError(code, response.code());
                    }
                } catch (Exception e) {
                    // Unparseable bodies on 5xx are reported as server_error, and below 500 as
                    // parse_error. Example: a 502 HTML page gives ("server_error", 502).
                    error = new ApiError(response.code() < 500 ? "parse_error" : "server_error", response.code());
                }
                // An auth error means the stored token is no longer accepted.
                // Bounce to signed-out so later calls stop presenting it.
                if (error != null && error.isAuthError() && Session.get(app).isLoggedIn()) {
                    // Tell the handler WHICH token this was, so it can tell a
                    // stale in-flight request apart from the current session.
                    String auth = req.header("Authorization");
                    final String used = auth != null && auth.startsWith("Bearer ")
                            ? auth.substring("Bearer ".length()) : null;
                    // The logged-in check avoids repeated expiry handling once the session is
                    // already cleared.
                    main.post(() -> App.get().onSessionExpired(used));
                }
                // Copy into finals — lambdas need effectively-final captures and
                // `data` is assigned inside a try/catch above.
                final ApiError fe = error;
                final T fd = data;
                main.post(() -> {
                    // Checked again on the main thread, so cancelling after the response arrives
                    // still suppresses the callback.
                    if (c.isCanceled()) return;
                    if (fe != null) cb.onError(fe);
                    else cb.onSuccess(fd);
                });
            }
        });
        return call;
    }

    public interface Callback<T> {
        void onSuccess(T data);
        void onError(ApiError error);
    }
}
