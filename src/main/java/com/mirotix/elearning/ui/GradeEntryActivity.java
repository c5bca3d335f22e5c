/*
 * Loads one class's grade sheet for a term, shows a chip per course, and lists the students' grade
 * fields for the chosen course. Flow: load fetches the sheet, render builds the course chips and
 * picks a course, and selectCourse hands the adapter the students, that course, and the shared
 * edits and errors maps. Those maps are keyed "studentId:courseId" and are kept across course
 * switches, so changes made under several courses wait together. save sends every pending edit in
 * one POST, then clears both maps and reloads the sheet. Back with pending edits asks whether to
 * discard, save or stay.
 */
package com.mirotix.elearning.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.mirotix.elearning.R;
import com.mirotix.elearning.databinding.ActivityGradeEntryBinding;
import com.mirotix.elearning.model.GradeModels;
import com.mirotix.elearning.net.ApiClient;
import com.mirotix.elearning.net.ApiError;
import com.mirotix.elearning.ui.adapter.GradeStudentAdapter;
import com.mirotix.elearning.util.ErrorText;
import com.mirotix.elearning.util.GradeParser;
import com.mirotix.elearning.util.Lang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Grade capture for ONE class: course chips select the course, the student
 * list fills the screen, and edits are batched into a single save.
 */
public class GradeEntryActivity extends BaseActivity {

    /**
     * Intent extra keys; GradeClassesActivity fills all three when opening this screen.
     */
    public static final String EXTRA_CLASS_ID = "class_id";
    public static final String EXTRA_TERM_ID = "term_id";
    public static final String EXTRA_CLASS_NAME = "class_name";

    private ActivityGradeEntryBinding b;
    private GradeStudentAdapter adapter;

    private int classId;
    private int termId;
    /**
     * Selected course; 0 until render picks one. render looks this id up again after a reload, so
     * the same course stays selected after a save.
     */
    private int courseId;
    private GradeModels.Sheet sheet;
    /**
     * True while render adds and checks course chips, so the chip listener does not call
     * selectCourse mid-build.
     */
    private boolean buildingChips;
    /**
     * Progress dialog for a save in flight; save checks isShowing to refuse a second submission.
     */
    private LoadingDialog saving;

