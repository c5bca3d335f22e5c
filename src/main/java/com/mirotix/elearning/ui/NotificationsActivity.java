/*
 * Shows the signed-in user's notifications as a paged list that can be filtered by kind, by unread
 * state, by debounced search text and by a UTC date range. Every filter change, a retry, a new
 * intent or the first creation calls reload, which cancels the in-flight request and fetches page
 * 1. The scroll listener then fetches the next page near the end of the list. The fields current,
 * loading, hasMore and page are shared by the scroll listener and the request callbacks and gate
 * paging. Loaded unopened non-material items and tapped materials are logged as
 * "notification_opened" events, and taps route to a grade card or to the materials screen.
 */
package com.mirotix.elearning.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.snackbar.Snackbar;
import com.mirotix.elearning.R;
import com.mirotix.elearning.data.Session;
import com.mirotix.elearning.databinding.ActivityNotificationsBinding;
import com.mirotix.elearning.log.EventLogger;
import com.mirotix.elearning.model.NotificationItem;
import com.mirotix.elearning.model.NotificationPage;
import com.mirotix.elearning.net.ApiClient;
import com.mirotix.elearning.net.ApiError;
import com.mirotix.elearning.ui.adapter.NotificationAdapter;
import com.mirotix.elearning.util.ErrorText;
import com.mirotix.elearning.util.Lang;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.Call;

/** In-app notification center — filter by Materials/Messages, unread, text search, date range. */
public class NotificationsActivity extends BaseActivity {

    /**
     * Read as a long, so a missing extra gives 0, and logOpened ignores any id that is 0 or below.
     */
    public static final String EXTRA_NOTIFICATION_LOG_ID = "notification_log_id";
    public static final String EXTRA_ANNOUNCEMENT_ID = "announcement_id";

    private ActivityNotificationsBinding binding;
    private NotificationAdapter adapter;
    private ListScreen screen;

    /**
     * Only the most recent request is held, so a next-page load replaces the reference to a page-1
     * call, and reload and onDestroy can cancel only that one.
     */
    private Call current;
    /**
     * Set while any request is pending, so the scroll listener cannot start a second page fetch on
     * top of it.
     */
    private boolean loading;
    private boolean hasMore;
    /**
     * The last page that loaded successfully; it changes only in onSuccess, so after a failed page
     * 3 the next scroll asks for page 3 again.
     */
    private int page = 1;

    private boolean unreadOnly;
    /**
     * Sent as "&kind=" only when not empty.
     */
    private String kind = "";          // "", "materials", "messages"
    private String query = "";
    /**
     * The picker sets both dates together and the close icon clears both together, so null means
     * there is no date bound.
     */
    private String fromDate;           // yyyy-MM-dd (UTC date keys)
    private String toDate;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single shared instance, so handler.removeCallbacks can drop a pending debounced search
     * before a new one is posted.
     */
    private final Runnable searchRunnable = this::reload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this returns false, nothing is inflated and no listener is set; onDestroy still
        // works because handler exists and current is null.
        if (!ensureLoggedIn()) return;

        binding = ActivityNotificationsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        applyInsets(binding.getRoot(), binding.appBar);
        setupToolbar(binding.toolbar, getString(R.string.notifications),
                getString(R.string.notifications_subtitle), true);

        // Log a push tap that brought us here
        long notifId = getIntent().getLongExtra(EXTRA_NOTIFICATION_LOG_ID, 0);
        // Null only on first creation, so recreating the activity, for example on rotation, does
        // not log the push tap or the view event a second time.
        if (savedInstanceState == null) {
            logOpened(notifId, 0);
            EventLogger.get(this).log("message_view", (Map<String, Object>) null);
        }

