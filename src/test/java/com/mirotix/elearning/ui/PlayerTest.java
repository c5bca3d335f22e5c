/*
 * Opens materials from Learn.maths(71) in the player as a student and checks how each type is
 * shown. A voice note plays in the audio panel under FLAG_SECURE with a privacy notice and is
 * streamed under the student's user. After the player closes, it logs a voice_play event whose
 * seconds cannot exceed the clip's length. A video uses the player view, plays once to its end and
 * rests paused at the start, and an audio file uses the panel without the notice or the flag. The
 * play helper filters the list, taps a titled row and builds the player from the intent that tap
 * started.
 */
package com.mirotix.elearning.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.google.gson.JsonObject;
import com.mirotix.elearning.R;
import com.mirotix.elearning.TestHost;
import com.mirotix.elearning.log.EventLogger;
import com.mirotix.elearning.model.Material;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @BeforeClass public static void server() throws Exception { TestHost.server(); }

    private static ActivityController<PlayerActivity> play(MaterialsActivity a, int chip, String title, String... types) {
        Learn.chip(a, chip, types);
        Learn.row(a.findViewById(R.id.list), title).performClick();
        // The player is built from the intent the row's click started, the way the system would
        // launch it.
        return Robolectric.buildActivity(PlayerActivity.class, shadowOf(a).getNextStartedActivity()).setup();
    }

    private static boolean secure(PlayerActivity p) {
        // Tests the FLAG_SECURE bit of the window's attributes, which blocks screenshots and
        // screen recording of the window.
        return (p.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void voiceStreamsWithAuthInSecureAudioPanelAndLogsSecondsPlayed() throws Exception {
        Learn.signIn("student", "20230001", "1234");
        ActivityController<PlayerActivity> c = play(Learn.maths(71), R.id.chip_voice, "Homework explanation", "voice");
        PlayerActivity p = c.get();
        int id = ((Material) p.getIntent().getSerializableExtra("material")).id;
        assertEquals(113, id);
        assertTrue(secure(p));
        assertEquals(View.VISIBLE, p.findViewById(R.id.audio_panel).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.player_view).getVisibility());
        assertEquals(View.VISIBLE, p.findViewById(R.id.audio_privacy).getVisibility());
        // Matches a text fragment of the streamed list, so it relies on material_id being written
        // just before user in the entry.
        TestHost.await(() -> Learn.server.data.getAsJsonArray("streamed").toString()
                .contains("{\"material_id\":" + id + ",\"user\":\"student:1207:5001\""));
        // Three seconds of main looper time exceed the clip's two, so the logged duration is
        // bounded by the clip; destroying the screen and uploading synchronously make the event
        // readable from the server right away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        c.pause().stop().destroy();
        EventLogger.get(p).uploadAllSync();
        JsonObject ev = Learn.server.logs("student:1207:5001").stream()
                .filter(e -> e.get("action").getAsString().equals("voice_play")).findFirst().get();
        assertEquals(id, ev.get("material_id").getAsInt());
        assertEquals(71, ev.get("class_id").getAsInt());
        assertTrue(ev.get("duration_sec").getAsLong() <= 2); // tone.wav lasts 2 s
    }

    @Test
    public void videoUsesThePlayerViewAndAnAudioFileThePanel() throws Exception {
        Learn.signIn("student", "20230001", "1234");
        MaterialsActivity a = Learn.maths(71);
        ActivityController<PlayerActivity> c = play(a, R.id.chip_video, "Adding fractions", "video");
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.player_view).getVisibility());
        assertEquals(View.GONE, c.get().findViewById(R.id.audio_panel).getVisibility());
        assertFalse(secure(c.get()));
        // clip.mp4 lasts 3 s: it plays to its end once, then rests paused at the start.
        Player v = ((PlayerView) c.get().findViewById(R.id.player_view)).getPlayer();
        // A one-element array lets the anonymous listener change the count from inside.
        int[] ends = {0};
        v.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) { if (state == Player.STATE_ENDED) ends[0]++; }
        });
        TestHost.await(() -> v.getDuration() == 3000);
        // Each poll advances the main looper by 250 ms so playback moves forward, until the first
        // end is seen; the two further seconds then show that it does not play again.
        TestHost.await(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); return ends[0] > 0; });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, ends[0]);
        assertFalse(v.isPlaying());
        // After ending, playback is not running and the position is back at 0.
        assertEquals(0, v.getCurrentPosition());
        c.pause().stop().destroy();
        c = play(a, R.id.chip_file, "Numbers read aloud", "file");
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.audio_panel).getVisibility());
        assertEquals(View.GONE, c.get().findViewById(R.id.audio_privacy).getVisibility());
        assertFalse(secure(c.get()));
        c.pause().stop().destroy();
    }
}
