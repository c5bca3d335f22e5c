/*
 * Plays one material's stream through ExoPlayer, sending the API's auth headers and user agent,
 * and shows either the video view or an audio panel whose seek bar is polled every 250 ms between
 * onStart and onStop. Voice materials block audio capture for everyone and screen capture for
 * students. Played time is summed from each start timestamp to the next stop in
 * onIsPlayingChanged, and onDestroy logs one event with the whole seconds played before releasing
 * the player.
 */
package com.mirotix.elearning.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.google.android.material.snackbar.Snackbar;
import com.mirotix.elearning.R;
import com.mirotix.elearning.data.Session;
import com.mirotix.elearning.databinding.ActivityPlayerBinding;
import com.mirotix.elearning.log.EventLogger;
import com.mirotix.elearning.model.Material;
import com.mirotix.elearning.net.ApiClient;
import com.mirotix.elearning.util.Formatters;
import com.mirotix.elearning.util.Lang;

import java.util.HashMap;
import java.util.Map;

/**
 * Material player.
 *  - Videos: ExoPlayer with our auth headers.
 *  - Audio/voice: audio panel with progress/seek; voice materials played by students
 *    are not capturable (FLAG_SECURE).
 * Tracks played time and logs one playback event on close.
 */
public class PlayerActivity extends BaseActivity {

    /**
     * Carries a Serializable Material; without it the activity finishes at once and logs nothing.
     */
    public static final String EXTRA_MATERIAL = "material";

    private ActivityPlayerBinding binding;
    private ExoPlayer player;
    private Material material;

