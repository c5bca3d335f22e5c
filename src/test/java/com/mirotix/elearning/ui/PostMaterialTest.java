/*
 * Runs a teacher through AddMaterialActivity, opened for result from a materials screen for class
 * 71 and course 11, against the shared test server. Before each test the teacher signs in, and the
 * device side is faked: the Docs provider answers the document picker, a camera is present and the
 * microphone is granted. add opens the form from the fab's intent, and pick feeds a chosen
 * document back. post submits, hands the result to the list, and checks that the server gained one
 * material, which the reloaded list shows first. One test posts each type, some across recreation;
 * the other covers form errors and cancelling.
 */
package com.mirotix.elearning.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mirotix.elearning.R;
import com.mirotix.elearning.TestHost;
import com.mirotix.elearning.ui.widget.VoiceRecorderControllerTest.Mic;
import com.mirotix.elearning.util.Formatters;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import edulink.stub.SchoolServer;

/** Job 10: a teacher posts each type of material from AddMaterialActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Mic.class)
public class PostMaterialTest {

    /** The document picker's source: names, with the type and size the provider tells. */
    public static class Docs extends ContentProvider {
        /**
         * Static so the provider instance Robolectric sets up sees the type and size that pick
         * sets just before each pick; the reported size is independent of the real stream, which
         * lets a 400 MiB file be checked using only 150 kB of data.
         */
        static String mime;
        static long size;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri u) { return mime; }
        /**
         * Answers every query with one row: the Uri's decoded last path segment as display name,
         * and the current size.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[]{u.getLastPathSegment(), size});
            return c;
        }
        /**
         * The picker only reads, so writes do nothing.
         */
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private SchoolServer server;
    /**
     * The materials screen, which starts the form for result and later receives that result.
     */
    private Activity list;
    /**
     * Kept so post can hand the result back to list for the same intent the form was started with.
     */
    private Intent addIntent;
    /**
     * Kept so a test can recreate the form as on rotation.
     */
    private ActivityController<AddMaterialActivity> adding;

    @BeforeClass
    public static void start() throws Exception {
        TestHost.server();
    }

    @Before
    public void openCourse() throws Exception {
        server = TestHost.server();
        TestHost.awaitServer();
        TestHost.signIn("teacher", 1207, "3001", "4321");
        Application app = RuntimeEnvironment.getApplication();
        // The device's part: a document provider, a camera and the granted microphone.
        Robolectric.setupContentProvider(Docs.class, "test.docs");
        // The capture button needs a camera feature and voice recording needs the permission, so
        // both are set before any form opens.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // As the courses screen opens a course's materials.
        list = Robolectric.buildActivity(MaterialsActivity.class, new Intent(app, MaterialsActivity.class)
                .putExtra("class_id", 71).putExtra("course_id", 11).putExtra("course_en", "Mathematics")
                .putExtra("class_name", "Grade 7 A")).setup().get();
    }

    private AddMaterialActivity add() {
        list.findViewById(R.id.fab).performClick();
        // The fab must start the form for result; its intent is kept, and the form is built from
        // it with setup, which brings it to resumed.
        addIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        adding = Robolectric.buildActivity(AddMaterialActivity.class, addIntent).setup();
        return adding.get();
    }

    /** Posts the form; the list says "posted" and reloads. Returns what the server stored. */
    private JsonObject post(AddMaterialActivity a) {
        // The new material is expected at index before in the server array, that is, appended
        // after the existing ones.
        int before = materials().size();
        a.findViewById(R.id.submit).performClick();
        TestHost.await(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The list and the form are separate controllers, so the result is passed to the list by
        // hand; that is what triggers the snackbar and the reload checked next.
        shadowOf(list).receiveResult(addIntent, Activity.RESULT_OK, null);
        snack(list, "Material posted");
        assertEquals(before + 1, materials().size());
        JsonObject m = materials().get(before).getAsJsonObject();
        // The reload lists it first.
        TestHost.await(() -> {
            // The reload may not be bound yet, so the wait retries until row 0 exists and carries
            // the new title.
            View row = TeacherHomeTest.row(list, 0);
            return row != null && m.get("title").getAsString().equals(TeacherHomeTest.text(row, R.id.title));
        });
        return m;
    }

    private JsonArray materials() { return server.data.getAsJsonArray("materials"); }

    /** Picks a 150 kB document (the provider may tell another size). */
    private void pick(AddMaterialActivity a, String name, String mime, long size) {
        // The name is encoded into the Uri so spaces survive, and the provider decodes it back as
        // the display name; every open of the Uri gets a fresh stream of the same 150 kB.
        Uri uri = Uri.parse("content://test.docs/" + Uri.encode(name));
        Docs.mime = mime;
        Docs.size = size;
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes(150_000)));
        a.findViewById(R.id.pick_file).performClick();
        // The button must ask for ACTION_OPEN_DOCUMENT; the picked Uri then comes back as the
        // result's data.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // Byte i is i×31 cut to 8 bits, e.g. i = 9 gives 279 and so 23; the pattern repeats every
        // 256 bytes, and regenerating it lets a stored file be compared byte for byte.
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 31);
        return b;
    }

    static String text(Activity a, int id) { return TeacherHomeTest.text(a.getWindow().getDecorView(), id); }

    static void type(Activity a, int id, String s) { ((EditText) a.findViewById(id)).setText(s); }

    /** Waits until the screen's snackbar says this. */
    static void snack(Activity a, String s) {
        TestHost.await(() -> {
            // Each poll advances the main looper 100 ms so the snackbar can appear, and only a
            // match on the snackbar's own text view counts, not other views holding the same
            // words.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            java.util.ArrayList<View> found = new java.util.ArrayList<>();
            a.getWindow().getDecorView().findViewsWithText(found, s, View.FIND_VIEWS_WITH_TEXT);
            for (View v : found) if (v.getId() == com.google.android.material.R.id.snackbar_text) return true;
            return false;
        });
        // Let it time out, as a user waits before the next action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    /**
     * Advances the main looper by ms milliseconds of simulated time.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Selects a word of the editor and formats it with a button (and the item its list offers). */
    static void format(Activity a, String word, int button, int item) {
        EditText ed = a.findViewById(R.id.rich_editor);
        // Selects the first occurrence of word, so the same word must not appear earlier; item is
        // negative for buttons that open no list.
        int at = ed.getText().toString().indexOf(word);
        ed.setSelection(at, at + word.length());
        a.findViewById(button).performClick();
        if (item >= 0) ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

    @Test
    public void postsEachType() throws Exception {
        AddMaterialActivity a = add();
        pick(a, "Week 3 notes.pdf", "application/pdf", 150_000);
        // The info shows the name with its size formatted by Formatters.size, and the title
        // defaults to the name without its extension.
        assertEquals("Week 3 notes.pdf (" + Formatters.size(a, 150_000) + ")", text(a, R.id.file_info));
        assertEquals("Week 3 notes", text(a, R.id.title_input));
        JsonObject m = post(a);
        // The progress bar is read after the form has finished and must show the full 100.
        assertEquals(100, ((LinearProgressIndicator) a.findViewById(R.id.upload_progress)).getProgress());
        assertEquals("file", m.get("type").getAsString());
        assertEquals("Week 3 notes", m.get("title").getAsString());
        assertEquals("Week 3 notes.pdf", m.get("original_name").getAsString());
        assertEquals("application/pdf", m.get("mime_type").getAsString());
        assertArrayEquals(bytes(150_000), server.files.get(m.get("id").getAsInt()));

        a = add();
        a.findViewById(R.id.capture).performClick();
        Intent cam = shadowOf(a).getNextStartedActivityForResult().intent;
        // EXTRA_OUTPUT says where the camera must write; the test writes 40 kB under the cache's
        // camera folder with that Uri's last segment as file name, then returns RESULT_OK with no
        // data, so the form must read the photo from the file it asked for.
        Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera app writes the photo where it was asked to.
        Files.write(new File(new File(a.getCacheDir(), "camera"), out.getLastPathSegment()).toPath(), bytes(40_000));
        shadowOf(a).receiveResult(cam, Activity.RESULT_OK, null);
        // A photo gets a default title starting with "Photo ".
        assertTrue(text(a, R.id.title_input).startsWith("Photo "));
        m = post(a);
        assertEquals("image/jpeg", m.get("mime_type").getAsString());
        assertArrayEquals(bytes(40_000), server.files.get(m.get("id").getAsInt()));

        // A recorded video stays chosen, in video mode, when the screen is recreated (rotation).
        a = add();
        a.findViewById(R.id.chip_type_video).performClick();
        a.findViewById(R.id.capture).performClick();
        cam = shadowOf(a).getNextStartedActivityForResult().intent;
        out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(new File(a.getCacheDir(), "camera"), out.getLastPathSegment()).toPath(), bytes(60_000));
        shadowOf(a).receiveResult(cam, Activity.RESULT_OK, null);
        // recreate returns the same controller with a new activity, so a is reassigned and the
        // checks run on the new screen.
        a = adding.recreate().get();
        assertTrue(text(a, R.id.file_info).startsWith(out.getLastPathSegment()));
        m = post(a);
        assertEquals("video", m.get("type").getAsString());
        assertArrayEquals(bytes(60_000), server.files.get(m.get("id").getAsInt()));

        a = add();
        a.findViewById(R.id.chip_type_link).performClick();
        type(a, R.id.title_input, "Fractions explained");
        type(a, R.id.url_input, "https://example.org/fractions");
        m = post(a);
        // A plain web address is stored as type link together with its url.
        assertEquals("link", m.get("type").getAsString());
        assertEquals("https://example.org/fractions", m.get("url").getAsString());
        a = add();
        a.findViewById(R.id.chip_type_link).performClick();
        type(a, R.id.title_input, "Fractions song 2");
        type(a, R.id.url_input, "https://youtu.be/fractions02");
        // A short video-site address is stored as type youtube, and the list row's meta line
        // starts with that type's label.
        assertEquals("youtube", post(a).get("type").getAsString());
        assertTrue(TeacherHomeTest.text(TeacherHomeTest.row(list, 0), R.id.meta)
                .startsWith(a.getString(R.string.type_youtube)));

        a = add();
        a.findViewById(R.id.chip_type_text).performClick();
        type(a, R.id.title_input, "Homework");
        // Each word gets one tool; Clear is first bolded and then cleared, so the expected HTML
        // leaves it plain, while size item 2 and colour and font items 1 give the big, font color
        // and font face tags expected below.
        type(a, R.id.rich_editor, "Bold Italic Under Strike Big Red Serif Clear");
        format(a, "Bold", R.id.btn_bold, -1);
        format(a, "Italic", R.id.btn_italic, -1);
        format(a, "Under", R.id.btn_underline, -1);
        format(a, "Strike", R.id.btn_strike, -1);
        format(a, "Big", R.id.btn_size, 2);
        format(a, "Red", R.id.btn_color, 1);
        format(a, "Serif", R.id.btn_font, 1);
        format(a, "Clear", R.id.btn_bold, -1);
        format(a, "Clear", R.id.btn_clear_format, -1);
        m = post(a);
        assertEquals("text", m.get("type").getAsString());
        assertEquals("<b>Bold</b> <i>Italic</i> <u>Under</u> <s>Strike</s> <big>Big</big> "
                + "<font color=\"#D32F2F\">Red</font> <font face=\"serif\">Serif</font> Clear",
                m.get("body_html").getAsString());

        a = add();
        a.findViewById(R.id.chip_type_voice).performClick();
        a.findViewById(R.id.btn_record).performClick();
        // The status text follows each step: recording, paused, and then ready to post once the
        // second Record click stops.
        assertEquals("Recording…", text(a, R.id.voice_status));
        File clip = Mic.clip;
        idle(2000);
        a.findViewById(R.id.btn_pause).performClick();
        assertEquals("Paused", text(a, R.id.voice_status));
        idle(5000);
        a.findViewById(R.id.btn_pause).performClick();
        idle(1000);
        a.findViewById(R.id.btn_record).performClick();
        assertEquals("Ready to post", text(a, R.id.voice_status));
        // The timer counts only recording time: 2 s, then 5 s paused that do not count, then 1 s,
        // giving 00:03.
        assertEquals("00:03", text(a, R.id.voice_timer));
        // Gives the shadow media player a 3000 ms duration for the clip's path so the preview can
        // start; the button then reads Pause, and a second click pauses it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        a.findViewById(R.id.btn_play_preview).performClick();
        assertEquals(a.getString(R.string.pause), text(a, R.id.btn_play_preview));
        a.findViewById(R.id.btn_play_preview).performClick();
        a.findViewById(R.id.btn_discard).performClick();
        // Discarding deletes the clip file and resets the status.
        assertFalse(clip.exists());
        assertEquals("Tap Record to start", text(a, R.id.voice_status));
        a.findViewById(R.id.btn_record).performClick();
        clip = Mic.clip;
        idle(2000);
        a.findViewById(R.id.btn_record).performClick();
        // The finished note survives the screen's recreation (rotation).
        a = adding.recreate().get();
        // After recreation, the two-second note is still ready; posting it stores a default title,
        // 2000 ms, mp4 audio and the microphone shadow's bytes, and removes the local clip.
        assertEquals("Ready to post", text(a, R.id.voice_status));
        m = post(a);
        assertEquals("voice", m.get("type").getAsString());
        assertEquals("Voice note", m.get("title").getAsString());
        assertEquals(2000, m.get("duration_ms").getAsLong());
        assertEquals("audio/mp4", m.get("mime_type").getAsString());
        assertArrayEquals(Mic.bytes(), server.files.get(m.get("id").getAsInt()));
        assertFalse(clip.exists());

        // A student of the class finds it in the notifications center and opens it from there.
        TestHost.signIn("student", 1207, "20230001", "1234");
        NotificationsActivity n = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        RecyclerView nl = n.findViewById(R.id.list);
        // Only the first six rows are searched; each whose title ends with Voice note is tapped,
        // and the first activity started must open the posted material's id.
        TestHost.await(() -> NotificationsTest.rows(nl) == 10);
        for (int i = 0; i < 6; i++)
            if (TeacherHomeTest.text(NotificationsTest.row(nl, i), R.id.title).endsWith("Voice note")) NotificationsTest.tap(nl, i);
        assertEquals(m.get("id").getAsInt(), shadowOf(n).getNextStartedActivity().getIntExtra("open_material_id", 0));
    }

    @Test
    public void formChecksProgressAndCancel() throws Exception {
        AddMaterialActivity a = add();
        a.findViewById(R.id.submit).performClick();
        // The checks are reached in order: an empty title fails first, then a missing file, then
        // the size, then the type.
        assertEquals("Title is required", ((TextInputLayout) a.findViewById(R.id.til_title)).getError());
        type(a, R.id.title_input, "Notes");
        a.findViewById(R.id.submit).performClick();
        snack(a, "Choose a file first.");
        // 400 × 1024 × 1024 = 419,430,400 bytes, reported only by the provider, which the error
        // message sets against a limit of 300.
        long big = 400L * 1024 * 1024;
        pick(a, "Big.pdf", "application/pdf", big);
        a.findViewById(R.id.submit).performClick();
        snack(a, a.getString(R.string.err_file_too_big, Formatters.size(a, big), 300));
        pick(a, "setup.exe", "application/x-msdownload", 150_000);
        a.findViewById(R.id.submit).performClick();
        snack(a, "This file type is not allowed.");

        a.findViewById(R.id.chip_type_link).performClick();
        // An empty link sets the field's error; text with no http or https scheme is caught on the
        // next submit and shown in a snackbar.
        a.findViewById(R.id.submit).performClick();
        assertEquals("Enter a valid link (http or https).", ((TextInputLayout) a.findViewById(R.id.til_url)).getError());
        type(a, R.id.url_input, "example dot org");
        a.findViewById(R.id.submit).performClick();
        snack(a, "Enter a valid link (http or https).");

        a.findViewById(R.id.chip_type_text).performClick();
        a.findViewById(R.id.submit).performClick();
        // An empty text body is refused as well.
        snack(a, "Write some text first.");

        // While the server has not answered, the dialog shows the sent part; Cancel keeps the form.
        a.findViewById(R.id.chip_type_file).performClick();
        pick(a, "Week 4 notes.pdf", "application/pdf", 150_000);
        // Holding the server object's monitor keeps the upload unanswered, so the dialog stays on
        // its last stage while Cancel is pressed and the cancelled message is seen; the monitor is
        // released only afterwards.
        synchronized (server) {
            a.findViewById(R.id.submit).performClick();
            TestHost.await(() -> ShadowDialog.getLatestDialog() != null && "Finishing upload…".equals(
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.loading_text)).getText().toString()));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            snack(a, "Upload cancelled");
        }
        // After cancelling, the form can be submitted again and stays open.
        assertTrue(a.findViewById(R.id.submit).isEnabled());
        assertFalse(a.isFinishing());
    }
}
