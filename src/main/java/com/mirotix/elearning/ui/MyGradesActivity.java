/*
 * Lists the grade terms published for the logged-in student, fetched in one request from grades/my
 * into an in-memory list that an inline RecyclerView adapter renders. Non-students are sent home
 * before any view is built. load replaces the list on success and also serves as the ListScreen
 * retry action, and tapping a row opens GradeCardActivity for that term's id.
 */
package com.mirotix.elearning.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mirotix.elearning.R;
import com.mirotix.elearning.data.Session;
import com.mirotix.elearning.databinding.ActivityGradeClassesBinding;
import com.mirotix.elearning.databinding.ItemAttendanceClassBinding;
import com.mirotix.elearning.model.GradeModels;
import com.mirotix.elearning.net.ApiClient;
import com.mirotix.elearning.net.ApiError;
import com.mirotix.elearning.util.ErrorText;
import com.mirotix.elearning.util.Formatters;
import com.mirotix.elearning.util.Lang;

import java.util.ArrayList;
import java.util.List;

/**
 * «درجاتي» للطالب — قائمة الفترات التي نُشرت نتائجها. اختيار فترة يفتح بطاقة
 * الدرجات. تُعرض شارة «PDF» إن توفّرت بطاقة PDF.
 */
public class MyGradesActivity extends BaseActivity {

    private ActivityGradeClassesBinding binding;
    private ListScreen screen;
    /**
     * Shared between load and the adapter; only load changes it, and each change is followed by
     * notifyDataSetChanged.
     */
    private final List<GradeModels.Published> items = new ArrayList<>();
    private RecyclerView.Adapter<VH> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ensureLoggedIn()) return;
        // A signed-in user who is not a student is sent home and this screen finishes, so nothing
        // below runs for them.
        if (!Session.get(this).isStudent()) {
            startActivity(Router.home(this));
            finish();
            return;
        }

        binding = ActivityGradeClassesBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        applyInsets(binding.getRoot(), binding.appBar);
        setupToolbar(binding.toolbar, getString(R.string.my_grades),
                Lang.userName(Session.get(this).user()), true);

        binding.termScroll.setVisibility(View.GONE); // المطلوب فقط نتائجي — لا شريط اختيار فترة
        binding.termStatus.setText(R.string.my_grades_hint);

        adapter = new RecyclerView.Adapter<VH>() {
            @NonNull
            @Override
            public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Reuses the attendance class row: title, counts, takenBy and status hold the term
                // name, the quarter and year, the publication time and the PDF badge.
                return new VH(ItemAttendanceClassBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
            }

            @Override
            public void onBindViewHolder(@NonNull VH holder, int position) {
                GradeModels.Published it = items.get(position);
                Context ctx = holder.binding.getRoot().getContext();
                holder.binding.icon.setImageResource(R.drawable.ic_grades);
                holder.binding.title.setText(Lang.pick(it.nameEn, it.nameAr));
                // The year is appended after a middle dot only when present; otherwise only the
                // quarter name shows.
                holder.binding.counts.setText(Lang.pick(it.quarterEn, it.quarterAr)
                        + (it.year != null ? " · " + it.year : ""));
                holder.binding.takenBy.setText(ctx.getString(R.string.grades_published_on,
                        Formatters.dateTime(ctx, it.publishedAt)));
                // Visibility is set on every bind, like the badge's, because rows are recycled.
                holder.binding.takenBy.setVisibility(View.VISIBLE);
                // شارة «PDF» إن وُجدت بطاقة PDF.
                holder.binding.status.setVisibility(it.cardPdf ? View.VISIBLE : View.GONE);
                // Text and colors are set even while the badge is hidden, so a recycled row has
                // the right styling once the badge shows.
                holder.binding.status.setText(R.string.grades_pdf_badge);
                holder.binding.status.setTextColor(ContextCompat.getColor(ctx, R.color.brand));
                holder.binding.status.setBackgroundTintList(ColorStateList.valueOf(
                        ContextCompat.getColor(ctx, R.color.brand_light)));
                // The listener captures this bind's item, so the tap opens the card for the term
                // bound at that position.
                holder.binding.getRoot().setOnClickListener(v -> startActivity(
                        new Intent(MyGradesActivity.this, GradeCardActivity.class)
                                .putExtra(GradeCardActivity.EXTRA_TERM_ID, it.id)));
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        };
        binding.list.setLayoutManager(new LinearLayoutManager(this));
        binding.list.setAdapter(adapter);
        screen = new ListScreen(binding, this::load);
        load();
    }

    private void load() {
        screen.loading(items.isEmpty());
        // The TypeToken is needed because the response is a generic list, which a plain Class
        // object cannot describe.
        ApiClient.get(this).get("grades/my",
                new com.google.gson.reflect.TypeToken<List<GradeModels.Published>>() { }.getType(),
                new ApiClient.Callback<List<GradeModels.Published>>() {
                    @Override public void onSuccess(List<GradeModels.Published> data) {
                        // Clearing before adding makes each successful retry replace the list; a
                        // null body leaves it empty and shows the empty state.
                        items.clear();
                        if (data != null) items.addAll(data);
                        adapter.notifyDataSetChanged();
                        screen.done(items.isEmpty(), R.drawable.ic_grades, R.string.my_grades_empty);
                    }
                    @Override public void onError(ApiError e) {
                        // Errors keep any terms already loaded; the full-screen error is used only
                        // when the list is empty.
                        screen.error(ErrorText.of(MyGradesActivity.this, e), items.isEmpty());
                    }
                });
    }

    /**
     * Holds the generated binding so onBindViewHolder reaches the row's views directly.
     */
    static class VH extends RecyclerView.ViewHolder {
        final ItemAttendanceClassBinding binding;
        VH(ItemAttendanceClassBinding b) { super(b.getRoot()); binding = b; }
    }
}