    private boolean voice;
    /**
     * playedMs is the total playing time so far; playingSince is the elapsedRealtime stamp of the
     * current run, or 0 when not playing.
     */
    private long playedMs;
    private long playingSince;
    /**
     * True while the user drags the seek bar, so tick does not move the thumb under the user's
     * finger.
     */
    private boolean userSeeking;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (player != null && !userSeeking) {
                // The duration is clamped to 0 while it is not yet known, so the bar and total
                // stay unchanged until it is, and only the position text updates.
                long dur = Math.max(0, player.getDuration());
                long pos = player.getCurrentPosition();
                if (dur > 0) {
                    binding.audioSeek.setMax((int) dur);
                    binding.audioSeek.setProgress((int) pos);
                    binding.audioDuration.setText(Formatters.duration(dur));
                }
                binding.audioPosition.setText(Formatters.duration(pos));
            }
            // The runnable reposts itself every 250 ms until onStop removes it.
            ui.postDelayed(this, 250);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ensureLoggedIn()) return;
        material = (Material) getIntent().getSerializableExtra(EXTRA_MATERIAL);
        if (material == null) { finish(); return; }
        voice = material.isVoice();

        // The secure flag is set before the content view, so even the first frame of a student's
        // voice screen cannot be captured.
        if (voice && Session.get(this).isStudent()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        binding = ActivityPlayerBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        applyInsets(binding.getRoot(), binding.appBar);
        setupToolbar(binding.toolbar, material.title, Lang.teacherName(material), true);

        // An "audio/mpeg" file that is not voice also uses the audio panel and the speech content
        // type, but still allows capture, since the capture policy follows voice alone.
        boolean audioOnly = voice || (material.mimeType != null && material.mimeType.startsWith("audio/"));
        binding.playerView.setVisibility(audioOnly ? View.GONE : View.VISIBLE);
        binding.audioPanel.setVisibility(audioOnly ? View.VISIBLE : View.GONE);
        binding.audioTitle.setText(material.title);
        binding.audioTeacher.setText(getString(R.string.posted_by_on,
                Lang.teacherName(material), Formatters.dateTime(this, material.createdAt)));
        binding.audioPrivacy.setVisibility(voice && Session.get(this).isStudent() ? View.VISIBLE : View.GONE);
        if (material.durationMs != null) {
            binding.audioDuration.setText(Formatters.duration(material.durationMs));
        }

        // Auth headers for the stream endpoint
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(ApiClient.userAgent())
                .setDefaultRequestProperties(ApiClient.get(this).authHeaders())
                .setAllowCrossProtocolRedirects(false);

        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(this).setDataSourceFactory(http))
                .build();
        // Voice recordings may not be captured by other apps
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(audioOnly ? C.AUDIO_CONTENT_TYPE_SPEECH : C.AUDIO_CONTENT_TYPE_MOVIE)
                .setAllowedCapturePolicy(voice
                        ? C.ALLOW_CAPTURE_BY_NONE : C.ALLOW_CAPTURE_BY_ALL)
                .build(), true);

        player.addListener(new Player.Listener() {
            @Override public void onIsPlayingChanged(boolean isPlaying) {
                // Starting playback at 10,000 ms and stopping at 25,000 ms adds 15,000 ms to
                // playedMs through accumulate.
                if (isPlaying) playingSince = SystemClock.elapsedRealtime();
                else accumulate();
                binding.audioPlay.setImageResource(isPlaying
                        ? R.drawable.ic_pause : R.drawable.ic_play);
                binding.audioPlay.setContentDescription(getString(
                        isPlaying ? R.string.pause : R.string.play));
            }
            @Override public void onPlaybackStateChanged(int state) {
                binding.loading.setVisibility(state == Player.STATE_BUFFERING
                        ? View.VISIBLE : View.GONE);
                // At the end the player pauses and rewinds, so the play button starts over from
                // the beginning.
                if (state == Player.STATE_ENDED) { player.pause(); player.seekTo(0); }
            }
            @Override public void onPlayerError(PlaybackException error) {
                binding.loading.setVisibility(View.GONE);
                Snackbar.make(binding.getRoot(), R.string.err_playback, Snackbar.LENGTH_LONG).show();
            }
        });

        binding.playerView.setPlayer(player);
        // Plays from the material's "materials/<id>/stream" URL and starts as soon as it is ready.
        player.setMediaItem(MediaItem.fromUri(ApiClient.url("materials/" + material.id + "/stream")));
        player.prepare();
        player.setPlayWhenReady(true);

        binding.audioPlay.setOnClickListener(v -> {
            if (player.isPlaying()) player.pause(); else player.play();
        });
        binding.audioSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                if (fromUser) binding.audioPosition.setText(Formatters.duration(progress));
            }
            @Override public void onStartTrackingTouch(SeekBar s) {
                userSeeking = true;
            }
            @Override public void onStopTrackingTouch(SeekBar s) {
                userSeeking = false;
                // The player seeks only when the drag ends, while dragging only updates the
                // position text.
                player.seekTo(s.getProgress());
            }
        });
    }

    /**
     * Resetting playingSince to 0 means a second call adds nothing, so onDestroy can call it again
     * after a pause has already counted the time.
     */
    private void accumulate() {
        if (playingSince > 0) {
            playedMs += SystemClock.elapsedRealtime() - playingSince;
            playingSince = 0;
        }
    }

    @Override protected void onStart() {
        super.onStart();
        // Polling runs only while the screen is visible.
        ui.post(tick);
    }

    @Override protected void onStop() {
        super.onStop();
        ui.removeCallbacks(tick);
        // Pause when leaving the screen
        if (player != null) player.pause();
    }

    @Override protected void onDestroy() {
        // player is null when the login check failed or no material was passed, so no event is
        // logged in those cases.
        if (player != null) {
            accumulate();
            Map<String, Object> e = new HashMap<>();
            e.put("material_id", material.id);
            e.put("class_id", material.classId);
            e.put("course_id", material.courseId);
            // Integer division drops partial seconds, so 15,999 ms is logged as 15.
            e.put("duration_sec", playedMs / 1000);
            EventLogger.get(this).log(voice ? "voice_play" : "video_play", e);
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
