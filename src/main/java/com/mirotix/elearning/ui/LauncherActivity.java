package com.mirotix.elearning.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Forwards straight to the landing screen chosen by {@link Router#home}.
 */
public class LauncherActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(Router.home(this));
        // finish() removes this screen, so Back from the landing screen does not return here.
        finish();
    }
}
