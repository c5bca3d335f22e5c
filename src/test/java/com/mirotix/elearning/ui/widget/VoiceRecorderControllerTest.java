/*
 * Checks that the voice recorder controller throws away a take that is too short or whose file is
 * gone, reporting an error each time. A Robolectric shadow of MediaRecorder writes a 24,000-byte
 * clip to the output path on start. The test reuses one controller for two takes, so the error
 * count in the field climbs from 1 to 2. Advancing the main looper clock with idle stands in for
 * recording time.
 */
package com.mirotix.elearning.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.os.Looper;

import com.mirotix.elearning.ui.widget.VoiceRecorderController.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceRecorderControllerTest.Mic.class)
public class VoiceRecorderControllerTest {
    /** The device's microphone: once started, MediaRecorder has written a clip to its output file. */
    @Implements(MediaRecorder.class)
    public static class Mic extends ShadowMediaRecorder {
        /**
         * Set by the latest start, so the test reads it right after rec.start(), before a later
         * start replaces it.
         */
        public static File clip;

        @Implementation
        @Override
        protected void start() {
            super.start();
            // getOutputPath is the path the controller gave the recorder, so the clip lands where
            // the controller looks for it.
            clip = new File(getOutputPath());
            try {
                Files.write(clip.toPath(), bytes());
            } catch (IOException e) {
                // start() cannot declare IOException, so a write failure is rethrown unchecked and
                // fails the test.
                throw new IllegalStateException(e);
            }
        }

        public static byte[] bytes() {
            byte[] b = new byte[24_000];
            for (int i = 0; i < b.length; i++) b[i] = (byte) (i * 7);
            return b;
        }
    }

    private int errors;
    private final VoiceRecorderController rec = new VoiceRecorderController(RuntimeEnvironment.getApplication(), 600,
            new VoiceRecorderController.Listener() {
                @Override public void onState(State s) {}
                @Override public void onTick(long ms, int level) {}
                // Only onError is counted; the other callbacks are ignored by this test.
                @Override public void onError() { errors++; }
                @Override public void onMaxReached() {}
            });

    /**
     * Moves the main looper's clock forward by ms and runs any main-thread tasks that fall due in
     * that span.
     */
    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    @Test
    public void shortOrUnwrittenClipIsDiscarded() throws Exception {
        rec.start();
        File clip = Mic.clip;
        // With the clip still on disk, 600 ms of recording is expected to end in IDLE with the
        // file deleted and one error.
        idle(600);
        rec.stop();
        assertEquals(State.IDLE, rec.state());
        assertFalse(clip.exists());
        assertEquals(1, errors);
        rec.start();
        // Deleting the clip right after start leaves the longer 2000 ms take with no file. The
        // test expects file() to be null and a second error.
        Mic.clip.delete();
        idle(2000);
        rec.stop();
        assertEquals(State.IDLE, rec.state());
        assertNull(rec.file());
        assertEquals(2, errors);
    }
}
