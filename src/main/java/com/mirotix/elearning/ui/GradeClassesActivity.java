/*
 * Shows teachers and staff the classes they can grade for one term, and opens the grade-entry
 * screen for a tapped class. loadTerms fetches the terms, settles termId, builds one choice chip
 * per term and then calls loadClasses, which does nothing while termId is 0. termId is the shared
 * state: it comes from saved instance state or the stored preference, is replaced when the
 * server's list lacks it, and is persisted whenever the user picks another chip. The buildingChips
 * flag keeps chip checks made in code from counting as user picks. Returning from the entry
 * screen, for any result, reloads the class list.
 */
package com.mirotix.elearning.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.chip.Chip;
import com.mirotix.elearning.R;
import com.mirotix.elearning.data.Session;
import com.mirotix.elearning.databinding.ActivityGradeClassesBinding;
import com.mirotix.elearning.model.GradeModels;
import com.mirotix.elearning.net.ApiClient;
import com.mirotix.elearning.net.ApiError;
import com.mirotix.elearning.ui.adapter.GradeClassAdapter;
import com.mirotix.elearning.util.ErrorText;
import com.mirotix.elearning.util.Lang;

/**
 * Grade-entry launcher (teacher / staff): a TERM picker at the top (locked
 * terms marked with a lock icon, current term selected) over a full-width
 * list of the classes for that term.
 */
public class GradeClassesActivity extends BaseActivity {

    /**
     * Preference key under "app_prefs" for the last term the user picked, so the choice survives
     * restarts of the screen.
     */
    private static final String PREF_TERM = "grade_term_id";

    private ActivityGradeClassesBinding b;
    private ListScreen screen;
    private GradeClassAdapter adapter;

    private GradeModels.Terms terms;
    private GradeModels.Term term;
    private int termId;
    /**
     * True only while buildChips rebuilds and checks chips, so the chip listener ignores those
     * changes instead of saving and reloading.
     */
    private boolean buildingChips;

