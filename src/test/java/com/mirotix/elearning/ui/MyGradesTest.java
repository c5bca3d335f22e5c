/*
 * A student's end-to-end run of the grades screens against the shared test server. The home menu
 * opens the list of cards, and the first row opens a card whose average, rank, result and table
 * are checked. The Download dialog's two items must open and share the same cached PDF. The card
 * is then recreated mid-download to show that the new screen finishes it, and the server's
 * card_pdf flag is switched off to check the refusal message. The cells and download helpers turn
 * the table and the dialog into plain values for the asserts.
 */
package com.mirotix.elearning.ui;

import static com.mirotix.elearning.ui.GradeEntryTest.row;
import static com.mirotix.elearning.ui.GradeEntryTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.mirotix.elearning.R;
import com.mirotix.elearning.TestHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MyGradesTest {

    @BeforeClass
    public static void server() throws Exception { TestHost.server(); }

    /**
     * Joins the text of every cell in one table row, putting '|' after each, so the string always
     * ends with '|' and an empty cell shows as "||"; every child of the row must be a TextView or
     * the cast fails.
     */
    static String cells(TableLayout t, int row) {
        StringBuilder s = new StringBuilder();
        ViewGroup r = (ViewGroup) t.getChildAt(row);
        for (int i = 0; i < r.getChildCount(); i++) s.append(((TextView) r.getChildAt(i)).getText()).append('|');
        return s.toString();
    }

    /** Taps Download and then the given item of the dialog it opens; returns the intent the item started. */
    static Intent download(Activity card, int item) {
        // The wait needs the latest dialog to be a showing AlertDialog whose list is already
        // built, because the item click goes through that list; the click must start a chooser,
        // and the intent it wraps is returned so items 0 and 1 can be compared by their inner
        // actions.
        card.findViewById(R.id.download).performClick();
        TestHost.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getListView().performItemClick(null, item, item);
        Intent chooser = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void studentOpensPublishedCardAndItsPdf() throws Exception {
        TestHost.awaitServer();
        TestHost.signIn("student", 1207, "20230002", "5678");
        Activity home = TestHost.launch();
        GradeEntryTest.menu(home, R.id.action_my_grades);
        Activity my = TestHost.follow(home);
        RecyclerView list = my.findViewById(R.id.list);
        // Waiting for row 1 makes sure both cards are bound before row 0's title and status are
        // read.
        TestHost.await(() -> row(list, 1) != null);
        assertEquals("Fourth term", text(row(list, 0), R.id.title));
        assertEquals("Second semester · 2024/2025", text(row(list, 0), R.id.counts));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.status).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.status).getVisibility());
        row(list, 0).performClick();

        Activity card = TestHost.follow(my);
        TextView avg = card.findViewById(R.id.average);
        TestHost.await(() -> avg.getText().toString().equals("17.06 / 20"));
        assertEquals("1 / 3", text(card.getWindow().getDecorView(), R.id.rank));
        assertEquals("Promoted", text(card.getWindow().getDecorView(), R.id.result));
        TableLayout t = card.findViewById(R.id.table);
        assertEquals("Course|Max|First semester|Second semester||", cells(t, 0));
        assertEquals("||First term|Second term|Quarter average|Third term|Fourth term|Quarter average|General average|", cells(t, 1));
        // The expected figures fit together: Mathematics 48 and 52 give 50.40 as 48×0.4 + 52×0.6,
        // 45 and 55 give 51 the same way, and 50.70 is the mean of 50.40 and 51; the Total row
        // works out to 170.60 of 200 by the same steps, which scaled to 20 is the 17.06 average.
        assertEquals("Mathematics|60|48.00|52.00|50.40|45.00|55.00|51.00|50.70|", cells(t, 2));
        assertEquals("Total|200|163.00|175.00|170.20|153.00|183.00|171.00|170.60|", cells(t, 5));
        assertEquals("Result||Pass|Pass|Pass|Pass|Pass|Pass|Promoted|", cells(t, 8));

        Intent open = download(card, 0);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        File pdf = new File(card.getCacheDir(), "materials/grade_card_5002_202.pdf");
        // ISO-8859-1 maps each byte to exactly one char, so the binary PDF can be read whole and
        // its header, one text string and its trailer checked as plain text.
        String body = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(body.startsWith("%PDF-") && body.contains("(Lina Haddad - Grade 8 B)") && body.endsWith("%%EOF\n"));
        Intent share = download(card, 1);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Share must carry in EXTRA_STREAM the same content Uri that Open views, so both items use
        // one cached file.
        assertEquals(open.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Rotated while the card downloads: the old screen shows nothing, the new one downloads it.
        ActivityController<GradeCardActivity> turned = Robolectric.buildActivity(GradeCardActivity.class, card.getIntent()).setup();
        TextView avg2 = turned.get().findViewById(R.id.average);
        TestHost.await(() -> avg2.getText().toString().equals("17.06 / 20"));
        // Deleting the cached file lets the later wait on its length prove that the recreated
        // screen downloaded it again.
        pdf.delete();
        // The click and the recreate both run while this test holds the server object's monitor,
        // so the download started by the old screen is still waiting when the activity is
        // recreated.
        synchronized (TestHost.server()) {
            turned.get().findViewById(R.id.download).performClick();
            turned.recreate();
        }
        TestHost.await(() -> pdf.length() > 0);
        com.mirotix.elearning.net.ServerConfigTest.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Once the refetch is done, the recreated screen's Download dialog still opens the card.
        assertEquals(Intent.ACTION_VIEW, download(turned.get(), 0).getAction());

        // Index 1 of quarters and then of its terms is the second term of the second semester, the
        // Fourth term card opened above, so turning its card_pdf off affects this very card.
        JsonObject pub = TestHost.server().data.getAsJsonObject("grading").getAsJsonArray("quarters").get(1)
                .getAsJsonObject().getAsJsonArray("terms").get(1).getAsJsonObject().getAsJsonObject("published");
        pub.addProperty("card_pdf", false);
        try {
            card.findViewById(R.id.download).performClick();
            TestHost.await(() -> "You are not allowed to download this grade card.".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Restored in finally so the shared server data allows the PDF again even when the
            // wait fails.
            pub.addProperty("card_pdf", true);
        }
    }
}
