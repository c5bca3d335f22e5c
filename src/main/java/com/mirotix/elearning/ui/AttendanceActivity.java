/*
 * Loads one class's attendance roll for a date from the API, shows the students in a filterable
 * list, and posts the absent students and a class note back. onCreate reads the intent extras,
 * wires up the views and calls load. load fetches the roll, and render pushes it into the adapter,
 * the toolbar and the status text. save sends the absences, while saveAndNext and goNext walk an
 * optional ordered list of classes by resetting state and loading again. All of these share roll
 * (null until loaded), the dirty flag that back and refresh confirm against, and the saving
 * dialog, whose showing state blocks a second POST.
 */
package com.mirotix.elearning.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mirotix.elearning.R;
import com.mirotix.elearning.databinding.ActivityAttendanceBinding;
import com.mirotix.elearning.model.AttendanceRoll;
import com.mirotix.elearning.net.ApiClient;
import com.mirotix.elearning.net.ApiError;
import com.mirotix.elearning.ui.adapter.AttendanceStudentAdapter;
import com.mirotix.elearning.util.ErrorText;
import com.mirotix.elearning.util.Formatters;
import com.mirotix.elearning.util.Lang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Take attendance for one class.
 *
 * <ul>
 *   <li>Student search (name/ID) + "mark all present".</li>
 *   <li>Optional class-level note.</li>
 *   <li>"Save &amp; next" walks a sequence of classes.</li>
 *   <li>Save/loss confirmation + guarded save so rapid taps can't double-POST.</li>
 * </ul>
 */
public class AttendanceActivity extends BaseActivity {

    /**
     * Intent extra keys; EXTRA_CLASS_ID is also reused as the saved-state key in
     * onSaveInstanceState.
     */
    public static final String EXTRA_CLASS_ID = "class_id";
    public static final String EXTRA_DATE = "date";
    public static final String EXTRA_CLASS_NAME = "class_name";
    /** Optional ordered sequence of classes for "Save & next". */
    public static final String EXTRA_CLASS_IDS = "class_ids";
    /**
     * Parallel to EXTRA_CLASS_IDS; the pair is accepted only when both arrays are present and of
     * equal length.
     */
    public static final String EXTRA_CLASS_NAMES = "class_names";

    private ActivityAttendanceBinding binding;
    private AttendanceStudentAdapter adapter;
    /**
     * Null until the first successful load and again after goNext, so the null check doubles as a
     * "still loading" test for the menu, the empty view and the save guards.
     */
    private AttendanceRoll roll;
    /**
     * May start null; after each load it is replaced by the server's data.date, which later
     * reloads and the save body then use.
     */
    private String date;
    private int classId;
    private String classNote = "";
    /**
     * Set by the adapter's change callback and by a changed class note; cleared only when a load
     * or a save succeeds.
     */
    private boolean dirty;
    /**
     * Kept so save and saveAndNext can treat isShowing as "a POST is in flight".
     */
    private LoadingDialog saving;

    /**
     * Empty by default, so without a sequence index() returns -1 and hasNext() is false.
     */
    private int[] classIds = new int[0];
    private String[] classNames = new String[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ensureLoggedIn()) return;

        // Falls back to 0 when the extra is absent.
        classId = getIntent().getIntExtra(EXTRA_CLASS_ID, 0);
        date = getIntent().getStringExtra(EXTRA_DATE);
        int[] ids = getIntent().getIntArrayExtra(EXTRA_CLASS_IDS);
        String[] names = getIntent().getStringArrayExtra(EXTRA_CLASS_NAMES);
        // When the lengths differ, both arrays stay empty, which hides "Save & next".
        if (ids != null && names != null && ids.length == names.length) {
            classIds = ids;
            classNames = names;
        }
        // goNext may have moved past the intent's class, so the current class comes from saved
        // state when it exists.
        if (savedInstanceState != null) {
            classId = savedInstanceState.getInt(EXTRA_CLASS_ID, classId);
        }

        binding = ActivityAttendanceBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        applyInsets(binding.getRoot(), binding.appBar);

        setupToolbar(binding.toolbar, getIntent().getStringExtra(EXTRA_CLASS_NAME),
                date != null ? Formatters.day(date) : null, true);

