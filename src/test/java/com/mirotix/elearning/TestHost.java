package com.mirotix.elearning;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mirotix.elearning.data.Session;
import com.mirotix.elearning.model.User;
import com.mirotix.elearning.net.ApiClient;
import com.mirotix.elearning.net.ServerConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import edulink.stub.SchoolServer;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Test support: the stand-in school server published through the Remote Config stand-in (call
 * {@link #server()} from @BeforeClass, before the app starts), waiting on the app's background
 * work, and a launch from the manifest's launcher as a phone does it.
 */
public final class TestHost {
    private static SchoolServer server;
    private static String owner;

    private TestHost() {}

    /** The calling test class's server: each test class gets a new one from the seed. */
    public static synchronized SchoolServer server() throws Exception {
        String caller = "";
        for (StackTraceElement e : new Throwable().getStackTrace()) {
            Class<?> c = Class.forName(e.getClassName(), false, TestHost.class.getClassLoader());
            if (c.isAnnotationPresent(org.junit.runner.RunWith.class)) {
                caller = c.getName();
                break;
            }
        }
        if (server == null || !caller.equals(owner)) {
            if (server != null) server.stop();
            server = SchoolServer.start(0);
            owner = caller;
            publish(ServerConfig.PARAM, server.baseUrl());
        }
        return server;
    }

    /** What the Remote Config server holds for the app: one parameter, or none for null. */
    public static void publish(String key, String value) throws IOException {
        File f = new File("target/remote-config.properties");
        Properties p = new Properties();
        if (value != null) p.setProperty(key, value);
        try (Writer w = new FileWriter(f)) { p.store(w, null); }
        System.setProperty("remoteconfig.published", f.getAbsolutePath());
    }

    /** Runs the main looper until the condition holds (30 s at most). */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Waits until the app has adopted the stub server's address. */
    public static void awaitServer() {
        await(() -> ServerConfig.baseUrl().equals(server.baseUrl()));
    }

    /** A new process: the app's singletons are made again from what is stored. */
    public static void restart() throws Exception {
        for (Class<?> c : new Class<?>[] {Session.class, ApiClient.class, com.mirotix.elearning.log.EventLogger.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Field refreshed = com.mirotix.elearning.ui.SchoolHeader.class.getDeclaredField("refreshed");
        refreshed.setAccessible(true);
        ((java.util.Set<?>) refreshed.get(null)).clear();
        Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
        Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        snackbars.setAccessible(true);
        snackbars.set(null, null);
    }

    /** Signs in through the server's auth/login and saves the session, as the login screen does. */
    public static User signIn(String type, int school, String username, String password) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        JsonObject body = new JsonObject();
        body.addProperty("user_type", type);
        body.addProperty("school_id", school);
        body.addProperty("username", username);
        body.addProperty("password", password);
        Request req = new Request.Builder().url(ApiClient.url("auth/login"))
                .post(RequestBody.create(body.toString(), MediaType.get("application/json"))).build();
        try (Response r = ApiClient.get(ctx).http().newCall(req).execute()) {
            JsonObject data = JsonParser.parseString(r.body().string()).getAsJsonObject().getAsJsonObject("data");
            User u = ApiClient.get(ctx).gson().fromJson(data.get("user"), User.class);
            Session.get(ctx).save(data.get("token").getAsString(), u);
            return u;
        }
    }

    /** Starts the activity that the manifest's launch intent names, and the screen it opens. */
    public static Activity launch() {
        Context ctx = RuntimeEnvironment.getApplication();
        return follow(start(ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName())));
    }

    /** Starts, and returns, the activity that |from| started last. */
    public static Activity follow(Activity from) {
        return start(shadowOf(from).getNextStartedActivity());
    }

    private static Activity start(Intent next) {
        try {
            Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(c, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
