/*
 * Lists classes as tappable rows, each showing the class name and a section line. setItems
 * replaces the rows, and a tap passes the row's class to OnClick.
 */
package com.mirotix.elearning.ui.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mirotix.elearning.R;
import com.mirotix.elearning.databinding.ItemClassBinding;
import com.mirotix.elearning.model.ClassItem;
import com.mirotix.elearning.util.Lang;

import java.util.ArrayList;
import java.util.List;

public class ClassAdapter extends RecyclerView.Adapter<ClassAdapter.ClassItemViewHolder> {

    public interface OnClick {
        void onClass(ClassItem classItem);
    }

    static class ClassItemViewHolder extends RecyclerView.ViewHolder {
        final ItemClassBinding viewBinding;

        ClassItemViewHolder(ItemClassBinding b) {
            super(b.getRoot());
            viewBinding = b;
        }
    }

    private final List<ClassItem> items = new ArrayList<>();
    private final OnClick onClick;

    public ClassAdapter(OnClick onClick) {
        this.onClick = onClick;
    }

    /**
     * Copies the given list so the caller's later edits do not change the rows. Null leaves the
     * adapter empty, and every row is rebound.
     */
    public void setItems(List<ClassItem> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ClassItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ClassItemViewHolder(ItemClassBinding.inflate(
                LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ClassItemViewHolder h, int pos) {
        ClassItem c = items.get(pos);
        h.viewBinding.title.setText(Lang.pick(c.nameEn, c.nameAr));
        // A class without a section still gets the section_name line, formatted with an empty
        // string.
        String section = c.section != null ? Lang.pick(c.section.nameEn, c.section.nameAr) : "";
        h.viewBinding.subtitle.setText(h.itemView.getContext().getString(R.string.section_name, section));

        // Re-set on each bind so a recycled row reports the class it currently shows.
        h.itemView.setOnClickListener(v -> onClick.onClass(c));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