    /** Reload the class list when the entry screen returns. */
    private final ActivityResultLauncher<Intent> openEntry = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), r -> loadClasses());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When ensureLoggedIn returns false, nothing else is set up here.
        if (!ensureLoggedIn()) return;

        Session s = Session.get(this);
        // Anyone who is neither teacher nor staff is sent to the home screen, and this activity
        // closes before any layout is inflated.
        if (!s.isTeacher() && !s.isStaff()) {
            startActivity(Router.home(this));
            finish();
            return;
        }

        // Saved instance state wins over the stored preference; whichever value is used is checked
        // against the returned terms in loadTerms.
        termId = savedInstanceState != null
                ? savedInstanceState.getInt("term_id")
                : getSharedPreferences("app_prefs", MODE_PRIVATE)
                .getInt(PREF_TERM, 0);

        b = ActivityGradeClassesBinding.inflate(getLayoutInflater());
        setContentView(b.getRoot());
        applyInsets(b.getRoot(), b.appBar);

        setupToolbar(b.toolbar, getString(R.string.grades_title),
                Lang.userName(s.user()), true);

        adapter = new GradeClassAdapter(this::open);
        b.list.setLayoutManager(new LinearLayoutManager(this));
        b.list.setAdapter(adapter);

        screen = new ListScreen(b, this::reload);

        b.termGroup.setOnCheckedStateChangeListener((group, ids) -> {
            // Only the first checked id is read. Chips without an Integer tag are ignored, and
            // re-checking the current term does nothing.
            if (buildingChips || ids.isEmpty()) return;
            Chip c = group.findViewById(ids.get(0));
            if (c == null || !(c.getTag() instanceof Integer)) return;
            int id = (Integer) c.getTag();
            if (id == termId) return;
            termId = id;
            getSharedPreferences("app_prefs", MODE_PRIVATE).edit()
                    .putInt(PREF_TERM, termId).apply();
            // Emptying the adapter first makes loadClasses pass true to screen.loading, so the old
            // term's classes are not shown under the new term.
            adapter.setItems(null); // fresh list for the new term
            loadClasses();
        });

        loadTerms();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt("term_id", termId);
    }

    /**
     * Retry handler for ListScreen: if the terms never arrived it starts over from them, otherwise
     * it refreshes only the classes.
     */
    private void reload() {
        if (terms == null) loadTerms(); else loadClasses();
    }

    // ── Terms strip ──
    private void loadTerms() {
        screen.loading(true);
        ApiClient.get(this).get("grades/terms", GradeModels.Terms.class,
                new ApiClient.Callback<GradeModels.Terms>() {
                    @Override public void onSuccess(GradeModels.Terms data) {
                        terms = data;
                        // terms is assigned even when null, so a null reply makes the next reload
                        // fetch the terms again.
                        if (data == null || data.all().isEmpty()) {
                            b.termStatus.setText(R.string.grades_no_terms);
                            screen.done(true, R.drawable.ic_grades, R.string.grades_no_terms);
                            return;
                        }
                        // Example: a stored termId of 7 that is not in the returned list becomes
                        // defaultTermId, or the first term's id when no default is sent.
                        if (data.find(termId) == null) {
                            termId = data.defaultTermId != null ? data.defaultTermId
                                    : data.all().get(0).id;
                        }
                        buildChips();
                        loadClasses();
                    }

                    @Override public void onError(ApiError error) {
                        screen.error(ErrorText.of(GradeClassesActivity.this, error), true);
                    }
                });
    }

    private void buildChips() {
        buildingChips = true;
        b.termGroup.removeAllViews();
        Chip selected = null;
        for (GradeModels.Term t : terms.all()) {
            Chip c = (Chip) LayoutInflater.from(this)
                    .inflate(R.layout.item_choice_chip, b.termGroup, false);
            // A generated view id is needed for the group's check call, and the term id rides in
            // the tag for the listener to read.
            c.setId(View.generateViewId());
            c.setTag(t.id);
            c.setText(Lang.pick(t.nameEn, t.nameAr));
            // Terms with entry closed only get a lock icon; they stay selectable.
            if (!t.entryOpen) {
                c.setChipIconResource(R.drawable.ic_lock);
                c.setChipIconVisible(true);
            }
            b.termGroup.addView(c);
            if (t.id == termId) selected = c;
        }
        if (selected != null) {
            // The scroll is posted so the chip has been laid out and getLeft is meaningful.
            // Example: a chip at left 30 gives max(0, 30 - 48) = 0, i.e. no scroll.
            b.termGroup.check(selected.getId());
            Chip sel = selected;
            b.termScroll.post(() -> b.termScroll.smoothScrollTo(
                    Math.max(0, sel.getLeft() - 48), 0));
        }
        buildingChips = false;
    }

    // ── Class list ──
    private void loadClasses() {
        if (termId == 0) return;
        // Passes true only when the list is empty, so a refresh of an existing list does not get
        // true.
        screen.loading(adapter.getItemCount() == 0);
        // Captures the term at request time; both callbacks drop a reply once the user has
        // switched terms.
        final int requested = termId;
        ApiClient.get(this).get("grades/classes?term_id=" + termId,
                GradeModels.ClassList.class,
                new ApiClient.Callback<GradeModels.ClassList>() {
                    @Override public void onSuccess(GradeModels.ClassList data) {
                        // A reply for a term that is no longer selected is dropped.
                        if (requested != termId) return;
                        if (data == null) {
                            // The second argument is true only when no classes are on screen yet.
                            screen.error(getString(R.string.err_generic),
                                    adapter.getItemCount() == 0);
                            return;
                        }
                        term = data.term;
                        adapter.setItems(data.classes);

                        // The label stays empty when the reply carries no term, and is reused for
                        // the open-term status and the toolbar subtitle.
                        String termLabel = term != null
                                ? Lang.pick(term.nameEn, term.nameAr) + " · "
                                + Lang.pick(term.quarterEn, term.quarterAr)
                                : "";
                        b.termStatus.setText(data.editable
                                ? getString(R.string.grades_term_open, termLabel)
                                : getString(R.string.grades_term_closed));
                        if (getSupportActionBar() != null && terms != null
                                && terms.year != null) {
                            getSupportActionBar().setSubtitle(
                                    terms.year.name + " · " + termLabel);
                        }

                        // The first argument is true for a null or empty class list, which shows
                        // the no-classes message.
                        screen.done(data.classes == null || data.classes.isEmpty(),
                                R.drawable.ic_grades, R.string.grades_no_classes);
                    }

                    @Override public void onError(ApiError error) {
                        if (requested != termId) return;
                        screen.error(ErrorText.of(GradeClassesActivity.this, error),
                                adapter.getItemCount() == 0);
                    }
                });
    }

    private void open(GradeModels.GradeClass c) {
        // Launched through openEntry so that returning reloads this list; the current termId
        // travels with the class id.
        openEntry.launch(new Intent(this, GradeEntryActivity.class)
                .putExtra(GradeEntryActivity.EXTRA_CLASS_ID, c.id)
                .putExtra(GradeEntryActivity.EXTRA_TERM_ID, termId)
                .putExtra(GradeEntryActivity.EXTRA_CLASS_NAME,
                        GradeClassAdapter.name(c)));
    }
}
