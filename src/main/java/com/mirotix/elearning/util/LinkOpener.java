package com.mirotix.elearning.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.mirotix.elearning.R;

/** Opens a web link in a browser app. */
public final class LinkOpener {

    private LinkOpener() {}

    /** True when an app took the link; otherwise a toast says why and false is returned. */
    public static boolean open(Activity a, String url) {
        Uri u = url == null ? Uri.EMPTY : Uri.parse(url.trim()).normalizeScheme();
        if (!("http".equals(u.getScheme()) || "https".equals(u.getScheme())) || TextUtils.isEmpty(u.getHost())) {
            Toast.makeText(a, R.string.err_invalid_url, Toast.LENGTH_LONG).show();
            return false;
        }
        try {
            a.startActivity(new Intent(Intent.ACTION_VIEW, u).addCategory(Intent.CATEGORY_BROWSABLE));
            return true;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(a, R.string.err_no_app_to_open, Toast.LENGTH_LONG).show();
            return false;
        }
    }
}
