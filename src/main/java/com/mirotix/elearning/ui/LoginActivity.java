/*
 * Signs a user in, or adds another account, by checking School ID, username and password locally,
 * posting them to auth/login, and then opening the home screen or the first-login password change.
 * onCreate picks the mode, prefills the form from Session, wires the submit, focus and
 * window-inset listeners, and explains any earlier sign-out. attemptLogin, setLoading and
 * onDestroy share loginCall and loading: the running request is kept so the dialog's Cancel or the
 * screen's destruction can abort it, and each callback clears it. applyCredentialInputs retunes
 * the fields whenever the user type changes, and revealFocused scrolls the active field into view.
 */
package com.mirotix.elearning.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.mirotix.elearning.App;
import com.mirotix.elearning.BuildConfig;
import com.mirotix.elearning.R;
import com.mirotix.elearning.data.Session;
import com.mirotix.elearning.databinding.ActivityLoginBinding;
import com.mirotix.elearning.model.LoginResponse;
import com.mirotix.elearning.net.ApiClient;
import com.mirotix.elearning.net.ApiError;
import com.mirotix.elearning.push.PushRegistrar;
import com.mirotix.elearning.util.ErrorText;
import com.mirotix.elearning.util.Lang;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;

/**
 * Login screen: School ID, Username, Password and a User Type toggle
 * (Student unless another type was used last).
 */
public class LoginActivity extends BaseActivity {

    /** Intent extra: show a "session expired" notice. */
    public static final String EXTRA_SESSION_EXPIRED = "session_expired";

    /** Intent extra: open the login form to ADD another account (the current one stays signed in). */
    public static final String EXTRA_ADD_ACCOUNT = "add_account";

    /**
     * Stays null when onCreate forwards a signed-in user and finishes early, so code reached from
     * onDestroy must not rely on it.
     */
    private ActivityLoginBinding binding;
    /**
     * Non-null only while the sign-in dialog is up; attemptLogin reads isShowing to ignore
     * repeated submits.
     */
    private LoadingDialog loading;
    /**
     * The request in flight; set in attemptLogin and cleared by both callbacks and by the dialog's
     * Cancel.
     */
    private Call loginCall;
    private boolean adding;
    /**
     * Last keyboard visibility seen by the inset listener, so a reveal fires only when the
     * keyboard goes from hidden to shown.
     */
    private boolean keyboardVisible;

