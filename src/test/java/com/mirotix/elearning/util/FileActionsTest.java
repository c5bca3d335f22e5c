/*
 * Exercises FileActions against the test school server that TestHost starts once per class. It
 * covers who may download a material, reuse of a cached download, a download that ends after its
 * activity is destroyed, and a save to a media store that refuses the insert. Each test signs in
 * through as(), which waits for the server, restarts the session and returns a fresh Activity with
 * the app theme. Material fixtures carry only id, type and the download flag, plus a size where
 * caching is tested.
 */
package com.mirotix.elearning.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import com.mirotix.elearning.R;
import com.mirotix.elearning.TestHost;
import com.mirotix.elearning.model.Material;
import com.mirotix.elearning.net.ServerConfigTest;
import com.mirotix.elearning.ui.PostMaterialTest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileActionsTest {
    @BeforeClass public static void server() throws Exception { TestHost.server(); }

    /**
     * Each call restarts and signs in again, so a later as() call replaces the session of an
     * earlier one.
     */
    private static Activity as(String type, String user, String pw) throws Exception {
        TestHost.awaitServer();
        TestHost.restart();
        TestHost.signIn(type, 1207, user, pw);
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        a.setTheme(R.style.Theme_App);
        shadowOf(a.getContentResolver()).setNextDatabaseIdForInserts(0);
        // Downloads item 1 is given an in-memory output stream, so content written to that uri
        // goes to a byte buffer.
        shadowOf(a.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), new ByteArrayOutputStream());
        return a;
    }

    private static Material m(int id, String type, boolean canDownload) {
        Material m = new Material();
        m.id = id;
        m.type = type;
        m.canDownload = canDownload;
        return m;
    }

    @Test
    public void allowedNeedsAFileTheFlagAndNoStudentVoice() throws Exception {
        Activity a = as("student", "20230001", "1234");
        assertTrue(FileActions.allowed(a, m(110, "file", true)));
        assertFalse(FileActions.allowed(a, m(110, "file", false)));
        assertFalse(FileActions.allowed(a, m(112, "link", true)));
        assertFalse(FileActions.allowed(a, m(113, "voice", true)));
        assertTrue(FileActions.allowed(as("teacher", "3001", "4321"), m(113, "voice", true)));
    }

    @Test
    public void aCachedFileOfTheKnownSizeIsReusedUnderItsFallbackName() throws Exception {
        Activity a = as("student", "20230001", "1234");
        Material m = m(110, "file", true);
        // The Material has no file name, so the test expects the cache path
        // materials/<id>_file_<id>, here 110_file_110, under the cache dir.
        File cached = new File(a.getCacheDir(), "materials/110_file_110");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[3]);
        // The size matches the 3 bytes on disk. got[0] is read right after download returns, so
        // the test expects the cached file to be handed back at once.
        m.fileSize = 3L;
        File[] got = new File[1];
        FileActions.download(a, m, f -> got[0] = f);
        assertEquals(cached, got[0]);
    }

    @Test
    public void aDownloadEndingAfterItsScreenWasDestroyedCallsNothingThere() throws Exception {
        as("student", "20230001", "1234");
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
        c.get().setTheme(R.style.Theme_App);
        File dest = new File(c.get().getCacheDir(), "materials/110_file_110");
        // Removing any earlier copy makes the file's appearance a signal that this download has
        // finished.
        dest.delete();
        File[] got = new File[1];
        // Rotated while the file downloads.
        synchronized (TestHost.server()) {
            FileActions.download(c.get(), m(110, "file", true), f -> got[0] = f);
            c.pause().stop().destroy();
        }
        // Waits for the file, then lets pending work settle; got[0] staying null means the
        // callback never ran for the destroyed activity.
        TestHost.await(dest::exists);
        ServerConfigTest.settle();
        assertNull(got[0]);
    }

    /** The device's media store, refusing a MIME type it does not know. */
    public static class PickyMediaStore extends PostMaterialTest.Docs {
        /**
         * Refuses every insert, whatever the uri or values, with the exception a media store gives
         * for an unknown MIME type.
         */
        @Override public Uri insert(Uri u, ContentValues v) { throw new IllegalArgumentException("Unsupported MIME type"); }
    }

    @Test
    public void aSaveTheMediaStoreRefusesClosesTheDialogAsAFailure() throws Exception {
        Activity a = as("student", "20230001", "1234");
        // Registered under MediaStore's authority, so media store inserts made by FileActions
        // reach this provider.
        Robolectric.setupContentProvider(PickyMediaStore.class, MediaStore.AUTHORITY);
        File f = new File(a.getCacheDir(), "108_numbers.wav");
        Files.write(f.toPath(), new byte[3]);
        FileActions.saveToDevice(a, m(108, "file", true), f);
        // Waits for the save-failed toast, then expects the progress dialog to be closed rather
        // than left showing.
        TestHost.await(() -> a.getString(R.string.err_save_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
