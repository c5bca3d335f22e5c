/*
 * Tests materials screens for one student and one teacher, each signed in through Learn in a new
 * process. The first test pages through the Mathematics list, filters it by type and checks where
 * a tap leads: a viewer or player activity, or an ACTION_VIEW on the stored link. It also checks
 * the empty, forbidden and retry states, and a material opened by id. The second downloads a file
 * to the cache, then shares it and saves it to Downloads. It checks which menu entries each type
 * offers, and lets the teacher delete a material both in the list and on the server. open()
 * consumes the start it reads, so each tap's intent is read once.
 */
package com.mirotix.elearning.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.mirotix.elearning.R;
import com.mirotix.elearning.TestHost;
import com.mirotix.elearning.model.Material;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MaterialsTest {
    @BeforeClass public static void server() throws Exception { TestHost.server(); }

    /**
     * Taps the row and takes the activity start it caused off Robolectric's queue.
     */
    private static Intent open(MaterialsActivity a, String title) {
        Learn.row(a.findViewById(R.id.list), title).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * The material travels as the Serializable "material" extra; its id shows which one was
     * opened.
     */
    private static int id(Intent i) { return ((Material) i.getSerializableExtra("material")).id; }

    @Test
    public void pagesFiltersStatesAndOpensEachType() throws Exception {
        Learn.signIn("student", "20230001", "1234");
        MaterialsActivity a = Learn.maths(71);
        RecyclerView list = a.findViewById(R.id.list);
        // The first page holds 10 items. A long scroll loads further pages until the adapter holds
        // every material the server has for class 71's Mathematics.
        assertEquals(10, list.getAdapter().getItemCount());
        list.scrollBy(0, 20_000);
        TestHost.await(() -> list.getAdapter().getItemCount() == Learn.count());

        // Each chip narrows the list to the given types; the link chip covers both "link" and
        // "youtube".
        Learn.chip(a, R.id.chip_text, "text");
        assertEquals(TextViewerActivity.class.getName(), open(a, "Chapter 3 summary").getComponent().getClassName());
        Learn.chip(a, R.id.chip_voice, "voice");
        assertEquals(PlayerActivity.class.getName(), open(a, "Homework explanation").getComponent().getClassName());
        Learn.chip(a, R.id.chip_video, "video");
        assertEquals(PlayerActivity.class.getName(), open(a, "Adding fractions").getComponent().getClassName());
        Learn.chip(a, R.id.chip_link, "link", "youtube");
        Intent i = open(a, "Fractions practice");
        // A link opens outside the app as an ACTION_VIEW on its stored URL.
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://www.khanacademy.org/math/arithmetic/fraction-arithmetic", i.getDataString());
        assertEquals("https://www.youtube.com/watch?v=fractions01", open(a, "Fractions song").getDataString());
        Learn.chip(a, R.id.chip_file, "file");
        assertEquals(PlayerActivity.class.getName(), open(a, "Numbers read aloud").getComponent().getClassName());

        // Course 14 of the same class shows the empty text with no retry, since the load did not
        // fail.
        Intent course = new Intent().putExtra("class_id", 71).putExtra("course_id", 14).putExtra("course_en", "English");
        MaterialsActivity empty = Robolectric.buildActivity(MaterialsActivity.class, course).setup().get();
        Learn.settle(empty);
        assertEquals(a.getString(R.string.empty_materials), ((TextView) empty.findViewById(R.id.empty_text)).getText().toString());
        assertEquals(View.GONE, empty.findViewById(R.id.retry).getVisibility());
        // Class 82 refuses this student. The error text comes with a retry button, and retrying
        // shows progress, then fails again and leaves retry shown.
        MaterialsActivity other = Robolectric.buildActivity(MaterialsActivity.class,
                new Intent(course).putExtra("class_id", 82).putExtra("course_id", 11)).setup().get();
        Learn.settle(other);
        assertEquals(a.getString(R.string.err_forbidden), ((TextView) other.findViewById(R.id.empty_text)).getText().toString());
        other.findViewById(R.id.retry).performClick();
        assertEquals(View.VISIBLE, other.findViewById(R.id.progress).getVisibility());
        Learn.settle(other);
        assertEquals(View.VISIBLE, other.findViewById(R.id.retry).getVisibility());

        // With open_material_id the screen opens that material itself once the list has loaded,
        // and the started intent carries material 114.
        MaterialsActivity notified = Robolectric.buildActivity(MaterialsActivity.class,
                new Intent(course).putExtra("course_id", 11).putExtra("open_material_id", 114)).setup().get();
        TestHost.await(() -> shadowOf(notified).peekNextStartedActivity() != null);
        assertEquals(114, id(shadowOf(notified).getNextStartedActivity()));
    }

    @Test
    public void downloadsOpensSharesSavesAndTeacherDeletes() throws Exception {
        Learn.signIn("student", "20230001", "1234");
        MaterialsActivity a = Learn.maths(71);
        RecyclerView list = a.findViewById(R.id.list);
        Learn.chip(a, R.id.chip_file, "file");
        Learn.row(list, "Fractions worksheet").performClick();
        // Tapping a file starts a download shown in a progress dialog that names the file, then
        // starts a chooser wrapping an ACTION_VIEW intent.
        TestHost.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        TextView progress = ShadowDialog.getLatestDialog().findViewById(R.id.progress_text);
        assertEquals(a.getString(R.string.downloading_name, "fractions-worksheet.pdf"), progress.getText().toString());
        TestHost.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content://com.mirotix.elearning.files/materials/110_fractions-worksheet.pdf", view.getDataString());
        File cached = new File(a.getCacheDir(), "materials/110_fractions-worksheet.pdf");
        assertArrayEquals(TestHost.server().files.get(110), Files.readAllBytes(cached.toPath()));

        assertEquals(List.of("Open", "Save to device", "Share"), Learn.menu(list, "Fractions worksheet"));
        Learn.pick("Share");
        // Share sends the same content URI as EXTRA_STREAM in an ACTION_SEND chooser.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(view.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The counter is set to 0, and the Downloads insert is then expected at id 1; the stream
        // registered for that URI collects the bytes the app writes.
        shadowOf(a.getContentResolver()).setNextDatabaseIdForInserts(0);
        shadowOf(a.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), saved);
        Learn.menu(list, "Fractions worksheet");
        Learn.pick("Save to device");
        TestHost.await(() -> a.getString(R.string.saved_to_downloads).equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(TestHost.server().files.get(110), saved.toByteArray());

        Learn.chip(a, R.id.chip_voice, "voice");
        // A voice material offers only Listen: no save or share.
        assertEquals(List.of("Listen"), Learn.menu(list, "Quiz reminder"));
        Learn.chip(a, R.id.chip_link, "link", "youtube");
        assertEquals(List.of("Open", "Share"), Learn.menu(list, "Fractions practice"));
        Learn.pick("Share");
        // Sharing a link sends plain text: the title, a newline, then the URL.
        assertEquals("Fractions practice\nhttps://www.khanacademy.org/math/arithmetic/fraction-arithmetic",
                shadowOf(a).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        // A new process signed in as the teacher, who opens Mathematics through class 82's
        // courses.
        Learn.signIn("teacher", "3001", "4321");
        MaterialsActivity t = Learn.maths(82);
        RecyclerView tl = t.findViewById(R.id.list);
        int n = tl.getAdapter().getItemCount();
        assertTrue(Learn.menu(tl, "Linear equations").contains("Delete"));
        Learn.pick("Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.await(() -> tl.getAdapter().getItemCount() == n - 1);
        // The trailing comma keeps the check to id 141 exactly, so an id such as 1410 cannot
        // match.
        assertFalse(TestHost.server().data.getAsJsonArray("materials").toString().contains("\"id\":141,"));
    }
}
