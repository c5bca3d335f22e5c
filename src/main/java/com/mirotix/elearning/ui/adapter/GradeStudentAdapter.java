/*
 * Shows a searchable roster of students, each with one grade field for the selected course, and
 * records typed grades in caller-owned maps of edits and validation errors. setData supplies the
 * roster, the course, both maps and the editable flag, then applyFilter rebuilds the visible
 * subset from the current query. When a field changes, the text watcher stores or drops the edit,
 * paint re-parses the text through GradeParser to refresh the error map and the row colours, and
 * the listener's onChanged is called. setData must pass non-null maps before rows bind, because
 * current and paint use them without null checks.
 */
package com.mirotix.elearning.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;
import com.mirotix.elearning.R;
import com.mirotix.elearning.databinding.ItemGradeStudentBinding;
import com.mirotix.elearning.model.GradeModels;
import com.mirotix.elearning.util.GradeParser;
import com.mirotix.elearning.util.Lang;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One row per student with a single numeric input for the selected course. Edits are staged in a
 * shared map (studentId:courseId -> text).
 */
public class GradeStudentAdapter extends RecyclerView.Adapter<GradeStudentAdapter.VH> {

    /**
     * onNext receives the adapter position of the row whose keyboard Next or Done action fired.
     * onChanged fires after each staged edit has been repainted.
     */
    public interface Listener {
        void onNext(int position);

        void onChanged();
    }

    /**
     * Full roster in the order given. Row numbers come from indexes in this list, so they stay the
     * same while a search hides other students.
     */
    private final List<GradeModels.Student> all = new ArrayList<>();
    /**
     * Subset of all that matches the query, in roster order; this is what the rows display.
     */
    private final List<GradeModels.Student> shown = new ArrayList<>();
    private final Listener listener;

    private GradeModels.Course course;
    /**
     * Both maps belong to the caller and are changed in place, keyed by key(). An edit exists only
     * while the text differs from the saved grade.
     */
    private Map<String, String> edits;
    private Map<String, String> errors;
    private boolean editable;
    private String query = "";

    public GradeStudentAdapter(Listener listener) {
        this.listener = listener;
    }

    /**
     * A null roster becomes empty. The stored query is reapplied, so an active search survives a
     * reload.
     */
    public void setData(List<GradeModels.Student> roster, GradeModels.Course selected,
                        Map<String, String> edits, Map<String, String> errors, boolean editable) {
        all.clear();
        if (roster != null) all.addAll(roster);
        this.course = selected;
        this.edits = edits;
        this.errors = errors;
        this.editable = editable;
        applyFilter();
    }

    /**
     * For example, student 12 and course 3 give "12:3".
     */
    public static String key(int studentId, int courseId) {
        return studentId + ":" + courseId;
    }

    /**
     * Saved grades are looked up by the course id as a string and formatted by GradeParser. The
     * result is empty when there is no grades map or no course.
     */
    public String original(GradeModels.Student s) {
        if (s.grades == null || course == null) return "";
        return GradeParser.format(s.grades.get(String.valueOf(course.id)));
    }

    /** The current displayed text, including any unsaved edit. */
    public String current(GradeModels.Student s) {
        String k = key(s.id, course.id);
        return edits.containsKey(k) ? edits.get(k) : original(s);
    }

    /**
     * Counts over the whole roster, not only shown rows, so searching does not change the total.
     * Empty text counts as unfilled.
     */
    public int filledCount() {
        if (course == null) return 0;
        int n = 0;
        for (GradeModels.Student s : all) {
            if (!current(s).isEmpty()) n++;
        }
        return n;
    }

    public int totalCount() {
        return all.size();
    }

    public int shownCount() {
        return shown.size();
    }

    /**
     * The query is trimmed and lowercased with Locale.ROOT to match the haystack. A null or blank
     * query shows everyone.
     */
    public void filter(String q) {
        this.query = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        applyFilter();
    }

    private void applyFilter() {
        shown.clear();
        for (GradeModels.Student s : all) {
            if (!query.isEmpty()) {
                // One string built from both names and the username, so a single query can match
                // any of them.
                String hay = (s.nameEn + " " + s.nameAr + " " + s.username).toLowerCase(Locale.ROOT);
                if (!hay.contains(query)) {
                    continue;
                }
            }
            shown.add(s);
        }
        notifyDataSetChanged();
    }

