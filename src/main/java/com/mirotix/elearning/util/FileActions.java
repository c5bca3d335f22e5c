/*
 * Fetches a material's file into an app-private cache directory, then hands that file to other
 * apps or copies it to device storage. download checks allowed(), reuses a cached copy whose
 * length matches the recorded size, or else streams the body on the shared executor into a ".part"
 * file. It posts progress and the result back through the main-thread handler. The File given to
 * Done is the staged copy that open, share and saveToDevice take as input. Saves run on the same
 * single-thread executor as downloads, so they queue behind one another.
 */
package com.mirotix.elearning.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.mirotix.elearning.R;
import com.mirotix.elearning.data.Session;
import com.mirotix.elearning.databinding.DialogProgressBinding;
import com.mirotix.elearning.log.EventLogger;
import com.mirotix.elearning.model.Material;
import com.mirotix.elearning.net.ApiClient;
import com.mirotix.elearning.ui.LoadingDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a material's file with a progress dialog, then lets the user
 * open it in another app, share it, or save a copy to the device.
 *
 * <ul>
 *   <li><b>Open / share</b> stage the file in the internal cache and hand an
 *       {@code ACTION_VIEW} / {@code ACTION_SEND} intent to another app through
 *       {@link FileProvider}.</li>
 *   <li><b>Save to device</b> uses {@code MediaStore.Downloads} on API 29+;
 *       on older versions it writes to the app's external downloads directory.</li>
 *   <li><b>Voice</b> materials cannot be shared, and students cannot download them.</li>
 * </ul>
 */
public final class FileActions {

    private FileActions() {}

    /**
     * One background thread for every download and save, so a second request waits until the first
     * finishes.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Posts progress, dismissals, toasts and callbacks back onto the UI thread, since the views
     * may only be touched there.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** True iff this material's file can be fetched and opened/shared/saved at all. */
    public static boolean allowed(Activity a, Material m) {
        // A material without a file, or one the server marks as not downloadable, is refused for
        // every role.
        if (!m.hasFile() || !m.canDownload) return false;
        // Students may not download voice messages.
        if (m.isVoice() && Session.get(a).isStudent()) return false;
        return true;
    }

    /* ------------------------------------------------------------------ */
    /* Download                                                            */
    /* ------------------------------------------------------------------ */

    private static File cacheFile(Activity a, Material m) {
        // mkdirs runs on each call, and its result is ignored because an existing directory is the
        // normal case.
        File dir = new File(a.getCacheDir(), "materials");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        // Path separators and other reserved filename characters become '_', so "a/b:c.pdf" is
        // stored as "a_b_c.pdf". A null name becomes "file_<id>".
        String safeName = m.originalName != null
                ? m.originalName.replaceAll("[\\\\/:*?\"<>|]", "_")
                : "file_" + m.id;
        // The id prefix keeps two materials with the same original name apart, for example
        // "42_report.pdf" and "43_report.pdf". saveToDevice strips this prefix again.
        return new File(dir, m.id + "_" + safeName);
    }

    /**
     * Runs on the main thread after a network download, but synchronously on the caller's thread
     * when the cached copy is reused.
     */
    public interface Done {
        void onFile(File f);
    }

