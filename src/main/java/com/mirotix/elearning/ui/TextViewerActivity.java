/*
 * Shows one text material passed in the intent: its title, the teacher name and date, and its HTML
 * body rendered with tappable links, logging a view event once per fresh creation. When the
 * material allows sharing, a share item sends the title and plain-text body through the system
 * chooser and logs a share event.
 */
package com.mirotix.elearning.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;

import com.mirotix.elearning.R;
import com.mirotix.elearning.databinding.ActivityTextViewerBinding;
import com.mirotix.elearning.log.EventLogger;
import com.mirotix.elearning.model.Material;
import com.mirotix.elearning.util.Formatters;
import com.mirotix.elearning.util.Lang;
import com.mirotix.elearning.util.RichTextCodec;

public class TextViewerActivity extends BaseActivity {

    public static final String EXTRA_MATERIAL = "material";

    /**
     * Set in onCreate from the intent extra; it stays null when the login check fails or the extra
     * is missing.
     */
    private Material material;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On an early return material stays null, which onCreateOptionsMenu checks.
        if (!ensureLoggedIn()) return;

        material = (Material) getIntent().getSerializableExtra(EXTRA_MATERIAL);
        // With no material there is nothing to show, so the screen closes.
        if (material == null) {
            finish();
            return;
        }

        ActivityTextViewerBinding b = ActivityTextViewerBinding.inflate(getLayoutInflater());
        setContentView(b.getRoot());
        applyInsets(b.getRoot(), b.appBar);

        setupToolbar(b.toolbar, getString(R.string.type_text), null, true);

        b.title.setText(material.title);
        b.meta.setText(getString(R.string.posted_by_on,
                Lang.teacherName(material), Formatters.dateTime(this, material.createdAt)));
        b.body.setText(RichTextCodec.fromHtml(material.bodyHtml));
        b.body.setMovementMethod(LinkMovementMethod.getInstance());

        // savedInstanceState is null only on a first creation, so recreation after rotation logs
        // no second view.
        if (savedInstanceState == null) EventLogger.get(this).log("text_view", material);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is inflated only for a non-null shareable material, so action_share is
        // offered only when material is set.
        if (material != null && material.canShare) getMenuInflater().inflate(R.menu.menu_share, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            // The shared text is the title, a blank line, then the body's displayed text from
            // RichTextCodec with surrounding whitespace trimmed.
            String text = material.title + "\n\n" + RichTextCodec.fromHtml(material.bodyHtml).toString().trim();
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, material.title)
                    .putExtra(Intent.EXTRA_TEXT, text), getString(R.string.share_via)));
            EventLogger.get(this).log("text_share", material);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