    /**
     * Any code other than the three known ones, including null, falls back to the generic invalid
     * message. The above-max message includes the formatted maximum.
     */
    public static String errorText(Context ctx, String code, double max) {
        if (GradeParser.ERR_NEGATIVE.equals(code)) return ctx.getString(R.string.err_grade_negative);
        if (GradeParser.ERR_DECIMALS.equals(code)) return ctx.getString(R.string.err_grade_decimals);
        if (GradeParser.ERR_ABOVE_MAX.equals(code)) {
            return ctx.getString(R.string.err_grade_above_max, GradeParser.format(max));
        }
        return ctx.getString(R.string.err_grade_invalid);
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        VH vh = new VH(ItemGradeStudentBinding.inflate(LayoutInflater.from(parent.getContext()),
                parent, false));
        // The watcher is attached once per holder and reads vh.bound when it fires, so it always
        // follows whichever student the recycled row now shows.
        vh.b.grade.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable e) {
                // The binding flag skips the setText done in onBindViewHolder, so that displaying
                // a value is not recorded as a user edit.
                if (vh.binding || vh.bound == null || course == null) return;
                String v = e.toString().trim();
                String k = key(vh.bound.id, course.id);
                // Typing the saved value back removes the edit. The row then loses its edited tint
                // and no longer counts as changed.
                if (v.equals(original(vh.bound))) {
                    edits.remove(k);
                } else {
                    edits.put(k, v);
                }
                paint(vh);
                listener.onChanged();
            }
        });
        // Next and Done both consume the action and pass the row position to the listener. Other
        // actions return false and keep default handling.
        vh.b.grade.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                listener.onNext(vh.getBindingAdapterPosition());
                return true;
            }
            return false;
        });
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        GradeModels.Student s = shown.get(position);
        Context ctx = h.b.getRoot().getContext();
        h.bound = s;
        // Raised before setText so the watcher ignores the programmatic change, and lowered before
        // paint.
        h.binding = true;

        h.b.number.setText(String.format(Locale.getDefault(), "%d",
                all.indexOf(s) + 1));
        h.b.name.setText(Lang.pick(s.nameEn, s.nameAr));

        // Shows the username alone, or appends average and rank when an average exists. A missing
        // rank is shown as "-".
        String meta = s.username;
        if (s.average != null) {
            meta = meta + " · " + ctx.getString(R.string.grades_avg_rank,
                    GradeParser.format2(s.average),
                    s.rank != null ? String.valueOf(s.rank) : "-");
        }
        h.b.meta.setText(meta);

        h.b.max.setText("/" + GradeParser.format(course.max));
        h.b.grade.setText(current(s));
        // Read-only mode disables input, but validation colours are still painted.
        h.b.grade.setEnabled(editable);
        h.b.grade.setContentDescription(Lang.pick(s.nameEn, s.nameAr) + ", "
                + Lang.pick(course.nameEn, course.nameAr));
        h.binding = false;

        paint(h);
    }

    /**
     * Re-parses the current text on each call and updates the shared error map, so a row's error
     * is validated only when it is painted.
     */
    private void paint(VH h) {
        Context ctx = h.b.getRoot().getContext();
        String k = key(h.bound.id, course.id);
        String text = current(h.bound);
        GradeParser.Result r = GradeParser.parse(text, course.max);
        if (r.ok) {
            errors.remove(k);
        } else {
            errors.put(k, r.error);
        }

        boolean edited = edits.containsKey(k);
        // Only a valid result with a value can fail. The 1e-6 margin keeps a grade equal to the
        // pass mark from counting as failing through rounding; with pass 50, 49.5 fails and 50
        // does not.
        boolean fail = r.ok && r.value != null && r.value < course.pass - 1e-6;

        h.b.error.setVisibility(r.ok ? View.GONE : View.VISIBLE);
        if (!r.ok) {
            h.b.error.setText(errorText(ctx, r.error, course.max));
        }

        int textColor;
        if (!r.ok || fail) {
            textColor = ContextCompat.getColor(ctx, R.color.att_absent);
        } else {
            textColor = MaterialColors.getColor(h.b.grade,
                    com.google.android.material.R.attr.colorOnSurface);
        }
        h.b.grade.setTextColor(textColor);

        // Invalid rows get the error tint, edited rows the brand tint.
        int bg;
        if (!r.ok) {
            bg = ContextCompat.getColor(ctx, R.color.att_absent_bg);
        } else if (edited) {
            bg = ContextCompat.getColor(ctx, R.color.brand_light);
        } else {
            bg = Color.TRANSPARENT;
        }
        h.b.row.setBackgroundColor(bg);
    }

    @Override
    public int getItemCount() {
        // No rows until a course is set, so binding and paint never see a null course.
        return course == null ? 0 : shown.size();
    }

    /**
     * bound is the student the row currently shows, and binding is true while onBindViewHolder
     * writes the field.
     */
    public static class VH extends RecyclerView.ViewHolder {
        public final ItemGradeStudentBinding b;
        GradeModels.Student bound;
        boolean binding;

        VH(ItemGradeStudentBinding b) {
            super(b.getRoot());
            this.b = b;
        }
    }
}
