package com.mirotix.elearning.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.mirotix.elearning.data.Session;

/*
 * Switches the active account to the one a notification is about, then opens Home
 * with the notification's target screen on top. An unknown or missing account never
 * switches anything; it lands on Home only.
 */
public class AccountSwitchActivity extends Activity {
    private static final String EXTRA_ACCOUNT = "account_key";
    private static final String EXTRA_NEXT = "next_intent";

    /** Build the bridge intent for {@code next} addressed to {@code accountKey}. */
    public static Intent intent(Context ctx, String accountKey, Intent next) {
        return new Intent(ctx, AccountSwitchActivity.class)
                .putExtra(EXTRA_ACCOUNT, accountKey)
                .putExtra(EXTRA_NEXT, next)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session s = Session.get(this);
        String key = getIntent().getStringExtra(EXTRA_ACCOUNT);
        // The typed getParcelableExtra overload exists only from API 33.
        Intent next = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? getIntent().getParcelableExtra(EXTRA_NEXT, Intent.class)
                : legacyNext();

        // Only switch to an account that is actually signed in on this device.
        boolean valid = key != null && s.find(key) != null;

        if (valid) s.switchTo(key);

        // Home comes first; a valid, still-logged-in target is stacked on top of it.
        Intent home = Router.home(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        // isLoggedIn is checked again after the switch. A target is opened only if a session is
        // still active.
        if (valid && next != null && s.isLoggedIn()) {
            // This clears the CLEAR_TOP and NEW_TASK flags the caller set, so next stacks above
            // home within this launch.
            next.setFlags(0);
            startActivities(new Intent[]{home, next});
        } else {
            startActivity(home);
        }
        finish();
    }

    @SuppressWarnings("deprecation") // pre-API-33 path only
    private Intent legacyNext() {
        return getIntent().getParcelableExtra(EXTRA_NEXT);
    }
}
