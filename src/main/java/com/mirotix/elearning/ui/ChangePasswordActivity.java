/*
 * Lets a logged-in user replace their password, either as the first-login prompt or as a voluntary
 * screen. The first-login flag is read from the intent in onCreate. It decides the welcome card,
 * the "not now" button, and whether back and a successful save open the app or just close. save
 * checks the three fields locally, then posts the current and new password to the server. The
 * loading dialog and pending call are kept in fields so a second save is ignored while a request
 * runs and onDestroy can cancel it. Server errors are routed back onto the matching field or shown
 * in a snackbar.
 */
package com.mirotix.elearning.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.google.android.material.snackbar.Snackbar;
import com.mirotix.elearning.R;
import com.mirotix.elearning.data.Session;
import com.mirotix.elearning.databinding.ActivityChangePasswordBinding;
import com.mirotix.elearning.model.User;
import com.mirotix.elearning.net.ApiClient;
import com.mirotix.elearning.net.ApiError;
import com.mirotix.elearning.util.ErrorText;
import com.mirotix.elearning.util.Lang;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

// Used both for a voluntary password change and for the first-login prompt.
public class ChangePasswordActivity extends BaseActivity {

    /**
     * Boolean intent extra; when it is absent, getBooleanExtra below yields false and the screen
     * acts as the voluntary change.
     */
    public static final String EXTRA_FIRST_LOGIN = "first_login";

    private ActivityChangePasswordBinding b;
    private boolean firstLogin;
    /**
     * Assigned in save just before the request; while it is showing, save returns at once.
     */
    private LoadingDialog loading;
    /**
     * The request in flight; both callbacks clear it, so onDestroy only cancels one still pending.
     */
    private Call call;

    /**
     * Builds the intent for the first-login variant; without this extra the flag reads false.
     */
    public static Intent firstLogin(Context ctx) {
        return new Intent(ctx, ChangePasswordActivity.class).putExtra(EXTRA_FIRST_LOGIN, true);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When ensureLoggedIn returns false, nothing below runs and no layout is inflated.
        if (!ensureLoggedIn()) return;
        b = ActivityChangePasswordBinding.inflate(getLayoutInflater());
        setContentView(b.getRoot());
        applyInsets(b.getRoot(), b.appBar);
        firstLogin = getIntent().getBooleanExtra(EXTRA_FIRST_LOGIN, false);
        setupToolbar(b.toolbar, getString(R.string.pw_change_title), null, !firstLogin);

        if (firstLogin) {
            User u = Session.get(this).user();
            b.welcomeCard.setVisibility(View.VISIBLE);
            // If the session holds no user, the title is formatted with an empty name instead of
            // failing.
            b.welcomeTitle.setText(getString(R.string.pw_first_login_title, u != null ? Lang.userName(u) : ""));
            b.notNow.setVisibility(View.VISIBLE);
            b.notNow.setOnClickListener(v -> openApp());
        }

        // On the voluntary screen back just returns; on first login it skips the change
        // and opens the app.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                if (firstLogin) openApp(); else finish();
            }
        });

        b.save.setOnClickListener(v -> save());
        b.confirm.setOnEditorActionListener((v, actionId, event) -> {
            // A hardware Enter key arrives as separate down and up events; the up event is
            // consumed without saving so one press saves only once.
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            if (enter && event.getAction() != KeyEvent.ACTION_DOWN) return true;
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_GO || enter) {
                save();
                return true;
            }
            return false;
        });
    }

    @Override protected void onDestroy() {
        if (call != null) call.cancel();
        super.onDestroy();
    }

    private void openApp() {
        startActivity(Router.home(this));
        finish();
    }

    private void save() {
        // A visible loading dialog means a request is in flight, so repeated taps or Enter presses
        // do nothing.
        if (loading != null && loading.isShowing()) return;
        // Errors from the previous attempt are cleared first so only this attempt's problems stay
        // shown.
        b.tilCurrent.setError(null);
        b.tilNew.setError(null);
        b.tilConfirm.setError(null);

        String current = text(b.current);
        String pw = text(b.newPassword);
        String confirm = text(b.confirm);

        // Every invalid field gets its own error, but focus goes to the first one from top to
        // bottom: blank current and bad new password focuses current.
        EditText focus = null;
        if (current.isEmpty()) {
            b.tilCurrent.setError(getString(R.string.err_required));
            focus = b.current;
        }
        // Must be 4 to 20 digits only: "1234" passes, "123" and "12a4" fail. The same-as-current
        // check runs only when the format is valid.
        if (!pw.matches("\\d{4,20}")) {
            b.tilNew.setError(getString(R.string.err_invalid_password));
            if (focus == null) focus = b.newPassword;
        } else if (pw.equals(current)) {
            b.tilNew.setError(getString(R.string.err_same_password));
            if (focus == null) focus = b.newPassword;
        }
        // Compared even when the new password failed, so an empty new and empty confirm pass here
        // yet are still stopped by the new-password error.
        if (!confirm.equals(pw)) {
            b.tilConfirm.setError(getString(R.string.pw_mismatch));
            if (focus == null) focus = b.confirm;
        }
        // Any local error stops here, before the keyboard is hidden or anything is sent.
        if (focus != null) { focus.requestFocus(); return; }

        hideKeyboard();

        Map<String, Object> body = new HashMap<>();
        body.put("current_password", current);
        body.put("new_password", pw);
        // This device's push token is sent along with the change when known.
        String fcm = Session.get(this).fcmToken();
        if (fcm != null) body.put("fcm_token", fcm);

        // Shown before the request starts, so the guard at the top of save holds until a callback
        // dismisses it.
        loading = LoadingDialog.show(this, R.string.pw_saving);
        call = ApiClient.get(this).postJson("me/password", body, Object.class, new ApiClient.Callback<Object>() {
            @Override public void onSuccess(Object data) {
                // Cleared first so a later onDestroy does not cancel a request that already
                // finished.
                call = null;
                loading.dismiss();
                Toast.makeText(ChangePasswordActivity.this, R.string.pw_changed, Toast.LENGTH_LONG).show();
                if (firstLogin) openApp(); else finish();
            }

            @Override public void onError(ApiError error) {
                call = null;
                loading.dismiss();
                // wrong_password marks the current field, invalid_password and same_password mark
                // the new field with text from ErrorText, and any other code goes to a snackbar.
                switch (error.code) {
                    case "wrong_password":
                        b.tilCurrent.setError(getString(R.string.err_wrong_password));
                        b.current.requestFocus();
                        break;
                    case "invalid_password":
                    case "same_password":
                        b.tilNew.setError(ErrorText.of(ChangePasswordActivity.this, error));
                        b.newPassword.requestFocus();
                        break;
                    default:
                        Snackbar.make(b.getRoot(), ErrorText.of(ChangePasswordActivity.this, error),
                                Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    private void hideKeyboard() {
        View f = getCurrentFocus();
        InputMethodManager imm = getSystemService(InputMethodManager.class);
        // Does nothing when no view has focus or the service is unavailable.
        if (f != null && imm != null) imm.hideSoftInputFromWindow(f.getWindowToken(), 0);
    }

    /**
     * Null text reads as empty, and surrounding spaces are trimmed, so " 1234 " is both checked
     * and sent as "1234".
     */
    private static String text(EditText e) {
        return e.getText() != null ? e.getText().toString().trim() : "";
    }
}
