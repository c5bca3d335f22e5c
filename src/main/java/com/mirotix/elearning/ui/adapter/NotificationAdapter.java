/*
 * Shows material notifications and school messages in one list, choosing the layout per row by
 * isMaterial. A set of keys records which items were unopened when loaded, and the "new" badge is
 * read from that set rather than from each item's flag. markOpened updates both the item and the
 * set, and refreshes only the affected row. setItems rebuilds the set with the list; addItems
 * extends both.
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
import com.mirotix.elearning.databinding.ItemNotificationBinding;
import com.mirotix.elearning.model.Material;
import com.mirotix.elearning.model.NotificationItem;
import com.mirotix.elearning.util.Formatters;
import com.mirotix.elearning.util.Lang;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Both notification kinds in one list. Unopened rows show a "new" badge until marked opened.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.VH> {

    public interface Listener {
        void onClick(NotificationItem n);
    }

    private final List<NotificationItem> items = new ArrayList<>();
    /**
     * Keys from NotificationItem.key() for items still showing the badge.
     */
    private final Set<String> fresh = new HashSet<>();
    private final Listener listener;

    public NotificationAdapter(Listener listener) {
        this.listener = listener;
    }

    /**
     * The set is rebuilt with the list, so badges from a previous load do not linger.
     */
    public void setItems(List<NotificationItem> data) {
        items.clear();
        fresh.clear();
        if (data != null) {
            for (NotificationItem n : data) {
                if (!n.opened) fresh.add(n.key());
            }
            items.addAll(data);
        }
        notifyDataSetChanged();
    }

    public void addItems(List<NotificationItem> data) {
        if (data == null || data.isEmpty()) return;
        int start = items.size();
        for (NotificationItem n : data) {
            if (!n.opened) fresh.add(n.key());
        }
        items.addAll(data);
        notifyItemRangeInserted(start, data.size());
    }

    /** Clear the "new" badge once the item has been opened. */
    public void markOpened(NotificationItem n) {
        // The flag is set on the item object itself. remove returns true only if the item was
        // still fresh, so opening an item twice causes no redraw.
        n.opened = true;
        if (fresh.remove(n.key())) {
            int i = items.indexOf(n);
            // An item missing from the list still has its flag and set updated, but no row is
            // refreshed.
            if (i >= 0) notifyItemChanged(i);
        }
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(ItemNotificationBinding.inflate(LayoutInflater.from(parent.getContext()),
                parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        NotificationItem n = items.get(position);
        Context ctx = h.itemView.getContext();

        h.b.date.setText(Formatters.dateTime(ctx, n.createdAt));
        h.b.newBadge.setVisibility(fresh.contains(n.key()) ? View.VISIBLE : View.GONE);

        // Material rows show course, teacher and class, and hide the body. Message rows do the
        // opposite; every visibility is set explicitly because holders are recycled.
        if (n.isMaterial()) {
            h.b.kind.setText(ctx.getString(R.string.kind_new_material_in,
                    Lang.pick(n.courseEn, n.courseAr)));
            h.b.icon.setImageResource(iconFor(n.materialType));
            h.b.title.setText(n.title);

            String teacher = Lang.pick(n.teacherEn, n.teacherAr);
            String cls = Lang.pick(n.classEn, n.classAr);
            // Shows the formatted teacher-and-class line, or only the class when the teacher name
            // is empty.
            h.b.subtitle.setText(TextUtils.isEmpty(teacher)
                    ? cls
                    : ctx.getString(R.string.notif_material_line, teacher, cls));
            h.b.subtitle.setVisibility(View.VISIBLE);
            h.b.body.setVisibility(View.GONE);

            h.b.actionHint.setVisibility(View.VISIBLE);
            // Unavailable material is dimmed to 60% opacity and gets a notice instead of the tap
            // hint.
            h.b.actionHint.setText(
                    n.available ? R.string.tap_to_open : R.string.material_no_longer_available);
            h.b.card.setAlpha(n.available ? 1f : 0.6f);
        } else {
            h.b.kind.setText(R.string.kind_school_message);
            h.b.icon.setImageResource(R.drawable.ic_megaphone);

            String title = Lang.pick(n.titleEn, n.titleAr);
            // A message with no title falls back to a generic school-message heading.
            h.b.title.setText(TextUtils.isEmpty(title)
                    ? ctx.getString(R.string.notif_message_from_school)
                    : title);
            h.b.subtitle.setVisibility(View.GONE);

            h.b.body.setText(Lang.pick(n.bodyEn, n.bodyAr));
            h.b.body.setVisibility(View.VISIBLE);
            h.b.actionHint.setVisibility(View.GONE);
            // Resets the opacity that a recycled material row may have dimmed.
            h.b.card.setAlpha(1f);
        }

        h.b.card.setOnClickListener(v -> listener.onClick(n));
    }

    /**
     * Like MaterialAdapter.iconFor, except that a null type gives the book icon; unknown types
     * still get the file icon.
     */
    private static int iconFor(String type) {
        if (type == null) return R.drawable.ic_book;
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

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        final ItemNotificationBinding b;

        VH(ItemNotificationBinding b) {
            super(b.getRoot());
            this.b = b;
        }
    }
}
