package com.mirotix.elearning.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.mirotix.elearning.R;
import com.mirotix.elearning.databinding.ActivityAttendanceClassesBinding;
import com.mirotix.elearning.databinding.ActivityGradeClassesBinding;
import com.mirotix.elearning.databinding.ActivityListBinding;
import com.mirotix.elearning.databinding.ActivityNotificationsBinding;

/**
 * The shared "loading -> list | empty | retry" UI state used by the screens that wrap
 * their list in a {@link SwipeRefreshLayout}.
 *
 * <h3>Behaviour worth calling out</h3>
 * <ul>
 *   <li><b>Swipe-to-refresh stops on every result path.</b> Both {@link #done} and
 *       {@link #error} turn the refresh spinner off.</li>
 *   <li><b>{@link #loading} never hides content.</b> The progress view only shows on a
 *       first load.</li>
 *   <li><b>A failed refresh keeps the data.</b> {@link #error} shows a snackbar instead of
 *       the empty/retry state when there is something on screen.</li>
 * </ul>
 *
 * <p>The caller stays in charge of the rows.</p>
 */
final class ListScreen {

    private final View root;
    private final SwipeRefreshLayout swipe;
    private final View empty, retry, progress;
    private final ImageView emptyIcon;
    private final TextView emptyText;

    /** {@code onRefresh} runs on pull-to-refresh and on the retry button. */
    ListScreen(ActivityListBinding b, Runnable onRefresh) {
        // All four layouts expose the same view ids, so each binding constructor hands the same
        // set of views to the private constructor.
        this(b.getRoot(), b.swipe, b.list, b.empty, b.emptyIcon, b.emptyText, b.retry, b.progress, onRefresh);
    }

    ListScreen(ActivityAttendanceClassesBinding b, Runnable onRefresh) {
        this(b.getRoot(), b.swipe, b.list, b.empty, b.emptyIcon, b.emptyText, b.retry, b.progress, onRefresh);
    }

    ListScreen(ActivityGradeClassesBinding b, Runnable onRefresh) {
        this(b.getRoot(), b.swipe, b.list, b.empty, b.emptyIcon, b.emptyText, b.retry, b.progress, onRefresh);
    }

    ListScreen(ActivityNotificationsBinding b, Runnable onRefresh) {
        this(b.getRoot(), b.swipe, b.list, b.empty, b.emptyIcon, b.emptyText, b.retry, b.progress, onRefresh);
    }

    /**
     * The list is not kept as a field; it is needed only by the scroll-up callback below.
     */
    private ListScreen(View root, SwipeRefreshLayout swipe, RecyclerView list, View empty,
                       ImageView icon, TextView text, View retry, View progress, Runnable onRefresh) {
        this.root = root;
        this.swipe = swipe;
        this.empty = empty;
        this.emptyIcon = icon;
        this.emptyText = text;
        this.retry = retry;
        this.progress = progress;

        swipe.setOnRefreshListener(onRefresh::run);
        // Only allow pull-to-refresh once the list is scrolled to its top.
        swipe.setOnChildScrollUpCallback((p, c) -> list.canScrollVertically(-1));
        // Retry calls onRefresh without turning on the swipe spinner, so the caller's own loading
        // call is what shows progress.
        retry.setOnClickListener(v -> onRefresh.run());
    }

    /**
     * @param firstPage {@code true} shows the progress view; {@code false} leaves the
     *                  content as it is.
     */
    void loading(boolean firstPage) {
        empty.setVisibility(View.GONE);
        // With firstPage false the progress view is neither shown nor hidden, so rows already on
        // screen stay visible.
        if (firstPage) progress.setVisibility(View.VISIBLE);
    }

    /**
     * @param isEmpty whether to show the empty state with the given icon and text
     */
    void done(boolean isEmpty, int iconRes, int textRes) {
        progress.setVisibility(View.GONE);
        swipe.setRefreshing(false);
        // The retry button is hidden here, so a successful load after an error drops the retry
        // state.
        empty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        retry.setVisibility(View.GONE);
        // Icon and text are only set when the empty state shows; otherwise the old values stay
        // behind the hidden view.
        if (isEmpty) {
            emptyIcon.setImageResource(iconRes);
            emptyText.setText(textRes);
        }
    }

    /**
     * @param onFirstPage {@code true} when nothing is displayed: the empty state shows the
     *                    message with the retry button. Otherwise the message is shown in
     *                    a snackbar and the content stays.
     */
    void error(String message, boolean onFirstPage) {
        progress.setVisibility(View.GONE);
        swipe.setRefreshing(false);
        // The first-page error reuses the empty view with a fixed cloud-off icon, replacing
        // whatever icon done last set.
        if (onFirstPage) {
            empty.setVisibility(View.VISIBLE);
            emptyIcon.setImageResource(R.drawable.ic_cloud_off);
            emptyText.setText(message);
            retry.setVisibility(View.VISIBLE);
        } else {
            // The snackbar is anchored to the root so it works whichever child is visible.
            Snackbar.make(root, message, Snackbar.LENGTH_LONG).show();
        }
    }
}