        // When this screen is the only one in the task, as after opening from a push, back first
        // starts the role's home screen from Router.home so the user stays in the app.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                if (isTaskRoot()) startActivity(Router.home(NotificationsActivity.this));
                finish();
            }
        });

        // Materials quick filter is student-only
        boolean student = Session.get(this).isStudent();
        binding.chipMaterials.setVisibility(student ? View.VISIBLE : View.GONE);

        binding.filterGroup.setOnCheckedStateChangeListener((group, ids) -> {
            // An empty selection counts as All, and only the first checked id is read; for
            // example, chip_unread gives unreadOnly true with an empty kind.
            int id = ids.isEmpty() ? R.id.chip_all : ids.get(0);
            unreadOnly = id == R.id.chip_unread;
            kind = id == R.id.chip_materials ? "materials"
                    : id == R.id.chip_messages ? "messages" : "";
            reload();
        });

        binding.chipDate.setCloseIconContentDescription(getString(R.string.clear_dates));
        // The close icon clears both bounds and hides the chip before reloading, keeping the rule
        // that the dates are either both set or both null.
        binding.chipDate.setOnCloseIconClickListener(v -> {
            fromDate = null; toDate = null;
            binding.chipDate.setVisibility(View.GONE);
            reload();
        });
        binding.chipDate.setOnClickListener(v -> pickDates());

        adapter = new NotificationAdapter(this::onItemClick);
        LinearLayoutManager lm = new LinearLayoutManager(this);
        binding.list.setLayoutManager(lm);
        binding.list.setAdapter(adapter);
        binding.list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // Only downward scrolls page, and only when the server reported more pages and no
                // request is pending.
                if (dy <= 0 || !hasMore || loading) return;
                // The fetch starts when the last visible row is within 5 rows of the end; with 20
                // rows, row 15 being visible gives 15 >= 15, which triggers the fetch.
                if (lm.findLastVisibleItemPosition() >= adapter.getItemCount() - 5) {
                    load(page + 1);
                }
            }
        });

        // The list screen's retry action runs a full reload from page 1.
        screen = new ListScreen(binding, this::reload);
        reload();
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the new push extras, then the
        // new tap is logged and the list reloads.
        setIntent(intent);
        logOpened(intent.getLongExtra(EXTRA_NOTIFICATION_LOG_ID, 0), 0);
        reload();
    }

    @Override
    protected void onDestroy() {
        // Drops any pending debounced search and cancels the current request before the views go
        // away.
        handler.removeCallbacks(searchRunnable);
        if (current != null) current.cancel();
        super.onDestroy();
    }

    // --- Search in the toolbar + date range ---------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_notifications, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView sv = (SearchView) searchItem.getActionView();
        if (sv != null) {
            sv.setQueryHint(getString(R.string.search_notifications));
            sv.setMaxWidth(Integer.MAX_VALUE);
            // When a query is already set, for example when the menu is rebuilt, the search field
            // is expanded and refilled without submitting, so no extra reload runs.
            if (!query.isEmpty()) {
                searchItem.expandActionView();
                sv.setQuery(query, false);
            }
            sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override public boolean onQueryTextSubmit(String text) {
                    // Submitting searches at once and hides the keyboard, while typing waits 450
                    // ms after the last change.
                    setQuery(text, 0); sv.clearFocus(); return true;
                }
                @Override public boolean onQueryTextChange(String text) {
                    setQuery(text, 450); return true;
                }
            });
            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override public boolean onMenuItemActionExpand(MenuItem item) { return true; }
                @Override public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Closing the search view clears the query immediately, which reloads only if
                    // a query was set.
                    setQuery("", 0);
                    return true;
                }
            });
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_date) { pickDates(); return true; }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The text is trimmed and compared with the current query, so adding only spaces does not
     * reload. Each call cancels the pending run, so typing "ab" and then "abc" within 450 ms gives
     * one reload with "abc".
     */
    private void setQuery(String text, long delayMs) {
        String q = text == null ? "" : text.trim();
        if (q.equals(query)) return;
        query = q;
        handler.removeCallbacks(searchRunnable);
        handler.postDelayed(searchRunnable, delayMs);
    }

    // Dates are civil days keyed as UTC-midnight epochs, so format/parse in UTC.
    private void pickDates() {
        MaterialDatePicker.Builder<Pair<Long, Long>> builder =
                MaterialDatePicker.Builder.dateRangePicker()
                        .setTitleText(R.string.filter_by_date);
        // An existing range is preselected in the picker only when both stored days parse back to
        // millis.
        if (fromDate != null && toDate != null) {
            Long from = parseDay(fromDate), to = parseDay(toDate);
            if (from != null && to != null) builder.setSelection(new Pair<>(from, to));
        }
        MaterialDatePicker<Pair<Long, Long>> picker = builder.build();
        picker.addOnPositiveButtonClickListener(sel -> {
            // A selection that lacks either end is ignored, leaving the current filter as it is.
            if (sel == null || sel.first == null || sel.second == null) return;
            // The picker returns UTC-midnight millis, so the days are formatted in UTC; in a zone
            // west of UTC a local format would show the day before.
            fromDate = formatDay(sel.first);
            toDate = formatDay(sel.second);
            // The chip label uses the device's medium date style, also in UTC, and shows a single
            // date when the start and end fall on the same day.
            java.text.DateFormat df = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            String label = fromDate.equals(toDate)
                    ? df.format(new java.util.Date(sel.first))
                    : getString(R.string.date_range,
                    df.format(new java.util.Date(sel.first)),
                    df.format(new java.util.Date(sel.second)));
            binding.chipDate.setText(label);
            binding.chipDate.setVisibility(View.VISIBLE);
            reload();
        });
        picker.show(getSupportFragmentManager(), "dates");
    }

    /**
     * A new formatter is built on each call and fixed to Locale.US and UTC, so the day keys do not
     * change with the device's locale or time zone.
     */
    private static SimpleDateFormat dayFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static String formatDay(long utcMillis) {
        return dayFormat().format(new java.util.Date(utcMillis));
    }

    /**
     * Returns null for a string that does not parse, which pickDates treats as having no
     * preselection.
     */
    @androidx.annotation.Nullable private static Long parseDay(String day) {
        try {
            java.util.Date d = dayFormat().parse(day);
            return d != null ? d.getTime() : null;
        } catch (ParseException e) {
            return null;
        }
    }

    // --- Loading -------------------------------------------------------------

    private void reload() {
        // Cancels the previous request so a response for old filters cannot land after the new
        // ones. Paging waits for the new first page, so a failed one cannot leave the old
        // filters' page count behind.
        if (current != null) current.cancel();
        // Paging is blocked until the new page 1 arrives, because only onSuccess sets hasMore back
        // to true.
        hasMore = false;
        load(1);
    }

    private void load(int pageNo) {
        loading = true;
        // Only a first-page load shows the loading state, and it is told whether the list is empty
        // so it can choose a full-screen or inline loader.
        if (pageNo == 1) screen.loading(adapter.isEmpty());

        // Dates and kind are appended as they are, and only the search text is URL-encoded; for
        // example, materials, unread and "a b" give
        // "notifications?page=1&kind=materials&unread=1&q=a+b".
        StringBuilder path = new StringBuilder("notifications?page=").append(pageNo);
        if (!kind.isEmpty()) path.append("&kind=").append(kind);
        if (unreadOnly) path.append("&unread=1");
        if (!query.isEmpty()) path.append("&q=").append(enc(query));
        if (fromDate != null) path.append("&from=").append(fromDate);
        if (toDate != null) path.append("&to=").append(toDate);

        current = ApiClient.get(this).get(path.toString(), NotificationPage.class,
                new ApiClient.Callback<NotificationPage>() {
                    @Override public void onSuccess(NotificationPage data) {
                        loading = false;
                        page = pageNo;
                        // A null body counts as the last page, so paging stops.
                        hasMore = data != null && data.hasMore;

                        // Open (read) tracking for unopened non-material notifications we show.
                        // Material notifications count as opened only when tapped.
                        if (data != null && data.items != null) {
                            for (NotificationItem n : data.items) {
                                // Each unopened non-material item in every page that loads is
                                // logged as opened. Material items are logged only when they are
                                // tapped, in onItemClick.
                                if (!n.isMaterial() && !n.opened) {
                                    logOpened(n.notificationLogId, 0);
                                }
                            }
                        }

                        // Page 1 replaces the whole list and later pages append to it; a null item
                        // list is passed to the adapter as it is.
                        if (pageNo == 1) adapter.setItems(data != null ? data.items : null);
                        else adapter.addItems(data != null ? data.items : null);

                        // Toolbar subtitle tracks the server's unread count
                        if (data != null && pageNo == 1 && getSupportActionBar() != null) {
                            getSupportActionBar().setSubtitle(data.unreadCount > 0
                                    ? getResources().getQuantityString(R.plurals.notifications_unread,
                                    data.unreadCount, data.unreadCount)
                                    : getString(R.string.notifications_subtitle));
                        }

                        // toDate is not checked because it is always set or cleared together with
                        // fromDate. The flag picks the empty-state text for a filtered list.
                        boolean filtered = unreadOnly || !kind.isEmpty() || !query.isEmpty() || fromDate != null;
                        screen.done(adapter.isEmpty(), R.drawable.ic_bell,
                                filtered ? R.string.empty_notifications_filtered : R.string.empty_notifications);
                    }
                    @Override public void onError(ApiError error) {
                        // Clearing loading lets a later scroll try the same next page again,
                        // because page was not advanced.
                        loading = false;
                        screen.error(ErrorText.of(NotificationsActivity.this, error),
                                adapter.isEmpty());
                    }
                });
    }

    /**
     * Grade notifications open the grade card only for students. Other non-material items are only
     * marked read. Unavailable materials show a message and stay unmarked. Available materials are
     * logged with their id if not yet opened, then marked and opened in MaterialsActivity.
     */
    private void onItemClick(NotificationItem n) {
        // A grade-posted notification taps through to that grade card
        if (!n.isMaterial() && n.gradeTermId != null && n.gradeTermId > 0
                && Session.get(this).isStudent()) {
            // Not logged here; loading already logged it, as every unopened non-material item.
            adapter.markOpened(n);
            startActivity(new Intent(this, GradeCardActivity.class)
                    .putExtra(GradeCardActivity.EXTRA_TERM_ID, n.gradeTermId));
            return;
        }
        if (!n.isMaterial()) {
            adapter.markOpened(n);   // read state already tracked on load
            return;
        }
        if (!n.available) {
            Snackbar.make(binding.getRoot(), R.string.material_no_longer_available,
                    Snackbar.LENGTH_LONG).show();
            return;
        }
        if (!n.opened) logOpened(n.notificationLogId, n.id);
        adapter.markOpened(n);

        startActivity(new Intent(this, MaterialsActivity.class)
                .putExtra(MaterialsActivity.EXTRA_CLASS_ID, n.classId)
                .putExtra(MaterialsActivity.EXTRA_COURSE_ID, n.courseId)
                .putExtra(MaterialsActivity.EXTRA_COURSE_EN, n.courseEn)
                .putExtra(MaterialsActivity.EXTRA_COURSE_AR, n.courseAr)
                .putExtra(MaterialsActivity.EXTRA_CLASS_NAME, Lang.pick(n.classEn, n.classAr))
                .putExtra(MaterialsActivity.EXTRA_OPEN_MATERIAL_ID, n.id));
    }

    /**
     * Ids of zero or below, such as a missing intent extra, log nothing, and the material id is
     * added only when it is positive.
     */
    private void logOpened(long notificationLogId, int materialId) {
        if (notificationLogId <= 0) return;
        Map<String, Object> ev = new HashMap<>();
        ev.put("notification_log_id", notificationLogId);
        if (materialId > 0) ev.put("material_id", materialId);
        EventLogger.get(this).log("notification_opened", ev);
    }

    /**
     * UTF-8 is always supported on Java, so the empty-string fallback is not expected to run.
     */
    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