    /** studentId:courseId -> entered text. */
    private final Map<String, String> edits = new LinkedHashMap<>();
    /**
     * Same key format as edits, for entries marked invalid. While it holds any key save sends
     * nothing. Being a HashMap, the "first" key save jumps to follows hash order, not entry order.
     */
    private final Map<String, String> errors = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ensureLoggedIn()) return;

        // Missing extras default to 0, which then goes straight into the request path and query.
        classId = getIntent().getIntExtra(EXTRA_CLASS_ID, 0);
        termId = getIntent().getIntExtra(EXTRA_TERM_ID, 0);

        b = ActivityGradeEntryBinding.inflate(getLayoutInflater());
        setContentView(b.getRoot());
        applyInsets(b.getRoot(), b.appBar);

        // The title starts from the passed class name; render replaces it with name and section
        // once the sheet arrives.
        setupToolbar(b.toolbar, getIntent().getStringExtra(EXTRA_CLASS_NAME),
                null, true);

        adapter = new GradeStudentAdapter(new GradeStudentAdapter.Listener() {
            @Override public void onChanged() { updateCounts(); }

            @Override public void onNext(int position) {
                // "Next" moves straight to the next student's grade field.
                focusRow(position + 1);
            }
        });
        b.list.setLayoutManager(new LinearLayoutManager(this));
        b.list.setAdapter(adapter);
        b.list.setItemAnimator(null);

        b.search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override public void afterTextChanged(Editable s) {
                // The no-results message shows only once a sheet is loaded and the filter leaves
                // no rows; it also overwrites the empty view's text.
                adapter.filter(s.toString());
                b.empty.setVisibility(sheet != null && adapter.shownCount() == 0
                        ? View.VISIBLE : View.GONE);
                b.empty.setText(R.string.no_results);
            }
        });

        b.courseGroup.setOnCheckedStateChangeListener((group, ids) -> {
            // Same guard as the term chips; a user pick switches course, and edits from the old
            // course stay in the maps.
            if (buildingChips || ids.isEmpty()) return;
            Chip c = group.findViewById(ids.get(0));
            if (c == null || !(c.getTag() instanceof Integer)) return;
            selectCourse((Integer) c.getTag());
        });

        b.save.setOnClickListener(v -> save());

        // Back always goes through confirmLeave, so pending edits are never dropped without
        // asking.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { confirmLeave(); }
        });

        load();
    }

    /**
     * Used for the first load and again after each successful save.
     */
    private void load() {
        b.progress.setVisibility(View.VISIBLE);
        b.empty.setVisibility(View.GONE);
        ApiClient.get(this).get(
                "grades/classes/" + classId + "?term_id=" + termId,
                GradeModels.Sheet.class,
                new ApiClient.Callback<GradeModels.Sheet>() {
                    @Override public void onSuccess(GradeModels.Sheet data) {
                        b.progress.setVisibility(View.GONE);
                        // A null body is treated as a generic error rather than an empty sheet.
                        if (data == null) {
                            showError(getString(R.string.err_generic));
                            return;
                        }
                        sheet = data;
                        render();
                    }

                    @Override public void onError(ApiError error) {
                        b.progress.setVisibility(View.GONE);
                        showError(ErrorText.of(GradeEntryActivity.this, error));
                    }
                });
    }

    private void showError(String msg) {
        // With no sheet yet, the error fills the empty view and disables Save. Once a sheet is
        // shown, for example when the reload after a save fails, it appears as a snackbar and the
        // list stays.
        if (sheet == null) {
            b.empty.setText(msg);
            b.empty.setVisibility(View.VISIBLE);
            b.save.setEnabled(false);
        } else {
            Snackbar.make(b.getRoot(), msg, Snackbar.LENGTH_LONG).show();
        }
    }

    // ── Course chips ──
    private void render() {
        // trim drops the joining space when the section text is empty.
        if (getSupportActionBar() != null && sheet.clazz != null) {
            getSupportActionBar().setTitle(
                    (Lang.pick(sheet.clazz.nameEn, sheet.clazz.nameAr) + " "
                            + Lang.pick(sheet.clazz.sectionEn,
                            sheet.clazz.sectionAr)).trim());
            if (sheet.term != null) {
                getSupportActionBar().setSubtitle(
                        Lang.pick(sheet.term.nameEn, sheet.term.nameAr) + " · "
                                + Lang.pick(sheet.term.quarterEn, sheet.term.quarterAr));
            }
        }

        // With no courses, the chip strip is hidden, Save is disabled and the adapter is never
        // given data.
        if (sheet.courses == null || sheet.courses.isEmpty()) {
            b.empty.setText(R.string.grades_no_courses);
            b.empty.setVisibility(View.VISIBLE);
            b.save.setEnabled(false);
            b.courseScroll.setVisibility(View.GONE);
            return;
        }

        buildingChips = true;
        b.courseGroup.removeAllViews();
        GradeModels.Course pick = null;
        for (GradeModels.Course c : sheet.courses) {
            Chip chip = (Chip) LayoutInflater.from(this).inflate(
                    R.layout.item_choice_chip, b.courseGroup, false);
            chip.setId(View.generateViewId());
            chip.setTag(c.id);
            chip.setText(Lang.pick(c.nameEn, c.nameAr));
            b.courseGroup.addView(chip);
            // Matches the previously selected course; on first load courseId is 0, so the fallback
            // below picks the first course.
            if (c.id == courseId) pick = c;
        }
        if (pick == null) pick = sheet.courses.get(0);
        // Check the chosen course once all chips exist.
        for (int i = 0; i < b.courseGroup.getChildCount(); i++) {
            Chip chip = (Chip) b.courseGroup.getChildAt(i);
            if (chip.getTag() instanceof Integer
                    && (int) chip.getTag() == pick.id) {
                b.courseGroup.check(chip.getId());
            }
        }
        buildingChips = false;
        b.courseScroll.setVisibility(View.VISIBLE);
        selectCourse(pick.id);
    }

    /**
     * Falls back to the first course for an unknown id. It relies on a non-empty course list,
     * which render ensures before any chip or call can reach here.
     */
    private GradeModels.Course course(int courseId) {
        for (GradeModels.Course c : sheet.courses) if (c.id == courseId) return c;
        return sheet.courses.get(0);
    }

    private void selectCourse(int id) {
        GradeModels.Course c = course(id);
        courseId = c.id;

        String courseName = Lang.pick(c.nameEn, c.nameAr);
        if (getSupportActionBar() != null && sheet.term != null) {
            // Replaces the term-only subtitle render set, now prefixed with the course name.
            getSupportActionBar().setSubtitle(courseName + " · "
                    + Lang.pick(sheet.term.nameEn, sheet.term.nameAr) + " · "
                    + Lang.pick(sheet.term.quarterEn, sheet.term.quarterAr));
        }
        // Shows the course name, its max and pass marks via GradeParser.format, and an entry hint
        // or a closed-term notice on a second line.
        b.status.setText(
                getString(R.string.grades_course_line, courseName) + " · "
                        + getString(R.string.grades_max_pass,
                        GradeParser.format(c.max), GradeParser.format(c.pass))
                        + "\n" + getString(sheet.editable
                        ? R.string.grades_entry_hint : R.string.grades_term_closed));

        // The same edits and errors maps go to the adapter for every course, which is why
        // switching courses keeps entered values.
        adapter.setData(sheet.students, c, edits, errors, sheet.editable);
        b.empty.setText(R.string.att_no_students);
        b.empty.setVisibility(sheet.students == null || sheet.students.isEmpty()
                ? View.VISIBLE : View.GONE);
        updateCounts();
    }

    private void updateCounts() {
        // edits holds entries from every course, so this count spans courses, while filled and
        // total come from the adapter's current course.
        int changed = edits.size();
        String text = getString(R.string.grades_counts, adapter.filledCount(),
                adapter.totalCount());
        // Example: 12 of 30 filled, 3 edits and 1 invalid yield three " · "-joined parts.
        if (changed > 0) {
            text += " · " + getResources().getQuantityString(
                    R.plurals.grades_changed, changed, changed);
        }
        if (!errors.isEmpty()) {
            text += " · " + getString(R.string.grades_invalid_n, errors.size());
        }
        b.counts.setText(text);
        // Invalid entries do not disable Save; save itself stops and points at the first one.
        b.save.setEnabled(sheet != null && sheet.editable && changed > 0);
    }

    /** Scroll to a row and move the cursor into its grade field; past the
     *  last row the keyboard is hidden. */
    private void focusRow(int position) {
        // "Next" on the last row lands here and hides the keyboard instead of moving focus.
        if (position >= adapter.getItemCount()) {
            hideKeyboard();
            return;
        }
        b.list.scrollToPosition(position);
        // If the row is still not attached when the posted check runs, focus simply stays where it
        // was.
        b.list.post(() -> {
            // scrollToPosition is asynchronous — give the VH a beat to attach.
            RecyclerView.ViewHolder vh =
                    b.list.findViewHolderForAdapterPosition(position);
            if (vh instanceof GradeStudentAdapter.VH) {
                ((GradeStudentAdapter.VH) vh).b.grade.requestFocus();
            }
        });
    }

    private void hideKeyboard() {
        View f = getCurrentFocus();
        InputMethodManager imm = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
        if (f != null && imm != null) {
            imm.hideSoftInputFromWindow(f.getWindowToken(), 0);
            f.clearFocus();
        }
    }

    // ── Save ──
    private void save() {
        // Nothing to send without a loaded, editable sheet and at least one edit.
        if (sheet == null || !sheet.editable || edits.isEmpty()) return;
        // Blocks a second tap while a save is in flight.
        if (saving != null && saving.isShowing()) return;
        if (!errors.isEmpty()) {
            // Switch to the course of the first invalid entry instead of saving.
            Snackbar.make(b.getRoot(), R.string.grades_fix_first,
                    Snackbar.LENGTH_LONG).show();
            String first = errors.keySet().iterator().next();
            // Example: key "12:5" gives course 5. Checking that chip fires the listener, which is
            // live again, so selectCourse shows the bad entry's course.
            int co = Integer.parseInt(first.substring(first.indexOf(':') + 1));
            if (co != courseId) {
                for (int i = 0; i < b.courseGroup.getChildCount(); i++) {
                    Chip chip = (Chip) b.courseGroup.getChildAt(i);
                    if (chip.getTag() instanceof Integer
                            && (int) chip.getTag() == co) {
                        b.courseGroup.check(chip.getId());
                    }
                }
            }
            return;
        }

        hideKeyboard();
        List<Map<String, Object>> grades = new ArrayList<>();
        // Every edit, from any course, becomes one entry. Example: key "12:5" with text "17" gives
        // student_id 12, course_id 5 and the normalized grade.
        for (Map.Entry<String, String> e : edits.entrySet()) {
            String k = e.getKey();
            Map<String, Object> g = new HashMap<>();
            g.put("student_id", Integer.parseInt(k.substring(0, k.indexOf(':'))));
            g.put("course_id", Integer.parseInt(k.substring(k.indexOf(':') + 1)));
            g.put("grade", GradeParser.normalize(e.getValue()));
            grades.add(g);
        }
        Map<String, Object> body = new HashMap<>();
        body.put("term_id", termId);
        body.put("grades", grades);

        saving = LoadingDialog.show(this, R.string.grades_saving);
        ApiClient.get(this).postJson("grades/classes/" + classId, body,
                GradeModels.SaveResult.class,
                new ApiClient.Callback<GradeModels.SaveResult>() {
                    @Override public void onSuccess(GradeModels.SaveResult r) {
                        if (saving != null) saving.dismiss();
                        // Both maps are emptied before the reload so the fresh sheet starts with
                        // nothing pending. RESULT_OK tells the caller that something was saved.
                        edits.clear();
                        errors.clear();
                        setResult(RESULT_OK);
                        // The detailed message uses the server's saved and cleared counts; a null
                        // body gets the short message.
                        Toast.makeText(GradeEntryActivity.this,
                                r != null
                                        ? getString(R.string.grades_saved, r.saved, r.cleared)
                                        : getString(R.string.grades_saved_short),
                                Toast.LENGTH_LONG).show();
                        // Reload the sheet after saving.
                        load();
                    }

                    @Override public void onError(ApiError error) {
                        // On failure the edits stay in place, so the user can retry.
                        if (saving != null) saving.dismiss();
                        Snackbar.make(b.getRoot(),
                                ErrorText.of(GradeEntryActivity.this, error),
                                Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    private void confirmLeave() {
        // With nothing pending it leaves at once. Otherwise Cancel stays, Save runs save and keeps
        // the screen open, and Discard closes without saving.
        if (edits.isEmpty()) {
            finish();
            return;
        }
        new MaterialAlertDialogBuilder(this)
                .setMessage(R.string.grades_discard)
                .setNegativeButton(R.string.cancel, null)
                .setNeutralButton(R.string.grades_save, (d, w) -> save())
                .setPositiveButton(R.string.discard, (d, w) -> finish())
                .show();
    }
}