    /** Open the login form as an "add account" flow (cancelable, current account untouched). */
    public static Intent addAccount(Context ctx) {
        return new Intent(ctx, LoginActivity.class).putExtra(EXTRA_ADD_ACCOUNT, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Add-account mode only when the session allows another account;
        // otherwise a signed-in user goes home.
        adding = getIntent().getBooleanExtra(EXTRA_ADD_ACCOUNT, false)
                && Session.get(this).canAddAccount();
        // Forwarding happens before inflation, so nothing below runs for a user already signed in.
        if (Session.get(this).isLoggedIn() && !adding) {
            startActivity(Router.home(this));
            finish();
            return;
        }
        binding = ActivityLoginBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        applyLoginInsets();

        Session session = Session.get(this);
        String last = session.lastUserType();
        // Checked before the listener on the next lines exists, so this initial choice does not
        // trigger it; applyCredentialInputs is called directly instead. Any value other than
        // teacher or staff, including null, selects Student.
        binding.userTypeGroup.check(
                "teacher".equals(last) ? R.id.btn_teacher
                        : "staff".equals(last) ? R.id.btn_staff : R.id.btn_student);
        applyCredentialInputs();
        binding.userTypeGroup.addOnButtonCheckedListener((g, id, checked) -> {
            if (checked) applyCredentialInputs();
        });
        // A stored id of zero or less counts as none, leaving the field empty.
        if (session.lastSchoolId() > 0) {
            // Locale.US keeps ASCII digits, so the prefilled text still passes the \d{1,9} check
            // in attemptLogin on any device locale.
            binding.schoolId.setText(String.format(Locale.US, "%d", session.lastSchoolId()));
        }
        binding.username.setText(session.lastUsername());
        // Footer: app version
        binding.versionText.setText(getString(R.string.app_version, BuildConfig.VERSION_NAME));

        // Add-account mode: same form, framed as "add another account".
        if (adding) {
            // Adding is limited to student accounts; the inputs are reapplied for Student and the
            // prefilled username is cleared so the stored one is not reused.
            binding.userTypeGroup.check(R.id.btn_student);
            binding.btnTeacher.setVisibility(View.GONE);
            binding.btnStaff.setVisibility(View.GONE);
            applyCredentialInputs();
            binding.username.setText("");
            binding.subtitle.setText(R.string.login_add_hint);
            binding.loginButton.setText(R.string.account_add);
            binding.cancelButton.setVisibility(View.VISIBLE);
            binding.cancelButton.setOnClickListener(v -> finish());
        }

        binding.password.setOnEditorActionListener((v, actionId, event) -> {
            boolean isSubmit = actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_SEND;
            boolean isEnterKey = event != null
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;

            // A hardware Enter arrives as key-down and key-up; acting only on down avoids a double
            // submit, and returning true swallows the up event.
            if (isEnterKey && event.getAction() != KeyEvent.ACTION_DOWN) {
                // Only act on key-down; consume the other Enter events.
                return true;
            }
            if (isSubmit || isEnterKey) {
                attemptLogin();
                return true;
            }
            // Returning false leaves other editor actions to their default handling.
            return false;
        });
        binding.loginButton.setOnClickListener(v -> attemptLogin());

        // Keep the focused field in view when it gains focus.
        View.OnFocusChangeListener reveal = (v, hasFocus) -> {
            if (hasFocus) revealFocused();
        };
        binding.schoolId.setOnFocusChangeListener(reveal);
        binding.username.setOnFocusChangeListener(reveal);
        binding.password.setOnFocusChangeListener(reveal);

        // Explain why the user is back here: a recorded sign-out reason gets a dialog,
        // otherwise an expired session gets a snackbar.
        String reason = session.consumeSignOutReason();
        // A recorded sign-out reason wins over the expired-session extra; both notices never show
        // together. Posted notifications are cleared before the dialog appears.
        if (reason != null) {
            NotificationManagerCompat.from(this).cancelAll();
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.signed_out_title)
                    .setMessage(App.signOutMessage(reason))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else if (getIntent().getBooleanExtra(EXTRA_SESSION_EXPIRED, false)) {
            Snackbar.make(binding.getRoot(), R.string.err_session_expired,
                    Snackbar.LENGTH_LONG).show();
        }
    }

    private void applyLoginInsets() {
        // Bottom padding is the larger of the system bar and keyboard insets, e.g. bar 48px and
        // keyboard 800px give 800px, so the form ends above the keyboard. Returning CONSUMED keeps
        // child views from applying the same insets again.
        ViewCompat.setOnApplyWindowInsetsListener(binding.getRoot(), (v, insets) -> {
            Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            boolean imeNow = insets.isVisible(WindowInsetsCompat.Type.ime());
            // Reveal only on the hidden-to-shown change, not on every inset pass while the
            // keyboard stays open.
            if (imeNow && !keyboardVisible) revealFocused();
            keyboardVisible = imeNow;
            return WindowInsetsCompat.CONSUMED;
        });
    }

    @Override
    protected void onDestroy() {
        // A sign-in still running must not act on this screen once it is gone.
        if (loginCall != null) loginCall.cancel();
        super.onDestroy();
    }

    /** Scroll just enough to put the focused field — then the button — into view. */
    private void revealFocused() {
        // Posted so measurements run after the focus or inset change has been laid out.
        binding.scroll.post(() -> {
            View focused = getCurrentFocus();
            if (focused == null) return;
            // for the password field, bring the login button into view as well
            View target =
                    focused == binding.password ? binding.loginButton : focused;
            Rect rc = new Rect();
            target.getDrawingRect(rc);
            binding.scroll.offsetDescendantRectToMyCoords(target, rc);
            // A 24dp margin in pixels; at density 2.75 this gives 66px.
            int pad = (int) (24 * getResources().getDisplayMetrics().density);
            // bottom of the visible area, above the scroller's bottom padding
            int visibleBottom = binding.scroll.getScrollY() + binding.scroll.getHeight()
                    - binding.scroll.getPaddingBottom();
            Rect fr = new Rect();
            focused.getDrawingRect(fr);
            binding.scroll.offsetDescendantRectToMyCoords(focused, fr);
            // Example: scrollY 0, height 1000, bottom padding 400 give visibleBottom 600; a button
            // bottom of 700 plus 66 gives dy 166. The cap is the field top minus scrollY minus
            // pad: a field top of 300 gives 234, so dy stays 166, while a field top of 150 gives
            // 84 and keeps the field on screen.
            if (rc.bottom + pad > visibleBottom) {
                // scroll down, but not past the field's own top
                int dy = rc.bottom + pad - visibleBottom;
                dy = Math.min(dy, Math.max(0, fr.top - binding.scroll.getScrollY() - pad));
                binding.scroll.smoothScrollBy(0, dy);
            } else if (fr.top < binding.scroll.getScrollY()) {
                binding.scroll.smoothScrollTo(0, Math.max(0, fr.top - pad));
            }
        });
    }

    private void attemptLogin() {
        // A request is already running, so the tap is dropped.
        if (loading != null && loading.isShowing()) return;
        binding.tilSchool.setError(null);
        binding.tilUsername.setError(null);
        binding.tilPassword.setError(null);

        String school = text(binding.schoolId);
        // Username is trimmed and lowercased with Locale.ROOT so case mapping does not depend on
        // the device language; the password is neither trimmed nor lowercased.
        String user = text(binding.username).toLowerCase(Locale.ROOT);
        String pass = binding.password.getText() != null ? binding.password.getText().toString() : "";

        EditText firstInvalid = null;

        // At most nine digits always fit an int (999,999,999 is below 2,147,483,647), so the
        // parseInt when building the body cannot overflow.
        if (!school.matches("\\d{1,9}")) {
            binding.tilSchool.setError(getString(R.string.err_school_id));
            firstInvalid = binding.schoolId;
        }
        if (TextUtils.isEmpty(user)) {
            binding.tilUsername.setError(getString(R.string.err_required));
            if (firstInvalid == null) firstInvalid = binding.username;
        }
        if (TextUtils.isEmpty(pass)) {
            binding.tilPassword.setError(getString(R.string.err_required));
            if (firstInvalid == null) firstInvalid = binding.password;
        }

        // Every failing field shows its error at once, while focus goes to the first invalid one
        // in form order.
        if (firstInvalid != null) {
            firstInvalid.requestFocus();
            revealFocused();
            return;
        }

        hideKeyboard();

        Map<String, Object> body = new HashMap<>();
        int checked = binding.userTypeGroup.getCheckedButtonId();
        // Same mapping as the prefill in onCreate; any button other than teacher or staff sends
        // student.
        body.put("user_type", checked == R.id.btn_teacher ? "teacher"
                : checked == R.id.btn_staff ? "staff" : "student");
        body.put("school_id", Integer.parseInt(school));
        body.put("username", user);
        body.put("password", pass);
        // Manufacturer and model joined with a space.
        body.put("device_name", Build.MANUFACTURER + " " + Build.MODEL);

        setLoading(true);
        loginCall = ApiClient.get(this).postJson("auth/login", body, LoginResponse.class,
                new ApiClient.Callback<LoginResponse>() {
                    @Override public void onSuccess(LoginResponse data) {
                        // Cleared first so a later onDestroy or Cancel does not act on a finished
                        // call.
                        loginCall = null;
                        // A reply without token or user is treated as a generic failure and
                        // nothing is saved to the session.
                        if (data == null || data.token == null || data.user == null) {
                            setLoading(false);
                            Snackbar.make(binding.getRoot(), R.string.err_generic, Snackbar.LENGTH_LONG).show();
                            return;
                        }
                        // The session is saved before push registration and before any screen is
                        // started.
                        Session.get(LoginActivity.this).save(data.token, data.user);
                        PushRegistrar.register(LoginActivity.this);
                        setLoading(false);
                        if (adding) {
                            Toast.makeText(LoginActivity.this,
                                    getString(R.string.account_now_using, Lang.userName(data.user)),
                                    Toast.LENGTH_SHORT).show();
                            // NEW_TASK with CLEAR_TASK empties the back stack, so Back does not
                            // return to screens opened before the account switch.
                            Intent next = Router.home(LoginActivity.this)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            // a first login is still "change your password" first, adding or not
                            startActivity(data.passwordPrompt
                                    ? ChangePasswordActivity.firstLogin(LoginActivity.this)
                                              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                    : next);
                            finish();
                            return;
                        }
                        // A normal sign-in starts one screen and finishes this one, without
                        // clearing the task.
                        startActivity(data.passwordPrompt
                                ? ChangePasswordActivity.firstLogin(LoginActivity.this)
                                : Router.home(LoginActivity.this));
                        finish();
                    }

                    // Any API failure dismisses the dialog, re-enables the button and shows text
                    // from ErrorText.
                    @Override public void onError(ApiError error) {
                        loginCall = null;
                        setLoading(false);
                        Snackbar.make(binding.getRoot(), ErrorText.of(LoginActivity.this, error),
                                Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Match the input treatment to the account format: staff type free text, other
     * users digits only. Reapplied whenever the user type changes.
     */
    private void applyCredentialInputs() {
        // Staff accounts take free text; every other type takes digits only.
        boolean staff = binding.userTypeGroup.getCheckedButtonId() == R.id.btn_staff;
        KeyListener digits =
                DigitsKeyListener.getInstance("0123456789");

        if (staff) {
            binding.username.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            // Staff limits: 60 characters for the username, 200 for the password.
            binding.username.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});
            binding.password.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            binding.password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        } else {
            // Other types: a number keyboard, a key listener that accepts only 0 to 9, and 20
            // characters for each field.
            binding.username.setInputType(InputType.TYPE_CLASS_NUMBER);
            binding.username.setKeyListener(digits);
            binding.username.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
            binding.password.setInputType(InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            binding.password.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        }
        // Password input types change the font; restore the default typeface.
        binding.password.setTypeface(Typeface.DEFAULT);
        // Helper text shows only for staff and is cleared for the other types.
        binding.tilUsername.setHelperText(staff ? getString(R.string.login_staff_hint) : null);
    }

    private void setLoading(boolean on) {
        // The button stays disabled for as long as the dialog is up.
        binding.loginButton.setEnabled(!on);
        if (on) {
            // Cancel aborts the request and re-enables the button.
            loading = LoadingDialog.show(this, R.string.signing_in, () -> {
                if (loginCall != null) loginCall.cancel();
                loginCall = null;
                binding.loginButton.setEnabled(true);
            });
        } else if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }

    private void hideKeyboard() {
        View focusedView = getCurrentFocus();
        InputMethodManager imm = getSystemService(InputMethodManager.class);
        // With no focused view or no input method service there is no keyboard to hide.
        if (focusedView == null || imm == null) return;
        imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
    }

    private static String text(EditText e) {
        // A null Editable reads as the empty string, so validation sees blank input instead of
        // null.
        return e.getText() != null ? e.getText().toString().trim() : "";
    }
}
