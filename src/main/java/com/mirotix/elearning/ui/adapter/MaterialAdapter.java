/*
 * Lists learning materials with a type icon, title, a joined meta line and an optional description
 * for each row. setItems replaces the list, addItems appends with a range insertion so earlier
 * rows are kept, and remove deletes one item. Taps go to onOpen, and a long press or the more
 * button goes to onMore. The student flag only controls the lock badge on voice items. iconFor and
 * labelFor are static, so other code can reuse the same type mapping.
 */
package com.mirotix.elearning.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mirotix.elearning.R;
import com.mirotix.elearning.databinding.ItemMaterialBinding;
import com.mirotix.elearning.model.Material;
import com.mirotix.elearning.util.Formatters;
import com.mirotix.elearning.util.Lang;
import com.mirotix.elearning.util.RichTextCodec;

import java.util.ArrayList;
import java.util.List;

public class MaterialAdapter extends RecyclerView.Adapter<MaterialAdapter.VH> {

    public interface Listener {
        void onOpen(Material m);

        /** Long-press or the more button; anchor is the view to attach a menu to. */
        void onMore(Material m, View anchor);
    }

    private final List<Material> items = new ArrayList<>();
    private final boolean student;
    private final Listener listener;

    public MaterialAdapter(boolean student, Listener listener) {
        this.student = student;
        this.listener = listener;
    }

    /**
     * Replaces the whole list and redraws everything. Null clears the list.
     */
    public void setItems(List<Material> data) {
        items.clear();
        if (data != null) items.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Null or empty input does nothing. New rows are announced as a range starting at the old
     * size, so existing rows are not rebound.
     */
    public void addItems(List<Material> data) {
        if (data == null || data.isEmpty()) return;
        int start = items.size();
        items.addAll(data);
        notifyItemRangeInserted(start, data.size());
    }

    /**
     * Removes the first element equal to m. If m is not in the list, nothing happens.
     */
    public void remove(Material m) {
        int i = items.indexOf(m);
        if (i >= 0) {
            items.remove(i);
            notifyItemRemoved(i);
        }
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * A null or unrecognised type gets the generic file icon.
     */
    public static int iconFor(String type) {
        if (type == null) return R.drawable.ic_file;
        switch (type) {
            case Material.VIDEO:
                return R.drawable.ic_video;
            case Material.LINK:
                return R.drawable.ic_link;
            case Material.YOUTUBE:
                return R.drawable.ic_youtube;
            case Material.TEXT:
                return R.drawable.ic_text;
            case Material.VOICE:
                return R.drawable.ic_mic;
            default:
                return R.drawable.ic_file;
        }
    }

    /**
     * Uses the same fallback as iconFor, so the label always matches the icon.
     */
    public static int labelFor(String type) {
        if (type == null) return R.string.type_file;
        switch (type) {
            case Material.VIDEO:
                return R.string.type_video;
            case Material.LINK:
                return R.string.type_link;
            case Material.YOUTUBE:
                return R.string.type_youtube;
            case Material.TEXT:
                return R.string.type_text;
            case Material.VOICE:
                return R.string.type_voice;
            default:
                return R.string.type_file;
        }
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(ItemMaterialBinding.inflate(LayoutInflater.from(parent.getContext()),
                parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        Material m = items.get(position);
        Context ctx = h.itemView.getContext();

        h.b.typeIcon.setImageResource(iconFor(m.type));
        h.b.typeIcon.setContentDescription(ctx.getString(labelFor(m.type)));
        h.b.title.setText(m.title);

        // "Type · Teacher · Date · size/duration"
        StringBuilder meta = new StringBuilder(ctx.getString(labelFor(m.type)));
        // The teacher segment is left out when no name is available. The relative date is always
        // added.
        String teacher = Lang.teacherName(m);
        if (!TextUtils.isEmpty(teacher)) {
            meta.append(" · ").append(teacher);
        }
        meta.append(" · ").append(Formatters.relative(ctx, m.createdAt));
        // A positive duration is preferred over file size. A null or zero duration falls back to
        // size, and with neither present the line ends at the date.
        if (m.durationMs != null && m.durationMs > 0) {
            meta.append(" · ").append(Formatters.duration(m.durationMs));
        } else if (m.fileSize != null) {
            meta.append(" · ").append(Formatters.size(ctx, m.fileSize));
        }
        h.b.meta.setText(meta);

        // Description from the body HTML, the URL for link/youtube, empty otherwise.
        CharSequence desc = "";
        // The HTML body is converted to plain text and trimmed, so whitespace-only bodies hide the
        // description.
        if (m.bodyHtml != null) {
            desc = RichTextCodec.fromHtml(m.bodyHtml).toString().trim();
        }
        // Link and YouTube items always show their URL, replacing any body text. A null URL hides
        // the description.
        if (Material.LINK.equals(m.type) || Material.YOUTUBE.equals(m.type)) {
            desc = m.url;
        }
        h.b.description.setText(desc);
        h.b.description.setVisibility(TextUtils.isEmpty(desc) ? View.GONE : View.VISIBLE);

        // Voice items show a lock badge for students.
        h.b.lockBadge.setVisibility(m.isVoice() && student ? View.VISIBLE : View.GONE);

        // Listeners are set on every bind so that recycled rows capture the item they currently
        // show.
        h.itemView.setOnClickListener(v -> listener.onOpen(m));
        // A long press anchors the menu on the more button, not on the row, and returns true to
        // consume the event.
        h.itemView.setOnLongClickListener(v -> {
            listener.onMore(m, h.b.more);
            return true;
        });
        h.b.more.setOnClickListener(v -> listener.onMore(m, v));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        final ItemMaterialBinding b;

        VH(ItemMaterialBinding b) {
            super(b.getRoot());
            this.b = b;
        }
    }
}