        // The callback fires when the adapter reports a change. It marks the roll dirty and
        // refreshes the live counts.
        adapter = new AttendanceStudentAdapter(this, () -> {
            dirty = true;
            updateCounts();
        });
        binding.list.setLayoutManager(new LinearLayoutManager(this));
        binding.list.setAdapter(adapter);
        binding.list.setItemAnimator(null);

        binding.allPresent.setOnClickListener(v -> adapter.allPresent());

        binding.search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                adapter.filter(s.toString());
                // Don't flash "no students" while the roll is still loading.
                binding.empty.setVisibility(adapter.shownCount() == 0 && roll != null
                        ? View.VISIBLE : View.GONE);
                // render shows att_no_students, but once a search is typed an empty list means no
                // match, so the text is switched here.
                binding.empty.setText(R.string.no_results);
            }
        });

        binding.save.setOnClickListener(v -> save(false));
        binding.saveNext.setOnClickListener(v -> saveAndNext());

        // Back is always routed through confirmLeave, so unsaved marks need confirmation before
        // the screen closes.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                confirmLeave();
            }
        });

        load();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt(EXTRA_CLASS_ID, classId);
    }

    /**
     * Linear search for the current class in the sequence, giving -1 when it is not there. With
     * classIds {5, 8, 9} and classId 8 it returns 1.
     */
    private int index() {
        for (int i = 0; i < classIds.length; i++) {
            if (classIds[i] == classId) return i;
        }
        return -1;
    }

    /**
     * True only when the current class is in the sequence and not last. In the {5, 8, 9} example,
     * index 1 < 2 gives true, and classId 9 gives false.
     */
    private boolean hasNext() {
        int i = index();
        return i >= 0 && i < classIds.length - 1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_attendance, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem note = menu.findItem(R.id.action_class_note);
        // The note item stays hidden until a roll is loaded, because editClassNote reads
        // roll.editable.
        if (note != null) note.setVisible(roll != null);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_class_note) {
            editClassNote();
            return true;
        }
        if (id == R.id.action_refresh) {
            // load replaces roll and clears dirty, so local marks would be lost without this
            // confirmation.
            if (dirty) {
                new MaterialAlertDialogBuilder(this)
                        .setMessage(R.string.att_discard)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.att_reload, (d, w) -> load())
                        .show();
            } else {
                load();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void load() {
        binding.progress.setVisibility(View.VISIBLE);
        binding.empty.setVisibility(View.GONE);
        // Without a date, the server picks the day. For example, class 12 gives
        // "attendance/classes/12".
        String path = "attendance/classes/" + classId + (date != null ? "?date=" + date : "");
        ApiClient.get(this).get(path, AttendanceRoll.class,
                new ApiClient.Callback<AttendanceRoll>() {
                    @Override
                    public void onSuccess(AttendanceRoll data) {
                        binding.progress.setVisibility(View.GONE);
                        // A null body keeps any roll already shown and only reports a generic
                        // error.
                        if (data == null) {
                            showError(getString(R.string.err_generic));
                            return;
                        }
                        roll = data;
                        date = data.date;
                        classNote = data.note != null ? data.note : "";
                        dirty = false;
                        render();
                    }

                    @Override
                    public void onError(ApiError error) {
                        binding.progress.setVisibility(View.GONE);
                        showError(ErrorText.of(AttendanceActivity.this, error));
                    }
                });
    }

    /** Cold-load failures show in place; warm-reload failures keep data on screen. */
    private void showError(String msg) {
        // Before any roll has loaded, the error replaces the empty text in place; after a load, a
        // snackbar appears and the list stays.
        if (roll == null) {
            binding.empty.setText(msg);
            binding.empty.setVisibility(View.VISIBLE);
        } else {
            Snackbar.make(binding.getRoot(), msg, Snackbar.LENGTH_LONG).show();
        }
    }

    private void render() {
        if (getSupportActionBar() != null) {
            if (roll.clazz != null) {
                // Joins the picked name and section. trim drops the trailing space when the
                // section is empty.
                String title = (Lang.pick(roll.clazz.nameEn, roll.clazz.nameAr) + " "
                        + Lang.pick(roll.clazz.sectionEn, roll.clazz.sectionAr)).trim();
                getSupportActionBar().setTitle(title);
            }
            // Always show the date.
            getSupportActionBar().setSubtitle(Formatters.day(roll.date)
                    + (roll.date.equals(roll.today)
                    ? " · " + getString(R.string.att_today_word) : ""));
        }

        // A null student list is treated as empty so that the adapter and the counts still work.
        List<AttendanceRoll.Student> list = roll.students != null ? roll.students : new ArrayList<>();
        adapter.setItems(list, roll.editable);

        binding.empty.setText(R.string.att_no_students);
        binding.empty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);

        String status;
        // Priority: view-only first, then taken with an optional "changed" suffix, otherwise new.
        // The class note is appended on its own line.
        if (!roll.editable) {
            status = getString(R.string.att_view_only,
                    AttendanceClassesActivity.reasonText(this, roll));
        } else if (roll.taken) {
            status = getString(R.string.att_status_taken,
                    Lang.pick(roll.takenByEn, roll.takenByAr),
                    Formatters.time(roll.takenAt));
            if (roll.updatedAt != null) {
                status += getString(R.string.att_status_changed,
                        Lang.pick(roll.updatedByEn, roll.updatedByAr),
                        Formatters.time(roll.updatedAt));
            }
        } else {
            status = getString(R.string.att_status_new);
        }
        if (!TextUtils.isEmpty(classNote)) {
            status += "\n" + getString(R.string.att_class_note) + ": " + classNote;
        }
        binding.status.setText(status);

        binding.allPresent.setVisibility(roll.editable ? View.VISIBLE : View.GONE);
        // Save needs an editable roll with at least one student; its label reads "update" once
        // attendance was taken.
        binding.save.setEnabled(roll.editable && !list.isEmpty());
        binding.save.setText(roll.taken ? R.string.att_update : R.string.att_save);

        boolean next = hasNext();
        binding.saveNext.setVisibility(next ? View.VISIBLE : View.GONE);
        // View-only / empty class: still let them move through the period's classes.
        binding.saveNext.setText(roll.editable && !list.isEmpty()
                ? R.string.att_save_next : R.string.att_next_class);
        // The arguments are the 1-based position of the current class, the total, and the name of
        // the next class. At index 0 of three classes this gives 1, 3 and classNames[1].
        if (next) {
            int i = index();
            binding.position.setText(getString(R.string.att_class_position,
                    i + 1, classIds.length, classNames[i + 1]));
            binding.position.setVisibility(View.VISIBLE);
        } else {
            binding.position.setVisibility(View.GONE);
        }

        updateCounts();
        invalidateOptionsMenu();
    }

    private void updateCounts() {
        // Present is derived rather than stored. For example, 30 students with 4 absent shows 26
        // present, 4 absent, 30 total.
        int total = adapter.all().size();
        int absent = adapter.absentCount();
        binding.counts.setText(getString(R.string.att_counts_live, total - absent, absent, total));
    }

    private void editClassNote() {
        TextInputLayout til = new TextInputLayout(this);
        // Converts 20dp to pixels for the dialog's side padding; the top padding is half of that.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        til.setPadding(pad, pad / 2, pad, 0);
        til.setHint(getString(R.string.att_class_note_hint));
        TextInputEditText input = new TextInputEditText(til.getContext());
        input.setText(classNote);
        // Disabled on a view-only roll, so the dialog only displays the note there.
        input.setEnabled(roll != null && roll.editable);
        // Caps the note at 255 characters.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(255)});
        til.addView(input);

        MaterialAlertDialogBuilder dlg = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.att_class_note)
                .setView(til);
        if (roll != null && roll.editable) {
            dlg.setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok, (d, w) -> {
                        // The trimmed text counts as a change only if it differs from the current
                        // note, so pressing OK with no change leaves dirty untouched.
                        String v = input.getText() != null
                                ? input.getText().toString().trim() : "";
                        if (!v.equals(classNote)) {
                            classNote = v;
                            dirty = true;
                            render();
                        }
                    });
        } else {
            dlg.setPositiveButton(R.string.ok, null);
        }
        dlg.show();
    }

    private void saveAndNext() {
        // Ignores taps before a roll loads, while a save is running, or when this is the last
        // class.
        if (roll == null || (saving != null && saving.isShowing()) || !hasNext()) return;
        boolean empty = roll.students == null || roll.students.isEmpty();
        // Skips the POST when there is nothing to persist: a view-only or empty roll, or one
        // already taken and left unchanged. In those cases it just moves on.
        if (!roll.editable || empty || (roll.taken && !dirty)) {
            // Nothing to persist (view-only / empty / unchanged re-take) —
            // just move along.
            goNext();
        } else {
            save(true);
        }
    }

    private void goNext() {
        int i = index();
        // With no following class there is nowhere to go, so the screen closes.
        if (i < 0 || i >= classIds.length - 1) {
            finish();
            return;
        }
        classId = classIds[i + 1];
        // Resets the per-class state before load, so the menu, the empty view and the save guards
        // treat the screen as loading.
        roll = null;
        dirty = false;
        classNote = "";
        binding.search.setText("");
        // Clears the list while loading and marks it non-editable, so no marks can be made against
        // the new class before its roll arrives.
        adapter.setItems(new ArrayList<>(), false); // clear the list while loading
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(classNames[i + 1]);
        binding.status.setText("");
        binding.save.setEnabled(false);
        // Hidden until render decides again from the new roll.
        binding.saveNext.setVisibility(View.GONE);
        binding.position.setVisibility(View.GONE);
        binding.list.scrollToPosition(0);
        invalidateOptionsMenu();
        load();
    }

    private void save(boolean thenNext) {
        // Repeats the guard because the back-dialog Save button calls this directly.
        if (roll == null || !roll.editable || (saving != null && saving.isShowing())) return;

        // Only absent students are sent, each with a trimmed note; everyone else counts as
        // present.
        List<Map<String, Object>> absent = new ArrayList<>();
        for (AttendanceRoll.Student s : adapter.all()) {
            if (!s.absent) continue;
            Map<String, Object> entry = new HashMap<>();
            entry.put("student_id", s.id);
            entry.put("note", s.note != null ? s.note.trim() : "");
            absent.add(entry);
        }
        Map<String, Object> body = new HashMap<>();
        body.put("date", roll.date);
        body.put("absent", absent);
        body.put("note", classNote);

        // Shown before the request, so a second tap sees isShowing and returns.
        saving = LoadingDialog.show(this, R.string.att_saving);
        ApiClient.get(this).postJson("attendance/classes/" + classId, body,
                AttendanceRoll.SaveResult.class,
                new ApiClient.Callback<AttendanceRoll.SaveResult>() {
                    @Override
                    public void onSuccess(AttendanceRoll.SaveResult result) {
                        if (saving != null) saving.dismiss();
                        dirty = false;
                        Toast.makeText(AttendanceActivity.this,
                                result != null
                                        ? getString(R.string.att_saved, result.present, result.absent)
                                        : getString(R.string.att_saved_short),
                                Toast.LENGTH_LONG).show();
                        // Marks the result OK so the launching screen can tell that a save
                        // happened.
                        setResult(RESULT_OK);
                        // hasNext is checked again; without a sequence, or at its end, the screen
                        // finishes instead.
                        if (thenNext && hasNext()) {
                            goNext();
                        } else {
                            finish();
                        }
                    }

                    @Override
                    public void onError(ApiError error) {
                        // On failure, dirty and all marks stay as they were, so the user can
                        // retry.
                        if (saving != null) saving.dismiss();
                        Snackbar.make(binding.getRoot(),
                                ErrorText.of(AttendanceActivity.this, error),
                                Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    private void confirmLeave() {
        // With no unsaved changes, back closes at once.
        if (!dirty) {
            finish();
            return;
        }
        new MaterialAlertDialogBuilder(this)
                .setMessage(R.string.att_discard)
                .setNegativeButton(R.string.cancel, null)
                .setNeutralButton(R.string.att_save, (d, w) -> save(false))
                .setPositiveButton(R.string.discard, (d, w) -> finish())
                .show();
    }
}
