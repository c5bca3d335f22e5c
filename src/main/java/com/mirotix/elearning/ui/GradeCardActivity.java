/*
 * Shows a logged-in student's grade card for one term. onCreate, or onNewIntent when the running
 * instance is reused, reads the term id, logs a notification open when a log id is given, and
 * calls load. load fetches the card from the API, stores it in the card field and hands off to
 * render. render fills the summary from the "final" entries of the card's totals, ranks and passed
 * maps, then buildTable rebuilds the grid from the card's groups, columns and courses. downloadPdf
 * streams the PDF on a background thread into the cache directory, then posts back to the main
 * thread to offer opening or sharing it through a FileProvider URI.
 */
package com.mirotix.elearning.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.mirotix.elearning.R;
import com.mirotix.elearning.data.Session;
import com.mirotix.elearning.databinding.ActivityGradeCardBinding;
import com.mirotix.elearning.log.EventLogger;
import com.mirotix.elearning.model.GradeModels;
import com.mirotix.elearning.model.User;
import com.mirotix.elearning.net.ApiClient;
import com.mirotix.elearning.net.ApiError;
import com.mirotix.elearning.util.ErrorText;
import com.mirotix.elearning.util.GradeParser;
import com.mirotix.elearning.util.Lang;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Student grade card for one term. Renders the grid returned by the API as a table
 * (a header row of group bands above a row of per-column labels), plus the summary
 * and a PDF download when the card PDF is available.
 */
public class GradeCardActivity extends BaseActivity {

    /**
     * When the intent lacks this extra, onCreate falls back to 0, so the request becomes
     * "grades/my/0".
     */
    public static final String EXTRA_TERM_ID = "term_id";
    /**
     * The same key is used in the payload of the logged "notification_opened" event.
     */
    public static final String EXTRA_NOTIFICATION_LOG_ID = "notification_log_id";

    /**
     * Static, so all instances of this activity share one worker thread and it outlives any single
     * activity. Downloads run one at a time, in the order they were submitted.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Posts download results from the worker thread back to the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private ActivityGradeCardBinding binding;
    private int termId;
    /**
     * Stays null until the first successful load, which is why downloadPdf and sharePdf check it.
     */
    private GradeModels.Card card;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before any view is inflated, so binding is still null on this path.
        if (!ensureLoggedIn()) return;
        // Non-students are sent to the home screen, and this activity finishes before any extras
        // are read.
        if (!Session.get(this).isStudent()) { startActivity(Router.home(this)); finish(); return; }

        termId = getIntent().getIntExtra(EXTRA_TERM_ID, 0);

        binding = ActivityGradeCardBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        applyInsets(binding.getRoot(), binding.appBar);
        setupToolbar(binding.toolbar, getString(R.string.my_grades), null, true);