    /** Downloads the material file with a progress dialog, then invokes done. */
    public static void download(Activity a, Material m, Done done) {
        // Every refusal by allowed() shows this same toast, whatever its cause, and done is never
        // called.
        if (!allowed(a, m)) {
            Toast.makeText(a, R.string.err_voice_download_forbidden, Toast.LENGTH_LONG).show();
            return;
        }
        File dest = cacheFile(a, m);
        // A cached file is reused only when fileSize is known and matches exactly. For example,
        // 2048 recorded bytes and a 2048-byte file skip the dialog entirely. A null fileSize
        // always downloads again.
        if (dest.exists() && m.fileSize != null && dest.length() == m.fileSize) {
            done.onFile(dest);
            return;
        }

        DialogProgressBinding pb = DialogProgressBinding.inflate(LayoutInflater.from(a));
        // Falls back to the title when there is no original file name.
        String name = m.originalName != null ? m.originalName : m.title;
        pb.progressText.setText(a.getString(R.string.downloading_name, name));

        // The dialog's cancel button cancels this call.
        Call call = ApiClient.get(a).http().newCall(
                ApiClient.get(a).request("materials/" + m.id + "/download").get().build());

        // The dialog is not cancelable, so the negative button is the only way out while the
        // download runs.
        AlertDialog dlg = new MaterialAlertDialogBuilder(a)
                .setView(pb.getRoot())
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, (d, w) -> call.cancel())
                .show();

