package com.mirotix.elearning.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;
import com.mirotix.elearning.R;
import com.mirotix.elearning.databinding.ItemAttendanceStudentBinding;
import com.mirotix.elearning.model.AttendanceRoll;
import com.mirotix.elearning.util.Lang;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The roll for one class. A tap toggles a student between present and absent.
 *
 * <p>"all" is the full roll and "shown" the search-filtered subset.
 * The rendered number is the row's index in "all", so it stays continuous while filtering.
 */
public class AttendanceStudentAdapter extends RecyclerView.Adapter<AttendanceStudentAdapter.AttendanceStudentViewHolder> {

    /**
     * Called after every change to absent flags made here, so the caller can refresh its counts.
     */
    public interface Listener {
        void onChanged();
    }

    static class AttendanceStudentViewHolder extends RecyclerView.ViewHolder {
        final ItemAttendanceStudentBinding viewBinding;

        /** The student this holder currently renders; toggles reach the data through here. */
        AttendanceRoll.Student bound;
        boolean binding;

        AttendanceStudentViewHolder(ItemAttendanceStudentBinding b) {
            super(b.getRoot());
            viewBinding = b;
        }
    }

    private final List<AttendanceRoll.Student> all = new ArrayList<>();
    private final List<AttendanceRoll.Student> shown = new ArrayList<>();
    private final Listener listener;
    private boolean editable = true;
    private String query = "";

    public AttendanceStudentAdapter(Context ctx, Listener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the roll and reapplies the current query, so a search in progress survives a
     * reload. A null list gives an empty roll.
     */
    public void setItems(List<AttendanceRoll.Student> list, boolean editable) {
        all.clear();
        if (list != null) {
            all.addAll(list);
        }
        this.editable = editable;
        applyFilter();
    }

    /**
     * Returns the internal list itself, not a copy. Its students carry the absent flags toggled
     * here.
     */
    public List<AttendanceRoll.Student> all() {
        return all;
    }

    /** Filters by name or username. */
    public void filter(String q) {
        // Null clears the filter. Trimming and Locale.ROOT lowercasing keep matching independent
        // of the device locale and of stray spaces.
        this.query = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        applyFilter();
    }

    /** Marks everyone present and refreshes the whole roll, whether or not a filter is on. */
    public void allPresent() {
        for (AttendanceRoll.Student s : all) {
            s.absent = false;
        }
        notifyDataSetChanged();
        listener.onChanged();
    }

    /**
     * Counts over the full roll, so absentees hidden by the filter still count.
     */
    public int absentCount() {
        int n = 0;
        for (AttendanceRoll.Student s : all) {
            if (s.absent) {
                n++;
            }
        }
        return n;
    }

    private void applyFilter() {
        shown.clear();
        for (AttendanceRoll.Student s : all) {
            // An empty query keeps everyone. The fields are joined with spaces, so a query
            // containing a space can match across the end of one field and the start of the next.
            if (query.isEmpty()
                    || (s.nameEn + " " + s.nameAr + " " + s.username)
                            .toLowerCase(Locale.ROOT).contains(query)) {
                shown.add(s);
            }
        }
        notifyDataSetChanged();
    }

    public int shownCount() {
        return shown.size();
    }

    @NonNull
    @Override
    public AttendanceStudentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        AttendanceStudentViewHolder vh = new AttendanceStudentViewHolder(
                ItemAttendanceStudentBinding.inflate(
                        LayoutInflater.from(parent.getContext()), parent, false));

        // Built once per holder. It reads vh.bound at click time, so a recycled holder toggles the
        // student it currently shows. bound is null until the first bind.
        View.OnClickListener toggle = v -> {
            if (!editable || vh.bound == null) {
                return;
            }
            vh.bound.absent = !vh.bound.absent;
            // Repaints only this row. No notify is needed because the filter ignores absent, so
            // the row keeps its place in shown.
            render(vh);
            listener.onChanged();
        };
        vh.viewBinding.head.setOnClickListener(toggle);
        vh.viewBinding.state.setOnClickListener(toggle);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull AttendanceStudentViewHolder h, int pos) {
        AttendanceRoll.Student s = shown.get(pos);
        h.bound = s;
        h.binding = true;

        // The position in the full roll, not in shown. For example, the 3rd and 7th students still
        // read 3 and 7 when the filter shows only them. This is a linear search on each bind.
        h.viewBinding.number.setText(String.format(Locale.getDefault(), "%d", all.indexOf(s) + 1));
        h.viewBinding.name.setText(Lang.pick(s.nameEn, s.nameAr));

        // Input is disabled when not editable. The toggle also checks editable before changing
        // anything.
        h.viewBinding.state.setEnabled(editable);
        h.viewBinding.head.setClickable(editable);
        h.binding = false;
        render(h);
    }

    /** Paints the present/absent state from the bound student's current values. */
    private void render(AttendanceStudentViewHolder h) {
        Context ctx = h.viewBinding.getRoot().getContext();
        boolean absent = h.bound.absent;
        int fg = ContextCompat.getColor(ctx, absent ? R.color.white : R.color.att_present);
        int bg = ContextCompat.getColor(ctx, absent ? R.color.att_absent : R.color.att_present_bg);

        h.viewBinding.state.setText(absent ? R.string.att_absent : R.string.att_present);
        h.viewBinding.state.setTextColor(fg);
        h.viewBinding.state.setBackgroundTintList(ColorStateList.valueOf(bg));

        h.viewBinding.name.setTextColor(absent
                ? ContextCompat.getColor(ctx, R.color.att_absent)
                : MaterialColors.getColor(h.viewBinding.name, com.google.android.material.R.attr.colorOnSurface));

        // Present rows must clear the tint that a recycled absent row left behind.
        h.viewBinding.row.setBackgroundColor(absent ? ContextCompat.getColor(ctx, R.color.att_absent_bg) : Color.TRANSPARENT);

        // The note appears only for absent students with a non-blank note, as "username · note".
        boolean hasNote = absent && h.bound.note != null && !h.bound.note.trim().isEmpty();
        h.viewBinding.username.setText(hasNote
                ? h.bound.username + " · " + h.bound.note.trim()
                : h.bound.username);

        // The spoken label combines the name and the state, so the row reads as "name, Absent" or
        // "name, Present".
        h.viewBinding.head.setContentDescription(Lang.pick(h.bound.nameEn, h.bound.nameAr) + ", "
                + ctx.getString(absent ? R.string.att_absent : R.string.att_present));
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }
}
