/*
 * Fills a school header view with the signed-in user's school name, id and logo, then refreshes
 * that school's info and logo from the server at most once per school id while the process lives.
 * bind renders at once from the session and the cached logo file, asks the "school" endpoint for
 * fresh info, saves it in the session, and downloads the logo on one background thread into a
 * per-school file. Re-rendering happens on the main thread through weak references. The static
 * refreshed set records which schools were tried, and failures remove the id so a later bind
 * retries; cachedLogo reads the same file as a small drawable.
 */
package com.mirotix.elearning.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.mirotix.elearning.R;
import com.mirotix.elearning.data.Session;
import com.mirotix.elearning.databinding.ViewSchoolHeaderBinding;
import com.mirotix.elearning.model.SchoolInfo;
import com.mirotix.elearning.model.User;
import com.mirotix.elearning.net.ApiClient;
import com.mirotix.elearning.net.ApiError;
import com.mirotix.elearning.net.ServerConfig;
import com.mirotix.elearning.util.Lang;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class SchoolHeader {

    /**
     * School ids whose refresh has started; the background thread posts its removal to the main
     * thread rather than touching this set directly.
     */
    private static final Set<Integer> refreshed = new HashSet<>();
    /**
     * One worker thread, so logo downloads run one at a time in the order they were submitted.
     */
    private static final ExecutorService io = Executors.newSingleThreadExecutor();
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * 3 MiB (3,145,728 bytes), checked against both the declared content length and the bytes
     * actually read.
     */
    private static final int MAX_LOGO_BYTES = 3 * 1024 * 1024;

    private SchoolHeader() {
    }

    /**
     * The captured user's schoolId keys the cache file, the prefs entry and the refreshed set for
     * the whole refresh, even if the session changes meanwhile.
     */
    public static void bind(final Activity activity, final ViewSchoolHeaderBinding h) {
        final User u = Session.get(activity).user();
        if (u == null) return;

        h.getRoot().setVisibility(View.VISIBLE);
        render(activity, h, u);

        // The id is marked before the request goes out, so a second bind while it is in flight
        // starts no duplicate request.
        if (refreshed.contains(u.schoolId)) return;
        refreshed.add(u.schoolId);

        // The callbacks hold the activity and its header views only weakly for re-rendering, so a
        // slow response does not keep a closed screen alive.
        final WeakReference<Activity> activityRef = new WeakReference<>(activity);
        final WeakReference<ViewSchoolHeaderBinding> headerRef = new WeakReference<>(h);
        final Context app = activity.getApplicationContext();
        ApiClient.get(activity).get("school", SchoolInfo.class,
                new ApiClient.Callback<SchoolInfo>() {
                    @Override
                    public void onSuccess(SchoolInfo s) {
                        if (s == null) return;
                        Session.get(app)
                                .updateSchool(s.nameEn, s.nameAr, s.logo);
                        // The logo callback re-renders only if the cached file actually changes;
                        // the rerender below shows the updated name right away.
                        fetchLogo(app, u.schoolId, s.logo,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        rerender(activityRef, headerRef);
                                    }
                                });
                        rerender(activityRef, headerRef);
                    }

                    @Override
                    public void onError(ApiError error) {
                        // On route_not_found the logo is fetched from logo.php by school id; that
                        // path has no "&v=" marker, so fetchLogo's cache check never skips it and
                        // it downloads each time.
                        if ("route_not_found".equals(error.code)) {
                            fetchLogo(app,
                                    u.schoolId, "logo.php?s=" + u.schoolId,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            rerender(activityRef, headerRef);
                                        }
                                    });
                        } else {
                            // Any other error forgets the id so the next bind tries again.
                            refreshed.remove(u.schoolId);
                        }
                    }
                });
    }

    /**
     * Scales the cached logo so its longer side is 40dp: at density 2.5, px is 100, and a 192x96
     * bitmap gets scale 100/192, about 0.52, giving 100x50; Math.max(1, …) keeps a very thin side
     * from rounding to zero.
     */
    public static Drawable cachedLogo(Context ctx) {
        User u = Session.get(ctx).user();
        if (u == null) return null;
        Bitmap bmp = decode(file(ctx, u.schoolId), 128);
        if (bmp == null) return null;
        int px = Math.round(40f * ctx.getResources().getDisplayMetrics().density);
        float scale = (float) px / Math.max(bmp.getWidth(), bmp.getHeight());
        Bitmap small = Bitmap.createScaledBitmap(bmp,
                Math.max(1, Math.round(bmp.getWidth() * scale)),
                Math.max(1, Math.round(bmp.getHeight() * scale)), true);
        return new BitmapDrawable(ctx.getResources(), small);
    }

    private static void rerender(WeakReference<Activity> activityRef,
                                 WeakReference<ViewSchoolHeaderBinding> headerRef) {
        Activity a = activityRef.get();
        ViewSchoolHeaderBinding h = headerRef.get();
        // Stops when the activity or binding was collected or the activity is closing, so views of
        // a dead screen are never touched.
        if (a == null || h == null || a.isFinishing() || a.isDestroyed()) return;
        User u = Session.get(a).user();
        if (u != null) render(a, h, u);
    }

    /**
     * With a cached logo it clears the tint and padding that the placeholder icon sets, so
     * switching between the two states leaves nothing behind.
     */
    private static void render(Context ctx, ViewSchoolHeaderBinding h, User u) {
        String name = Lang.schoolName(u);
        h.schoolName.setText(TextUtils.isEmpty(name) ? ctx.getString(R.string.app_name) : name);
        h.schoolId.setText(ctx.getString(R.string.school_header_id, u.schoolId));

        Bitmap bmp = decode(file(ctx, u.schoolId), 192);
        if (bmp != null) {
            h.schoolLogo.setImageTintList(null);
            h.schoolLogo.setImageBitmap(bmp);
            h.schoolLogo.setPadding(0, 0, 0, 0);
        } else {
            h.schoolLogo.setImageResource(R.drawable.ic_school);
            h.schoolLogo.setImageTintList(
                    ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.brand)));
            // 8dp of padding, e.g. 20 px at density 2.5.
            int pad = Math.round(8f * ctx.getResources().getDisplayMetrics().density);
            h.schoolLogo.setPadding(pad, pad, pad, pad);
        }
    }

    /**
     * rel is a path relative to the server base URL; done is posted to the main thread only when
     * the cached file was deleted or replaced, and prefs remember the rel that produced the
     * current file.
     */
    private static void fetchLogo(final Context app, final int schoolId, final String rel,
                                  final Runnable done) {
        final SharedPreferences prefs = app.getSharedPreferences("school_logo", Context.MODE_PRIVATE);
        final String key = "src_" + schoolId;
        final File f = file(app, schoolId);

        if (TextUtils.isEmpty(rel)) {                       // no logo — drop any stale copy
            if (f.exists() && f.delete()) main.post(done);
            prefs.edit().remove(key).apply();
            return;
        }
        // Only versioned sources (containing "&v=") are skipped, and only when the stored source
        // matches and the file exists.
        if (rel.contains("&v=") && rel.equals(prefs.getString(key, null)) && f.exists()) {
            return;                                         // this versioned source is already cached
        }

        final String url = ServerConfig.baseUrl() + "/" + rel;
        io.execute(() -> {
            Request req = new Request.Builder()
                    .url(url).header("User-Agent", ApiClient.userAgent()).get().build();
            // try-with-resources closes the response on every path, including the early returns.
            try (Response r = ApiClient.get(app).http().newCall(req).execute()) {
                if (r.code() == 404) {                      // no logo on the server — drop the cached copy
                    if (f.exists() && f.delete()) main.post(done);
                    prefs.edit().remove(key).apply();
                    return;
                }
                ResponseBody body = r.body();
                // An unknown length reports -1 and passes this check, so the length of the bytes
                // read is checked next.
                if (!r.isSuccessful() || body == null || body.contentLength() > MAX_LOGO_BYTES) return;
                byte[] bytes = body.bytes();
                if (bytes.length == 0 || bytes.length > MAX_LOGO_BYTES) return;
                // A bounds-only decode checks that the bytes form an image the platform can read
                // without allocating pixels; a nonpositive size rejects anything else.
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
                if (o.outWidth <= 0 || o.outHeight <= 0) return;
                // Writing to a .tmp file and then renaming means a reader never decodes a
                // half-written logo, and the source is recorded only after the rename succeeds.
                File tmp = new File(f.getPath() + ".tmp");
                try (FileOutputStream out = new FileOutputStream(tmp)) {
                    out.write(bytes);
                }
                if (tmp.renameTo(f)) {
                    prefs.edit().putString(key, rel).apply();
                    main.post(done);
                } else {
                    tmp.delete();
                }
            } catch (Exception e) {
                // A network or file error lets a later bind retry this school.
                main.post(() -> refreshed.remove(schoolId));
            }
        });
    }

    /**
     * Creates the "school" directory on demand, so the returned path always has a parent, though
     * the file itself may not exist.
     */
    private static File file(Context ctx, int schoolId) {
        File dir = new File(ctx.getFilesDir(), "school");
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, "logo_" + schoolId + ".img");
    }

    /**
     * Picks the largest power-of-two sample that keeps the longer side at or above targetPx: for
     * 1000 px and target 192, 500 and 250 pass and 125 fails, so sample is 4, giving 250 px;
     * returns null when the file is absent or unreadable.
     */
    private static Bitmap decode(File f, int targetPx) {
        if (!f.exists()) return null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        if (o.outWidth <= 0) return null;
        int sample = 1;
        int largest = Math.max(o.outWidth, o.outHeight);
        while (largest / (sample * 2) >= targetPx) sample *= 2;
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = sample;
        return BitmapFactory.decodeFile(f.getPath(), o2);
    }
}
