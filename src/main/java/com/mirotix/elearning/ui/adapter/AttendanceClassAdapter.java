/*
 * Lists classes for attendance, one card per class. setItems copies the classes along with one
 * school-day flag that applies to every row, then rebinds the list. onBindViewHolder fills each
 * card from its class and chooses the counts line, the taker line and the status pill by whether
 * attendance was taken and whether it is a school day. pill holds the shared pill styling, and a
 * tap on a card hands that card's class to the OnClick callback.
 */
package com.mirotix.elearning.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mirotix.elearning.R;
import com.mirotix.elearning.databinding.ItemAttendanceClassBinding;
import com.mirotix.elearning.model.AttendanceDay;
import com.mirotix.elearning.util.Formatters;
import com.mirotix.elearning.util.Lang;

import java.util.ArrayList;
import java.util.List;

/** Class list for attendance: one row per class with its attendance status. */
public class AttendanceClassAdapter extends RecyclerView.Adapter<AttendanceClassAdapter.AttendanceClassViewHolder> {

    public interface OnClick {
        void onClick(AttendanceDay.AttClass attClass);
    }

    static class AttendanceClassViewHolder extends RecyclerView.ViewHolder {
        final ItemAttendanceClassBinding viewBinding;

        AttendanceClassViewHolder(ItemAttendanceClassBinding b) {
            super(b.getRoot());
            viewBinding = b;
        }
    }

    /**
     * Private copy of the caller's list, so later edits to that list do not reach the rows until
     * setItems runs again.
     */
    private final List<AttendanceDay.AttClass> items = new ArrayList<>();
    private final OnClick onClick;
    /**
     * Starts true. It only matters for classes whose attendance is not taken, where false hides
     * the status pill.
     */
    private boolean schoolDay = true;

    public AttendanceClassAdapter(OnClick onClick) {
        this.onClick = onClick;
    }

    /**
     * A null list leaves the adapter empty. The full rebind is needed because the schoolDay flag
     * can change the pill on rows whose class did not change.
     */
    public void setItems(List<AttendanceDay.AttClass> list, boolean schoolDay) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        this.schoolDay = schoolDay;
        notifyDataSetChanged();
    }

    /** "Grade + section" display name, trimmed. */
    public static String name(AttendanceDay.AttClass c) {
        String grade = Lang.pick(c.nameEn, c.nameAr);
        String section = Lang.pick(c.sectionEn, c.sectionAr);
        // The trim drops the joining space when a part is empty, e.g. grade "Grade 5" with an
        // empty section gives "Grade 5".
        return (grade + " " + section).trim();
    }

    @NonNull
    @Override
    public AttendanceClassViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AttendanceClassViewHolder(ItemAttendanceClassBinding.inflate(
                LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull AttendanceClassViewHolder h, int pos) {
        AttendanceDay.AttClass c = items.get(pos);
        Context ctx = h.viewBinding.getRoot().getContext();

        h.viewBinding.title.setText(name(c));

        // A null present count is shown as 0, e.g. present null, absent 3 and registered 25 format
        // the counts string with 0, 3 and 25.
        if (c.taken) {
            h.viewBinding.counts.setText(ctx.getString(R.string.att_counts_taken,
                    c.present == null ? 0 : c.present, c.absent, c.registered));
            h.viewBinding.takenBy.setText(ctx.getString(R.string.att_by,
                    Lang.pick(c.takenByEn, c.takenByAr), Formatters.time(c.takenAt)));
            h.viewBinding.takenBy.setVisibility(View.VISIBLE);
            pill(h, R.string.att_taken, R.color.att_present, R.color.att_present_bg);
        } else {
            // registered both selects the plural form and is the number printed.
            h.viewBinding.counts.setText(ctx.getResources().getQuantityString(
                    R.plurals.att_students, c.registered, c.registered));
            h.viewBinding.takenBy.setVisibility(View.GONE);
            if (schoolDay) {
                pill(h, R.string.att_not_taken, R.color.att_todo, R.color.att_todo_bg);
            } else {
                h.viewBinding.status.setVisibility(View.GONE);
            }
        }

        // Set on each bind so that a recycled card reports the class it shows now, not the one it
        // showed before.
        h.viewBinding.getRoot().setOnClickListener(v -> onClick.onClick(c));
    }

    private static void pill(AttendanceClassViewHolder h, int text, int fg, int bg) {
        Context ctx = h.viewBinding.getRoot().getContext();
        // Made visible every time because a recycled card may come from a non-school-day row whose
        // pill was hidden.
        h.viewBinding.status.setVisibility(View.VISIBLE);
        h.viewBinding.status.setText(text);
        h.viewBinding.status.setTextColor(ContextCompat.getColor(ctx, fg));
        h.viewBinding.status.setBackgroundTintList(
                ColorStateList.valueOf(ContextCompat.getColor(ctx, bg)));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
