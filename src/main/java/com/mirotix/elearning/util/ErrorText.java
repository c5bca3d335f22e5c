/*
 * Turns an ApiError's code string into a localized message. A null error, or any code not listed,
 * resolves to the generic message. Several codes share one string through case fall-through. The
 * text is looked up through the given Context, so it follows that Context's resources and locale.
 */
package com.mirotix.elearning.util;

import android.content.Context;

import com.mirotix.elearning.R;
import com.mirotix.elearning.net.ApiError;

/** Maps a backend ApiError code to a localized, user-facing message. */
public final class ErrorText {

    private ErrorText() {}

    /** Best message for an error; falls back to the generic string. */
    public static String of(Context c, ApiError e) {
        // A null error returns the generic message before e.code is read.
        if (e == null) return c.getString(R.string.err_generic);
        int res;
        // e.code must not be null, since a switch on a null String throws NullPointerException.
        // Matching is exact and case-sensitive, so "Not_Found" falls to the default.
        switch (e.code) {
            case "network_error":                 res = R.string.err_network; break;
            case "invalid_credentials":           res = R.string.err_invalid_credentials; break;
            case "too_many_attempts":             res = R.string.err_too_many_attempts; break;
            case "account_disabled":              res = R.string.err_account_disabled; break;
            // The two codes fall through to one case and show the same session-expired text.
            case "session_expired":
            case "unauthorized":                  res = R.string.err_session_expired; break;
            case "missing_fields":                res = R.string.err_missing_fields; break;
            case "forbidden":                     res = R.string.err_forbidden; break;
            case "not_found":                     res = R.string.err_not_found; break;
            case "title_required":                res = R.string.err_title_required; break;
            case "text_required":                 res = R.string.err_text_required; break;
            case "invalid_url":                   res = R.string.err_invalid_url; break;
            case "file_required":                 res = R.string.err_file_required; break;
            case "file_too_large":                res = R.string.err_file_too_large; break;
            case "file_type_not_allowed":         res = R.string.err_file_type_not_allowed; break;
            // All three upload codes share one message.
            case "upload_failed":
            case "upload_invalid":
            case "upload_empty":                  res = R.string.err_upload_failed; break;
            case "voice_too_long":                res = R.string.err_voice_too_long; break;
            case "voice_download_forbidden":
                                                  res = R.string.err_voice_download_forbidden; break;
            case "text_too_long":                 res = R.string.err_text_too_long; break;
            case "wrong_password":                res = R.string.err_wrong_password; break;
            case "invalid_password":              res = R.string.err_invalid_password; break;
            case "same_password":                 res = R.string.err_same_password; break;
            case "date_not_allowed":              res = R.string.err_date_not_allowed; break;
            case "not_school_day":                res = R.string.err_not_school_day; break;
            case "invalid_date":                  res = R.string.err_invalid_date; break;
            case "term_closed":                   res = R.string.err_term_closed; break;
            case "invalid_grades":                res = R.string.err_invalid_grades; break;
            case "card_not_allowed":              res = R.string.err_card_not_allowed; break;
            // Any unlisted code, an empty one included, gets the generic string, so a new backend
            // code still shows some message.
            default:                              res = R.string.err_generic;
        }
        // Only one lookup happens, after the switch has settled on a resource id.
        return c.getString(res);
    }
}
