package com.mirotix.elearning.push;

import android.content.Context;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessaging;
import com.mirotix.elearning.BuildConfig;
import com.mirotix.elearning.data.Session;
import com.mirotix.elearning.net.ApiClient;
import com.mirotix.elearning.net.ApiError;
import com.mirotix.elearning.util.Lang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Obtains the current FCM token and registers it against EVERY signed-in account on
 * the device: the same phone token is registered once per account, each carrying the
 * token, language, app version and that account's own bearer. A logged-out device
 * sends nothing.
 */
public final class PushRegistrar {
    private PushRegistrar() {}

    /** No-op while logged out. */
    public static void register(Context context) {
        final Context app = context.getApplicationContext();
        if (!Session.get(app).isLoggedIn()) return;
        // FirebaseMessaging.getInstance throws IllegalStateException when Firebase is not
        // initialised. Registration is then skipped without notice. Only success is handled, so a
        // failed token fetch sends nothing.
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(token -> send(app, token));
        } catch (IllegalStateException ignored) {
        }
    }

    static void send(Context app, String token) {
        Session session = Session.get(app);
        // The token is stored before the login and null checks, so it is kept even when nothing is
        // sent.
        session.setFcmToken(token);
        if (!session.isLoggedIn() || token == null) return;
        final List<Session.Account> accounts = session.accounts();

        // One request per account, each authenticated as that account, each listing
        // ALL account keys with the same token.
        List<String> keys = new ArrayList<>();
        // Keys are "type:id" with no school part, e.g. "student:42". Every request carries this
        // same full list.
        for (Session.Account a : accounts) keys.add(a.user.type + ":" + a.user.id);

        for (Session.Account a : accounts) {
            Map<String, Object> body = new HashMap<>();
            body.put("fcm_token", token);
            body.put("lang", Lang.code());
            body.put("app_version", BuildConfig.VERSION_NAME);
            body.put("device_model", Build.MANUFACTURER + " " + Build.MODEL);
            body.put("accounts", keys);
            // Each request is authenticated with that account's own bearer. Failures are dropped,
            // with no retry.
            ApiClient.get(app).postJsonAs(a.token, "devices", body, null,
                    new ApiClient.Callback<Object>() {
                        @Override public void onSuccess(Object data) {
                        }
                        @Override public void onError(ApiError error) {
                            // best-effort
                        }
                    });
        }
    }
}
