/*
 * Checks two lookups: ErrorText.of turns an ApiError code into a localized message, and
 * App.signOutMessage turns a sign-out reason into a string resource id. Codes must match exactly,
 * so a different letter case or an unknown code is expected to give the generic message. A null or
 * unknown sign-out reason is expected to give the session-expired message.
 */
package com.mirotix.elearning.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.mirotix.elearning.App;
import com.mirotix.elearning.R;
import com.mirotix.elearning.net.ApiError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorTextTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private void maps(String code, int res) {
        // The code doubles as the assertion message so a failing row names itself; the status is
        // fixed at 400 for every row.
        assertEquals(code, ctx.getString(res), ErrorText.of(ctx, new ApiError(code, 400)));
    }

    @Test
    public void errorCodesMapToMessages() {
        maps("invalid_credentials", R.string.err_invalid_credentials);
        maps("too_many_attempts", R.string.err_too_many_attempts);
        maps("account_disabled", R.string.err_account_disabled);
        maps("session_expired", R.string.err_session_expired);
        // Two different codes, session_expired and unauthorized, are expected to share the
        // session-expired text.
        maps("unauthorized", R.string.err_session_expired);
        maps("wrong_password", R.string.err_wrong_password);
        maps("upload_empty", R.string.err_upload_failed);
        maps("network_error", R.string.err_network);
        // Same letters as invalid_credentials but different case, so the match is expected to be
        // case-sensitive.
        maps("Invalid_Credentials", R.string.err_generic);
        maps("route_not_found", R.string.err_generic);
        assertEquals(ctx.getString(R.string.err_generic), ErrorText.of(ctx, null));
    }

    @Test
    public void signOutReasonsMapToMessages() {
        assertEquals(R.string.err_session_expired, App.signOutMessage(null));
        assertEquals(R.string.signed_out_disabled, App.signOutMessage("disabled"));
        assertEquals(R.string.signed_out_password, App.signOutMessage("password_changed"));
        assertEquals(R.string.signed_out_password_self, App.signOutMessage("password_changed_self"));
        assertEquals(R.string.signed_out_school, App.signOutMessage("school_disabled"));
        assertEquals(R.string.err_session_expired, App.signOutMessage("something_new"));
    }
}
