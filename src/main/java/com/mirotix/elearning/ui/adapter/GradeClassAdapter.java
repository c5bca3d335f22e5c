/*
 * Lists classes for grade entry on the same card layout as the attendance class list. Each card
 * shows the class name, a marks line from filled and expected, and the student count. When the
 * class has course names, those names joined together take the main line, and the marks move down
 * beside the student count. The status pill reads done only when expected is above zero and filled
 * has reached it. setItems replaces the rows, and a tap hands the row's class to OnClick.
 */
package com.mirotix.elearning.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;
import com.mirotix.elearning.R;
import com.mirotix.elearning.databinding.ItemAttendanceClassBinding;
import com.mirotix.elearning.model.GradeModels;
import com.mirotix.elearning.util.Lang;

import java.util.ArrayList;
import java.util.List;

/**
 * Class list for grade entry — same card as the attendance class list, with a grades status pill.
 */
public class GradeClassAdapter extends RecyclerView.Adapter<GradeClassAdapter.GradeClassViewHolder> {

    public interface OnClick {
        void onClick(GradeModels.GradeClass gradeClass);
    }

    static class GradeClassViewHolder extends RecyclerView.ViewHolder {
        final ItemAttendanceClassBinding viewBinding; // same row layout as the attendance class list

        GradeClassViewHolder(ItemAttendanceClassBinding b) {
            super(b.getRoot());
            viewBinding = b;
        }
    }

    private final List<GradeModels.GradeClass> items = new ArrayList<>();
    private final OnClick onClick;

    public GradeClassAdapter(OnClick onClick) {
        this.onClick = onClick;
    }

    /**
     * Copies the list so the caller's later edits do not change the rows. Null leaves it empty,
     * and every row is rebound.
     */
    public void setItems(List<GradeModels.GradeClass> list) {
        items.clear();
        if (list != null) items.addAll(list);
        notifyDataSetChanged();
    }

    /** "Grade + section" display name, trimmed. */
    public static String name(GradeModels.GradeClass c) {
        String grade = Lang.pick(c.nameEn, c.nameAr);
        String section = Lang.pick(c.sectionEn, c.sectionAr);
        // The trim drops the joining space when a part is empty, e.g. an empty section leaves just
        // the grade name.
        return (grade + " " + section).trim();
    }

    @NonNull
    @Override
    public GradeClassViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new GradeClassViewHolder(ItemAttendanceClassBinding.inflate(
                LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull GradeClassViewHolder h, int pos) {
        GradeModels.GradeClass c = items.get(pos);
        Context ctx = h.viewBinding.getRoot().getContext();

        // Set on every bind so the shared card shows the grades icon.
        h.viewBinding.icon.setImageResource(R.drawable.ic_grades);
        h.viewBinding.title.setText(name(c));

        // With filled 3 and expected 10, the grades_class_line string is formatted with 3 and 10.
        String marks = ctx.getString(R.string.grades_class_line, c.filled, c.expected);
        String students = ctx.getResources().getQuantityString(R.plurals.att_students, c.students, c.students);
        // With course names, they take the main line and the progress moves to the second line.
        if (c.courseNames != null && !c.courseNames.isEmpty()) {
            // Builds "A · B · C" from the course names. The separator is added only before the
            // second and later names, so a single course gives just its name.
            StringBuilder names = new StringBuilder();
            for (GradeModels.Course course : c.courseNames) {
                if (names.length() > 0) names.append(" · ");
                names.append(Lang.pick(course.nameEn, course.nameAr));
            }
            h.viewBinding.counts.setText(names);
            // Bold primary-colored text marks the course names as the card's main line.
            h.viewBinding.counts.setTypeface(null, Typeface.BOLD);
            h.viewBinding.counts.setTextColor(
                    MaterialColors.getColor(
                            h.viewBinding.counts, com.google.android.material.R.attr.colorPrimary));
            // The marks and the student count share the second line, joined by " · ".
            h.viewBinding.takenBy.setText(marks + " · " + students);
        } else {
            h.viewBinding.counts.setText(marks);
            // A recycled row loses the course names' bold primary style.
            h.viewBinding.counts.setTypeface(null, Typeface.NORMAL);
            h.viewBinding.counts.setTextColor(
                    MaterialColors.getColor(h.viewBinding.counts, android.R.attr.textColorPrimary));
            h.viewBinding.takenBy.setText(students);
        }
        // Both branches put text in takenBy, so it is made visible on every card.
        h.viewBinding.takenBy.setVisibility(View.VISIBLE);

        boolean done = c.expected > 0 && c.filled >= c.expected;
        h.viewBinding.status.setText(done ? R.string.grades_done : R.string.grades_todo);
        h.viewBinding.status.setTextColor(
                ContextCompat.getColor(ctx, done ? R.color.att_present : R.color.att_todo));
        h.viewBinding.status.setBackgroundTintList(ColorStateList.valueOf(
                ContextCompat.getColor(ctx, done ? R.color.att_present_bg : R.color.att_todo_bg)));

        // Re-set on each bind so a recycled card reports the class it currently shows.
        h.viewBinding.getRoot().setOnClickListener(v -> onClick.onClick(c));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
