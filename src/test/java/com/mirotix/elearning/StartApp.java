/*
 * Runs the app the way a phone opens it. The @BeforeClass step starts or reuses the test server,
 * so its address is published before any activity exists. The single test waits until the app's
 * configuration has taken that address. It then launches the launcher activity and the screen that
 * activity starts, prints the visible texts depth-first, and renders the window into a PNG.
 */
package com.mirotix.elearning;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (see README): boots the app in Robolectric from its launcher, pointed at the
 * stand-in school server, prints the texts of the screen that opens and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @BeforeClass
    public static void server() throws Exception {
        // TestHost.server() finds its caller through the @RunWith annotation on the stack, and
        // publishes the address before the app reads it.
        System.out.println("School server: " + TestHost.server().baseUrl());
    }

    @Test
    public void start() throws Exception {
        // Without this wait the launch could still use an earlier saved or default address.
        TestHost.awaitServer();
        Activity a = TestHost.launch();
        System.out.println("Screen: " + a.getClass().getSimpleName());
        print(a.getWindow().getDecorView());
        View root = a.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so this relies on the window having been
        // laid out by the launch.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect. The target directory
            // must already exist or FileOutputStream throws.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    /**
     * Walks the tree depth-first in child order, and skips any view that is not VISIBLE together
     * with its whole subtree.
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An empty field shows its hint in brackets; with neither text nor hint the string is
            // empty and nothing is printed.
            String s = t.getText().length() > 0 ? t.getText().toString() : t.getHint() != null ? "[" + t.getHint() + "]" : "";
            if (!s.isEmpty()) System.out.println("  " + s);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