        binding.download.setOnClickListener(v -> downloadPdf());
        // When this activity is alone in its task, as when it was launched from a notification,
        // home is started first so that Back does not leave the app.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                if (isTaskRoot()) startActivity(Router.home(GradeCardActivity.this));
                finish();
            }
        });

        // Opened from a notification: record the open once (not on recreation).
        long logId = getIntent().getLongExtra(EXTRA_NOTIFICATION_LOG_ID, 0L);
        // A null savedInstanceState keeps a recreated activity, for example after rotation, from
        // logging the same open again. A log id of zero or less means the activity was not opened
        // from a notification.
        if (savedInstanceState == null && logId > 0) {
            Map<String, Object> ev = new HashMap<>();
            ev.put(EXTRA_NOTIFICATION_LOG_ID, logId);
            EventLogger.get(this).log("notification_opened", ev);
        }
        load();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // When the new intent lacks the term extra, the current term is kept.
        termId = intent.getIntExtra(EXTRA_TERM_ID, termId);

        // Record a notification open delivered to the already running activity.
        long logId = intent.getLongExtra(EXTRA_NOTIFICATION_LOG_ID, 0L);
        // Logged on each delivery that carries a positive log id.
        if (logId > 0) {
            Map<String, Object> ev = new HashMap<>();
            ev.put(EXTRA_NOTIFICATION_LOG_ID, logId);
            EventLogger.get(this).log("notification_opened", ev);
        }

        // Reloads for the possibly new term. The previous card stays in the field until a
        // successful response replaces it.
        load();
    }

    /**
     * The scroll view's visibility is not reset here, so a previously rendered card stays visible
     * during a reload until render or showError runs.
     */
    private void load() {
        binding.progress.setVisibility(View.VISIBLE);
        binding.empty.setVisibility(View.GONE);
        ApiClient.get(this).get("grades/my/" + termId, GradeModels.Card.class,
                new ApiClient.Callback<GradeModels.Card>() {
                    @Override public void onSuccess(GradeModels.Card data) {
                        binding.progress.setVisibility(View.GONE);
                        // A null payload is shown as a generic error, and the previous card, if
                        // any, is kept.
                        if (data == null) { showError(getString(R.string.err_generic)); return; }
                        card = data;
                        render();
                    }
                    @Override public void onError(ApiError error) {
                        binding.progress.setVisibility(View.GONE);
                        showError(ErrorText.of(GradeCardActivity.this, error));
                    }
                });
    }

    /**
     * Hides the scroll view holding the summary and table; render makes it visible again on
     * success.
     */
    private void showError(String msg) {
        binding.empty.setText(msg);
        binding.empty.setVisibility(View.VISIBLE);
        binding.scroll.setVisibility(View.GONE);
    }

    private void render() {
        String termName = Lang.pick(card.term.nameEn, card.term.nameAr);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.grades_card_title, termName));
            getSupportActionBar().setSubtitle(card.year);
        }
        // Name and section are joined with a space and then trimmed, so a missing section leaves
        // no trailing space. The name stays empty when clazz is null.
        String className = "";
        if (card.clazz != null) {
            className = (Lang.pick(card.clazz.nameEn, card.clazz.nameAr) + " "
                    + Lang.pick(card.clazz.sectionEn, card.clazz.sectionAr)).trim();
        }
        binding.student.setText(Lang.userName(Session.get(this).user()));
        binding.sub.setText(getString(R.string.grades_card_sub,
                className, termName, Lang.pick(card.term.quarterEn, card.term.quarterAr)));

        // The header summary reads only the "final" key of each map. A missing map or key shows
        // "-".
        GradeModels.Card.Total fin = card.totals != null ? card.totals.get("final") : null;
        Double avg = fin != null ? fin.average : null;
        binding.average.setText(avg != null ? GradeParser.format2(avg) + " / " + card.scale : "-");

        Integer rank = card.ranks != null ? card.ranks.get("final") : null;
        Integer ranked = card.ranked != null ? card.ranked.get("final") : null;
        // The denominator prefers the ranked count for "final" and falls back to classSize.
        // Example: rank 3 with ranked 28 gives "3 / 28"; with no ranked value and classSize 30 it
        // gives "3 / 30".
        binding.rank.setText(rank != null
                ? rank + " / " + (ranked != null ? ranked : card.classSize) : "-");

        Boolean pass = card.passed != null ? card.passed.get("final") : null;
        // The badge is hidden when there is no final pass value. yearEnd switches the wording from
        // pass/fail to promoted/repeats, and colour and tint follow pass.
        if (pass == null) {
            binding.result.setVisibility(View.GONE);
        } else {
            binding.result.setVisibility(View.VISIBLE);
            binding.result.setText(card.yearEnd
                    ? (pass ? R.string.grades_promoted : R.string.grades_repeats)
                    : (pass ? R.string.grades_pass : R.string.grades_fail));
            binding.result.setTextColor(ContextCompat.getColor(this,
                    pass ? R.color.att_present : R.color.att_absent));
            binding.result.setBackgroundTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(this, pass ? R.color.att_present_bg : R.color.att_absent_bg)));
        }

        buildTable();
        binding.scroll.setVisibility(View.VISIBLE);
        // The download bar appears only when the card has a PDF; downloadPdf checks the same flag
        // again.
        binding.bottomBar.setVisibility(card.cardPdf ? View.VISIBLE : View.GONE);
    }

    private void buildTable() {
        TableLayout t = binding.table;
        // Clearing first keeps a reload from appending a second copy of every row.
        t.removeAllViews();
        int surface = MaterialColors.getColor(t, com.google.android.material.R.attr.colorSurface);
        int head = ContextCompat.getColor(this, R.color.brand_light);
        int red = ContextCompat.getColor(this, R.color.att_absent);

        // Row 0 — group bands; row 1 — per-column labels.
        TableRow groupRow = new TableRow(this);
        // Two leading header cells sit over the course and max columns. One cell per group
        // follows, spanning g.span columns, and then a trailing empty cell.
        groupRow.addView(cell(getString(R.string.grades_course), head, true, 0), cellLayoutParams(1));
        groupRow.addView(cell(getString(R.string.grades_max), head, true, 0), cellLayoutParams(1));
        if (card.groups != null) {
            for (GradeModels.Card.Group g : card.groups) {
                groupRow.addView(cell(Lang.pick(g.nameEn, g.nameAr), head, true, 0), cellLayoutParams(g.span));
            }
        }
        groupRow.addView(cell("", head, true, 0), cellLayoutParams(1));
        t.addView(groupRow);

        TableRow labelRow = new TableRow(this);
        labelRow.addView(cell("", head, true, 0), cellLayoutParams(1));
        labelRow.addView(cell("", head, true, 0), cellLayoutParams(1));
        // columns and courses are iterated without a null check, so the response must supply both.
        for (GradeModels.Card.Column c : card.columns) {
            // Columns of type "quarter" get a fixed localized label instead of their own names.
            String name = "quarter".equals(c.type)
                    ? getString(R.string.grades_quarter_avg)
                    : Lang.pick(c.nameEn, c.nameAr);
            labelRow.addView(cell(name, head, true, 0), cellLayoutParams(1));
        }
        t.addView(labelRow);

        // maxTotal adds up every course's max. It is shown in the second cell of the total row.
        double maxTotal = 0;
        for (GradeModels.Card.CardCourse co : card.courses) {
            maxTotal += co.max;
            TableRow r = new TableRow(this);
            r.addView(cell(Lang.pick(co.nameEn, co.nameAr), surface, true, 0), cellLayoutParams(1));
            r.addView(cell(GradeParser.format(co.max), surface, true, 0), cellLayoutParams(1));
            for (GradeModels.Card.Column c : card.columns) {
                // A missing value shows as "-" and is never marked as failing.
                Double v = co.values != null ? co.values.get(c.key) : null;
                // The 1e-6 tolerance keeps a value equal to the pass mark, apart from rounding,
                // from turning red. Example: with pass 10, a value of 9.5 is red, while 9.9999995
                // is not.
                boolean fail = v != null && v < co.pass - 1e-6;
                // "term" columns are drawn in regular weight; all other columns are bold.
                r.addView(cell(v == null ? "-" : GradeParser.format2(v), surface,
                        !"term".equals(c.type), fail ? red : 0), cellLayoutParams(1));
            }
            t.addView(r);
        }

        // Total / average / rank / result.
        TableRow tot = new TableRow(this);
        tot.addView(cell(getString(R.string.grades_total), head, true, 0), cellLayoutParams(1));
        tot.addView(cell(GradeParser.format(maxTotal), head, true, 0), cellLayoutParams(1));
        TableRow avg = new TableRow(this);
        // The second cell of the average row shows the scale, matching the max column of the
        // course rows.
        avg.addView(cell(getString(R.string.grades_average_20, card.scale), head, true, 0), cellLayoutParams(1));
        avg.addView(cell(String.valueOf(card.scale), head, true, 0), cellLayoutParams(1));
        TableRow rank = new TableRow(this);
        rank.addView(cell(getString(R.string.grades_rank_in_class), head, true, 0), cellLayoutParams(1));
        rank.addView(cell("", head, true, 0), cellLayoutParams(1));
        TableRow res = new TableRow(this);
        res.addView(cell(getString(R.string.grades_result), head, true, 0), cellLayoutParams(1));
        res.addView(cell("", head, true, 0), cellLayoutParams(1));
        for (GradeModels.Card.Column c : card.columns) {
            GradeModels.Card.Total tt = card.totals != null ? card.totals.get(c.key) : null;
            Boolean p = card.passed != null ? card.passed.get(c.key) : null;
            Integer rk = card.ranks != null ? card.ranks.get(c.key) : null;
            // Total cells are not bold, and a missing total shows "-".
            tot.addView(cell(tt != null && tt.total != null ? GradeParser.format2(tt.total) : "-", surface, false, 0), cellLayoutParams(1));
            // Red only when passed is explicitly false; a null value keeps the default colour.
            avg.addView(cell(tt != null && tt.average != null ? GradeParser.format2(tt.average) : "-", surface, true,
                    Boolean.FALSE.equals(p) ? red : 0), cellLayoutParams(1));
            rank.addView(cell(rk != null ? String.valueOf(rk) : "-", surface, true, 0), cellLayoutParams(1));
            String rt;
            // A missing pass value shows "-". The promoted/repeats wording is used only for the
            // "final" column of a year-end card.
            if (p == null) rt = "-";
            else if ("final".equals(c.key) && card.yearEnd)
                rt = getString(p ? R.string.grades_promoted : R.string.grades_repeats);
            else rt = getString(p ? R.string.grades_pass : R.string.grades_fail);
            res.addView(cell(rt, surface, false, Boolean.FALSE.equals(p) ? red : 0), cellLayoutParams(1));
        }
        // The footer rows are added only after the loop has filled every column.
        t.addView(tot);
        t.addView(avg);
        t.addView(rank);
        t.addView(res);
    }

    /**
     * A span of 0 or less from the API is clamped to 1. The 1-pixel margins leave a gap between
     * neighbouring cells.
     */
    private TableRow.LayoutParams cellLayoutParams(int span) {
        TableRow.LayoutParams p = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        p.span = Math.max(1, span);
        p.setMargins(1, 1, 1, 1);
        return p;
    }

    /**
     * A color of 0 means the default text colour is kept. Because fully transparent black is also
     * 0, that colour cannot be requested this way.
     */
    private TextView cell(String text, int bg, boolean bold, int color) {
        TextView v = new TextView(this);
        // 8dp converted to pixels. The vertical padding is half of that.
        int pad = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        v.setPadding(pad, pad / 2, pad, pad / 2);
        v.setGravity(android.view.Gravity.CENTER);
        v.setText(text);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        v.setBackgroundColor(bg);
        // A minimum width of 56dp keeps short values such as "-" from giving narrow columns.
        v.setMinWidth((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics()));
        if (bold) v.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        if (color != 0) v.setTextColor(color);
        return v;
    }

    private void downloadPdf() {
        // Does nothing before a card has loaded or when it has no PDF.
        if (card == null || !card.cardPdf) return;
        LoadingDialog dlg =
                LoadingDialog.show(this, R.string.grades_downloading);

        // The call is built on the main thread but executed on the IO thread. The lang query
        // parameter comes from Lang.code().
        Call call = ApiClient.get(this).http().newCall(
                ApiClient.get(this).request("grades/my/" + termId + "/card?lang=" + Lang.code()).get().build());
        // If creating the directory fails, opening the FileOutputStream throws an IOException.
        // That is caught below and reported as a failed download.
        File dir = new File(getCacheDir(), "materials");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        // File name carries both the student id and the term.
        User me = Session.get(this).user();
        // The name includes the user id when known. Example: user 42 and term 7 give
        // grade_card_42_7.pdf; with no user it is grade_card_7.pdf. A new download for the same
        // student and term overwrites the old file.
        final File target = new File(dir,
                "grade_card_" + (me != null ? me.id + "_" : "") + termId + ".pdf");

        IO.execute(() -> {
            boolean ok = false;
            // status stays 0 when execute throws before any response arrives.
            int status = 0;
            try (Response r = call.execute()) {
                status = r.code();
                ResponseBody body = r.body();
                if (r.isSuccessful() && body != null) {
                    try (InputStream in = body.byteStream();
                         OutputStream out = new FileOutputStream(target)) {
                        byte[] buf = new byte[32 * 1024];
                        int n;
                        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                    }
                    // A successful response that writes an empty file still counts as a failure.
                    ok = target.length() > 0;
                }
            } catch (IOException ignored) { }
            // Copied into final locals so the main-thread lambda can capture them.
            boolean success = ok;
            int code = status;
            main.post(() -> {
                // The result is posted back only while the activity is neither finishing nor
                // destroyed (as after a rotation); otherwise no message or dialog is shown.
                if (isFinishing() || isDestroyed()) return;
                dlg.dismiss();
                if (!success) {
                    // 403 gets its own message. Every other outcome, including status 0 from a
                    // network failure, shows the generic download error.
                    Toast.makeText(this, code == 403 ? R.string.err_card_not_allowed : R.string.err_download_failed,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                pdfActions(target);
            });
        });
    }

    private void pdfActions(File f) {
        // The authority is the package name plus ".files". getUriForFile throws
        // IllegalArgumentException unless a FileProvider with that authority declares a path
        // covering the cache "materials" directory.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".files", f);
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.grades_card_ready)
                .setItems(new CharSequence[]{
                        getString(R.string.action_open),
                        getString(R.string.action_share)
                }, (d, which) -> {
                    // Item 0 opens the file and item 1 shares it.
                    if (which == 0) openPdf(uri); else sharePdf(uri);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void openPdf(Uri uri) {
        // The read grant lets the chosen viewer read the content URI.
        Intent i = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/pdf")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // If no app can handle the view intent, a toast is shown instead of crashing.
            startActivity(Intent.createChooser(i, getString(R.string.open_with)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.err_no_app_to_open, Toast.LENGTH_LONG).show();
        }
    }

    private void sharePdf(Uri uri) {
        // The subject reuses the card title with the term name, or an empty name when no card is
        // loaded. The read grant lets the receiving app read the stream.
        Intent i = new Intent(Intent.ACTION_SEND)
                .setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT,
                        getString(R.string.grades_card_title,
                                card != null ? Lang.pick(card.term.nameEn, card.term.nameAr) : ""))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(i, getString(R.string.share_via)));
    }
}
