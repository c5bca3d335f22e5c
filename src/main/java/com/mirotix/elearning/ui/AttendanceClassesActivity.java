/*
 * Shows the classes whose attendance can be taken on one date, fetched from "attendance/classes",
 * with a date bar for moving between days when the server allows it. onCreate lets only staff or
 * teachers in, wires the adapter and the date controls, then calls load(). load() stores the
 * returned AttendanceDay, adopts its date as the viewed date and calls render(), which fills the
 * list, the date bar and the status line. Tapping a class launches the roll with the day's full
 * class list, and any return from it reloads. The viewed date survives recreation through instance
 * state, and the picker converts between yyyy-MM-dd strings and UTC-midnight milliseconds through
 * fmt() and utc().
 */
package com.mirotix.elearning.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.CompositeDateValidator;
import com.google.android.material.datepicker.DateValidatorPointBackward;
import com.google.android.material.datepicker.DateValidatorPointForward;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.mirotix.elearning.R;
import com.mirotix.elearning.data.Session;
import com.mirotix.elearning.databinding.ActivityAttendanceClassesBinding;
import com.mirotix.elearning.model.AttendanceDay;
import com.mirotix.elearning.net.ApiClient;
import com.mirotix.elearning.net.ApiError;
import com.mirotix.elearning.push.PushRegistrar;
import com.mirotix.elearning.ui.adapter.AttendanceClassAdapter;
import com.mirotix.elearning.util.ErrorText;
import com.mirotix.elearning.util.Formatters;
import com.mirotix.elearning.util.Lang;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Attendance class list: staff can browse by date, teachers see their own classes.
 * Opening a class launches the roll; returning from it reloads the list.
 */
public class AttendanceClassesActivity extends BaseActivity {

    private ActivityAttendanceClassesBinding binding;
    private AttendanceClassAdapter adapter;
    private ListScreen screen;
    private boolean staff;
    /**
     * Last successful response. It stays null until the first load succeeds, so prev/next, open()
     * and pickDate() do nothing before then.
     */
    private AttendanceDay day;
    /** The date currently being viewed (yyyy-MM-dd); null until the server resolves one. */
    private String date;