        IO.execute(() -> {
            boolean ok = false;
            // The body goes to "<dest>.part" and is renamed only after the stream ends, so dest
            // holds just complete files, which the length check above relies on.
            File tmp = new File(dest.getPath() + ".part");
            try (Response r = call.execute()) {
                ResponseBody body = r.body();
                if (r.isSuccessful() && body != null) {
                    // contentLength() is -1 when the length is unknown. Then total > 0 fails and
                    // no progress is ever posted.
                    long total = body.contentLength();
                    try (InputStream in = body.byteStream();
                         OutputStream out = new FileOutputStream(tmp)) {
                        byte[] buf = new byte[64 * 1024];
                        long received = 0;
                        int n, lastPct = -1;
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                            received += n;
                            if (total > 0) {
                                // The product is computed in long before the cast. For example,
                                // 1,500,000 of 3,000,000 bytes gives 50.
                                int pct = (int) (received * 100 / total);
                                // A post happens only when the whole percent changes, so there are
                                // at most 101 posts however many 64 KB chunks arrive.
                                if (pct != lastPct) {
                                    lastPct = pct;
                                    MAIN.post(() -> {
                                        pb.progressBar.setIndeterminate(false);
                                        pb.progressBar.setProgressCompat(pct, true);
                                    });
                                }
                            }
                        }
                    }
                    // Success requires a 2xx response with a body and a successful rename.
                    // Anything else leaves ok false.
                    ok = tmp.renameTo(dest);
                }
            } catch (IOException ignored) {
                // cancelled or network — handled below
            }
            // Copied into an effectively final local so the main-thread lambda can capture it.
            boolean success = ok;
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();

            // This lambda has to handle both the success and the failure path.
            MAIN.post(() -> {
                // A finishing or destroyed (as after a rotation) activity gets no dismiss, toast
                // or callback.
                if (a.isFinishing() || a.isDestroyed()) return;
                // The dialog closes before done runs, so the callback may open its own UI.
                dlg.dismiss();
                if (success) {
                    done.onFile(dest);
                } else if (!call.isCanceled()) {
                    Toast.makeText(a, R.string.err_download_failed, Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    /* ------------------------------------------------------------------ */
    /* Open / share                                                        */
    /* ------------------------------------------------------------------ */

    private static Uri uriFor(Activity a, File f) {
        // FileProvider throws IllegalArgumentException when this authority is not configured or
        // the file lies outside its configured paths.
        return FileProvider.getUriForFile(a, a.getPackageName() + ".files", f);
    }

    private static String mime(Material m) {
        // A missing MIME type falls back to a generic binary type.
        return m.mimeType != null ? m.mimeType : "application/octet-stream";
    }

    /**
     * The read-URI grant lets the chosen app read the content URI without any storage permission.
     */
    public static void open(Activity a, Material m, File f) {
        Intent view = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uriFor(a, f), mime(m))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            a.startActivity(Intent.createChooser(view, a.getString(R.string.open_with)));
            // The event is logged only when startActivity returns without throwing.
            EventLogger.get(a).log("file_open", m);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(a, R.string.err_no_app_to_open, Toast.LENGTH_LONG).show();
        }
    }

    public static void share(Activity a, Material m, File f) {
        // The shareability check is separate from allowed(), so a file already downloaded can
        // still be refused for sharing here.
        if (!m.isShareable()) {
            Toast.makeText(a, R.string.voice_cannot_share, Toast.LENGTH_LONG).show();
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType(mime(m))
                .putExtra(Intent.EXTRA_STREAM, uriFor(a, f))
                .putExtra(Intent.EXTRA_SUBJECT, m.title)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        a.startActivity(Intent.createChooser(send, a.getString(R.string.share_via)));
        EventLogger.get(a).log("file_share", m);
    }

    /* ------------------------------------------------------------------ */
    /* Save to device (Downloads)                                          */
    /* ------------------------------------------------------------------ */

    public static void saveToDevice(Activity a, Material m, File src) {
        // A refused material returns here with no toast and no dialog.
        if (!allowed(a, m)) return;
        LoadingDialog dlg = LoadingDialog.show(a, R.string.saving_to_device);
        IO.execute(() -> {
            boolean ok = false;
            // Only the first '_' is cut, which is the id separator, so "42_my_notes.pdf" becomes
            // "my_notes.pdf". A name without '_' gives indexOf -1, and substring(0) keeps the
            // whole name.
            String name = src.getName();
            // Strip the "<id>_" prefix used for the cache file.
            name = name.substring(name.indexOf('_') + 1);

            try {
                // Q is API 29, the first level where MediaStore.Downloads and RELATIVE_PATH exist.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver resolver = a.getContentResolver();
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
                    cv.put(MediaStore.Downloads.MIME_TYPE, mime(m));
                    // The file lands in an app-named subfolder of the shared Downloads collection.
                    cv.put(MediaStore.Downloads.RELATIVE_PATH,
                            Environment.DIRECTORY_DOWNLOADS + "/"
                                    + a.getString(R.string.app_name));
                    Uri uri = resolver.insert(
                            MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                    // When insert returns null, nothing is copied, ok stays false and the failure
                    // toast is shown.
                    if (uri != null) {
                        try (InputStream in = new FileInputStream(src);
                             OutputStream out = resolver.openOutputStream(uri)) {
                            copy(in, out);
                            ok = true;
                        } catch (IOException e) {
                            // A failed copy leaves no empty or partial file in Downloads.
                            resolver.delete(uri, null, null);
                            // The exception is rethrown after the cleanup so that the outer catch
                            // marks the save as failed.
                            throw e;
                        }
                    }
                } else {
                    // getExternalFilesDir returns null when shared storage is unavailable, which
                    // reports failure.
                    File dir = a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    if (dir != null) {
                        try (InputStream in = new FileInputStream(src);
                             OutputStream out = new FileOutputStream(new File(dir, name))) {
                            copy(in, out);
                            ok = true;
                        }
                    }
                }
            } catch (IOException | IllegalArgumentException ignored) {
                ok = false;
            }
            boolean success = ok;
            // Dismiss and toast always run. The event is logged only on success.
            MAIN.post(() -> {
                dlg.dismiss();
                Toast.makeText(a, success ? R.string.saved_to_downloads : R.string.err_save_failed,
                        Toast.LENGTH_LONG).show();
                if (success) {
                    EventLogger.get(a).log("file_save", m);
                }
            });
        });
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // openOutputStream can return null. Throwing here sends that case through the
        // delete-and-rethrow path above.
        if (out == null) throw new IOException("no output");
        byte[] buf = new byte[64 * 1024];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
    }

    /** Removes all staged cache files. */
    public static void clearCache(Activity a) {
        File dir = new File(a.getCacheDir(), "materials");
        // listFiles returns null when the directory was never created, and then nothing is
        // deleted. Only direct entries are removed, .part leftovers included.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) //noinspection ResultOfMethodCallIgnored
                f.delete();
        }
    }
}
