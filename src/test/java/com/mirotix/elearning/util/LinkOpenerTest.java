/*
 * Checks that LinkOpener only opens web links, and only through an activity that can handle them.
 * Blank and non-web links fail with the invalid-URL toast and start nothing. An https link with no
 * handler fails with the no-app toast. Once a browsable https handler is registered, the link
 * opens with its scheme in lower case.
 */
package com.mirotix.elearning.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;

import com.mirotix.elearning.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LinkOpenerTest {

    @Test
    public void opensWebLinksInABrowserOnly() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // With this on, Robolectric's startActivity throws when no activity resolves the intent,
        // as a device would.
        shadowOf(a.getApplication()).checkActivities(true);

        assertFalse(LinkOpener.open(a, "  "));
        assertFalse(LinkOpener.open(a, "ftp://host/file"));
        // The toast is checked only after the ftp link, the last of the two rejected inputs.
        assertEquals(a.getString(R.string.err_invalid_url), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        assertFalse(LinkOpener.open(a, "https://example.org/page"));
        assertEquals(a.getString(R.string.err_no_app_to_open), ShadowToast.getTextOfLatestToast());

        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(browser);
        // VIEW plus BROWSABLE and the https scheme match a web-link intent; DEFAULT is needed
        // because startActivity only resolves implicit intents to filters with that category.
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_BROWSABLE);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme("https");
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(browser, f);
        // The scheme is upper case here, and the started intent is expected to carry it in lower
        // case.
        assertTrue(LinkOpener.open(a, "HTTPS://example.org/page"));
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals("https://example.org/page", opened.getDataString());
    }
}