    /**
     * Registered as a field initializer so it exists before the activity starts. The result is
     * ignored: every return from the roll triggers a reload.
     */
    private final ActivityResultLauncher<Intent> openRoll =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    r -> load()); // state may have changed in the roll, so refresh

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ensureLoggedIn has already redirected to Login and finished, so stop before inflating
        // anything.
        if (!ensureLoggedIn()) return;
        Session s = Session.get(this);
        staff = s.isStaff();
        // Signed-in users who are neither staff nor teacher are sent to their home screen, and
        // this one closes.
        if (!staff && !s.isTeacher()) {
            startActivity(Router.home(this));
            finish();
            return;
        }
        // Keep the viewed date across recreation.
        if (savedInstanceState != null) date = savedInstanceState.getString("date");

        binding = ActivityAttendanceClassesBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        applyInsets(binding.getRoot(), binding.appBar);
        setupToolbar(binding.toolbar, getString(R.string.att_title),
                staff ? Lang.userName(s.user()) : getString(R.string.my_classes),
                !staff);
        if (staff) SchoolHeader.bind(this, binding.schoolHeader);

        adapter = new AttendanceClassAdapter(this::open);
        binding.list.setLayoutManager(new LinearLayoutManager(this));
        binding.list.setAdapter(adapter);
        // ListScreen receives load as its callback and switches between the loading, error, empty
        // and list states.
        screen = new ListScreen(binding, this::load);

        // Hidden until render() reads canChangeDate from the first response.
        binding.dateBar.setVisibility(View.GONE); // shown once we know canChangeDate
        binding.prevDay.setOnClickListener(v -> {
            // A null prevDate or nextDate from the server means there is no further day that way,
            // matching the buttons render() disables.
            if (day != null && day.prevDate != null) setDate(day.prevDate);
        });
        binding.nextDay.setOnClickListener(v -> {
            if (day != null && day.nextDate != null) setDate(day.nextDate);
        });
        binding.pickDate.setOnClickListener(v -> pickDate());

        // The first load uses the restored date if there is one; otherwise no date parameter is
        // sent.
        load();
        // Push registration and the notification prompt run only for staff.
        if (staff) {
            PushRegistrar.register(this);
            requestNotificationPermissionIfNeeded();
        }
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("date", date); // survive rotate / recreate
    }

    @Override protected boolean showMainMenu() { return staff; }

    /** Navigate the class list to another date and reload. */
    private void setDate(String d) {
        date = d;
        load();
    }

    private void open(AttendanceDay.AttClass c) {
        if (day == null) return;
        // The whole day's class list goes to the roll as two parallel arrays in the same order, so
        // it can move between classes; null classes give empty arrays.
        java.util.List<AttendanceDay.AttClass> list = day.classes != null ? day.classes : new java.util.ArrayList<>();
        int[] ids = new int[list.size()];
        String[] names = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            ids[i] = list.get(i).id;
            names[i] = AttendanceClassAdapter.name(list.get(i));
        }
        // Uses day.date rather than the date field, so the roll matches the list on screen even
        // while a newly chosen date is still loading.
        openRoll.launch(new Intent(this, AttendanceActivity.class)
                .putExtra(AttendanceActivity.EXTRA_CLASS_ID, c.id)
                .putExtra(AttendanceActivity.EXTRA_CLASS_NAME, AttendanceClassAdapter.name(c))
                .putExtra(AttendanceActivity.EXTRA_CLASS_IDS, ids).putExtra(AttendanceActivity.EXTRA_CLASS_NAMES, names)
                .putExtra(AttendanceActivity.EXTRA_DATE, day.date));
    }

    private void load() {
        // The full-screen spinner shows only when the list is empty; otherwise the old rows stay
        // visible during the reload.
        screen.loading(adapter.getItemCount() == 0);
        // Only staff send the date, giving "attendance/classes?date=" plus a yyyy-MM-dd value;
        // teachers always get the date the server picks.
        String path = "attendance/classes" + (date != null && staff ? "?date=" + date : "");
        ApiClient.get(this).get(path, AttendanceDay.class, new ApiClient.Callback<AttendanceDay>() {
            @Override public void onSuccess(AttendanceDay data) {
                    // A null body counts as a generic error, shown full-screen only when nothing
                    // is listed yet.
                    if (data == null) { screen.error(getString(R.string.err_generic), adapter.getItemCount() == 0); return; }
                day = data;
                // Later reloads and saved state then use the day the server actually returned.
                date = data.date; // adopt the server-resolved date
                render();
            }

            @Override public void onError(ApiError error) {
                screen.error(ErrorText.of(AttendanceClassesActivity.this, error), adapter.getItemCount() == 0);
            }
        });
    }

    private void render() {
        java.util.List<AttendanceDay.AttClass> list = day.classes != null ? day.classes : new java.util.ArrayList<>();
        adapter.setItems(list, day.isSchoolDay);
        // The date bar only shows when the date can be changed.
        binding.dateBar.setVisibility(day.canChangeDate ? View.VISIBLE : View.GONE);
        // Appends " · " and the localized word for today when the viewed date equals the server's
        // today.
        binding.pickDate.setText(Formatters.day(day.date)
                + (day.date.equals(day.today) ? " \u00b7 " + getString(R.string.att_today_word) : ""));
        binding.prevDay.setEnabled(day.prevDate != null);
        binding.nextDay.setEnabled(day.nextDate != null);

        // Counts the taken classes; for example, 3 taken out of 5 formats att_classes_taken with
        // (3, 5).
        int taken = 0;
        for (AttendanceDay.AttClass c : list) if (c.taken) taken++;
        String status;
        // On a non-school day the reason text replaces the count.
        if (!day.isSchoolDay) {
            status = reasonText(this, day);
        } else {
            status = getString(R.string.att_classes_taken, taken, list.size());
        }
        // When the date is fixed, a first line naming the day is added above the status.
        if (!day.canChangeDate) {
            status = getString(R.string.att_today, Formatters.day(day.date)) + "\n" + status;
        }
        binding.dayStatus.setText(status);
        screen.done(list.isEmpty(), R.drawable.ic_attendance, R.string.att_no_classes);
    }

    /**
     * Maps the server's reason code to text. A null reason gives an empty string, and an unknown
     * code gives the invalid-date message. The localized off-day name is used only for holidays
     * and closures.
     */
    static String reasonText(Context ctx, AttendanceDay d) {
        String name = Lang.pick(d.offNameEn, d.offNameAr);
        if (d.reason == null) return "";
        switch (d.reason) {
            case "weekend": return ctx.getString(R.string.att_reason_weekend);
            case "holiday": return ctx.getString(R.string.att_reason_holiday, name);
            case "closure": return ctx.getString(R.string.att_reason_closure, name);
            case "future_date": return ctx.getString(R.string.att_reason_future);
            case "outside_year": return ctx.getString(R.string.att_reason_outside_year);
            default: return ctx.getString(R.string.err_invalid_date);
        }
    }

    /** Bound the picker to [minDate..today]; today itself stays selectable. */
    private void pickDate() {
        // The picker's bounds come from the loaded day, so without one it does not open.
        if (day == null) return;
        // A null or unparseable string gives null, and that bound is then left out of the
        // constraints.
        Long today = utc(day.today);
        Long min = utc(day.minDate);
        Long sel = utc(day.date);
        CalendarConstraints.Builder cc = new CalendarConstraints.Builder();
        java.util.List<CalendarConstraints.DateValidator> validators = new java.util.ArrayList<>();
        if (today != null) {
            cc.setEnd(today);                                                   // future months clamp at today
            validators.add(DateValidatorPointBackward.before(today + 86_400_000L)); // today itself is selectable
        }
        if (min != null) {
            cc.setStart(min);                                                   // can't scroll below minDate
            validators.add(DateValidatorPointForward.from(min));
        }
        // allOf means a day must pass every validator that was added.
        cc.setValidator(CompositeDateValidator.allOf(validators));
        if (sel != null) cc.setOpenAt(sel);
        MaterialDatePicker<Long> picker = MaterialDatePicker.Builder.datePicker()
                .setTitleText(R.string.att_pick_date)
                .setSelection(sel)
                .setCalendarConstraints(cc.build())
                .build();
        // The chosen UTC-midnight milliseconds are formatted in UTC, the same zone utc() parses
        // in, so the day does not shift; setDate then reloads.
        picker.addOnPositiveButtonClickListener(ms -> { if (ms != null) setDate(fmt().format(new Date(ms))); });
        picker.show(getSupportFragmentManager(), "att_date");
    }

    /**
     * Creates a new formatter on each call. UTC makes parse and format exact inverses for the
     * picker's midnight values.
     */
    private static SimpleDateFormat fmt() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    /**
     * Returns milliseconds at UTC midnight, or null for null or unparseable input.
     */
    private static Long utc(String ymd) {
        if (ymd == null) return null;
        try {
            Date d = fmt().parse(ymd);
            return d != null ? d.getTime() : null;
        } catch (ParseException e) {
            return null;
        }
    }
}
