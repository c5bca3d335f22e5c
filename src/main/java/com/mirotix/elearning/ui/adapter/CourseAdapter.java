/*
 * Lists courses as tappable rows. Each row shows the course name and a subtitle built from its
 * material count plus, when lastMaterialAt is set, a relative time for it. setItems replaces the
 * rows, and a tap passes the row's course to OnClick.
 */
package com.mirotix.elearning.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mirotix.elearning.R;
import com.mirotix.elearning.databinding.ItemCourseBinding;
import com.mirotix.elearning.model.Course;
import com.mirotix.elearning.util.Formatters;
import com.mirotix.elearning.util.Lang;

import java.util.ArrayList;
import java.util.List;

public class CourseAdapter extends RecyclerView.Adapter<CourseAdapter.CourseViewHolder> {

    public interface OnClick {
        void onCourse(Course course);
    }

    static class CourseViewHolder extends RecyclerView.ViewHolder {
        final ItemCourseBinding viewBinding;

        CourseViewHolder(ItemCourseBinding b) {
            super(b.getRoot());
            viewBinding = b;
        }
    }

    private final List<Course> items = new ArrayList<>();
    private final OnClick onClick;

    public CourseAdapter(OnClick onClick) {
        this.onClick = onClick;
    }

    /**
     * Copies the list so the caller's later edits do not change the rows. Null leaves the adapter
     * empty, and all rows are rebound.
     */
    public void setItems(List<Course> list) {
        items.clear();
        if (list != null) items.addAll(list);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CourseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CourseViewHolder(ItemCourseBinding.inflate(
                LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CourseViewHolder h, int pos) {
        Course c = items.get(pos);
        Context ctx = h.itemView.getContext();

        h.viewBinding.title.setText(Lang.courseName(c));
        // materialsCount both selects the plural form and is the number shown, so 1 and 7 can
        // select different wordings.
        String count = ctx.getResources().getQuantityString(R.plurals.materials_count, c.materialsCount, c.materialsCount);
        // Without lastMaterialAt the subtitle is only the count. Otherwise the count and the
        // relative time are combined through course_subtitle.
        if (c.lastMaterialAt != null) {
            h.viewBinding.subtitle.setText(ctx.getString(R.string.course_subtitle, count, Formatters.relative(ctx, c.lastMaterialAt)));
        } else {
            h.viewBinding.subtitle.setText(count);
        }

        // Re-set on each bind so a recycled row reports the course it currently shows.
        h.itemView.setOnClickListener(v -> onClick.onCourse(c));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
