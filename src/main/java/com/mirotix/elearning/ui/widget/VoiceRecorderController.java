/*
 * Records one mono AAC clip into the app cache, tracks its time across pauses and plays it back
 * for preview, reporting every state change and progress tick through Listener. start discards any
 * earlier clip before recording. stop keeps the clip as RECORDED unless it failed or ran under 700
 * ms, and togglePreview moves between RECORDED and PLAYING. A main-thread ticker reports elapsed
 * time and amplitude while recording, or the playback position while playing. release frees the
 * recorder and player but keeps the file, which restore can later reattach.
 */
package com.mirotix.elearning.ui.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

/**
 * Voice-note recorder state machine (MediaRecorder, AAC/M4A).
 */
public class VoiceRecorderController {

    public enum State { IDLE, RECORDING, PAUSED, RECORDED, PLAYING }

    public interface Listener {
        void onState(State state);
        void onTick(long elapsedMs, int amplitude) /* 0..100 */;
        void onError();
        void onMaxReached();
    }

    private final Context ctx;
    private final int maxSeconds;
    private final Listener listener;
    private final Handler ui = new Handler(Looper.getMainLooper());

    private MediaRecorder recorder;
    private MediaPlayer preview;
    private File file;
    private State state = State.IDLE;
    /**
     * segmentStart is the clock reading when the current recording stretch began; accumulated sums
     * the earlier stretches ended by a pause.
     */
    private long segmentStart;
    private long accumulated;
    private long durationMs;

    public VoiceRecorderController(Context ctx, int maxSeconds, Listener listener) {
        this.ctx = ctx.getApplicationContext();
        this.maxSeconds = maxSeconds;
        this.listener = listener;
    }

    public State state() { return state; }
    public File file() { return (state == State.RECORDED || state == State.PLAYING) ? file : null; }
    public long durationMs() { return durationMs; }

    /**
     * Uses elapsedRealtime, so the count is not affected by wall-clock changes. For example, 4000
     * ms recorded, then paused, then resumed 2500 ms ago gives 6500.
     */
    private long elapsed() {
        return accumulated + (state == State.RECORDING
                ? SystemClock.elapsedRealtime() - segmentStart : 0);
    }

    private void set(State s) { state = s; listener.onState(s); }

    /** Begin a fresh recording. */
    public void start() {
        discard();
        file = new File(ctx.getCacheDir(), "voice_" + System.currentTimeMillis() + ".m4a");
        recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new MediaRecorder(ctx) : new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioChannels(1);
            recorder.setAudioSamplingRate(44100);
            recorder.setAudioEncodingBitRate(96000);
            // Takes milliseconds; when the limit is hit the info listener below finalizes the clip
            // itself and then reports onMaxReached.
            recorder.setMaxDuration(maxSeconds * 1000);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.setOnInfoListener((mr, what, extra) -> {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    stop();
                    listener.onMaxReached();
                }
            });
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            releaseRecorder();
            set(State.IDLE);
            listener.onError();
            return;
        }
        accumulated = 0;
        segmentStart = SystemClock.elapsedRealtime();
        set(State.RECORDING);
        // Removing first keeps a single ticker loop when start is called again.
        ui.removeCallbacks(ticker);
        ui.post(ticker);
    }

    /**
     * Has no effect in other states; if pause or resume throws, onError is reported and the state
     * is left as it was.
     */
    public void pauseOrResume() {
        if (recorder == null) return;
        try {
            if (state == State.RECORDING) {
                recorder.pause();
                accumulated += SystemClock.elapsedRealtime() - segmentStart;
                set(State.PAUSED);
                // Sends a tick with zero amplitude so the display freezes at the paused time.
                listener.onTick(accumulated, 0);
            } else if (state == State.PAUSED) {
                recorder.resume();
                segmentStart = SystemClock.elapsedRealtime();
                set(State.RECORDING);
            }
        } catch (RuntimeException e) {
            listener.onError();
        }
    }

    /** Finalize and keep the clip. */
    public void stop() {
        if (recorder == null) return;
        // Measured before stopping the recorder, so it reflects the timer rather than the file.
        durationMs = elapsed();
        boolean ok = true;
        try { recorder.stop(); } catch (RuntimeException e) { ok = false; }
        releaseRecorder();
        // A failed stop, a clip under 700 ms or a missing file is thrown away; discard reports
        // IDLE and a zero tick before onError.
        if (!ok || durationMs < 700 || file == null || !file.exists()) {
            discard();
            listener.onError();
            return;
        }
        set(State.RECORDED);
        listener.onTick(durationMs, 0);
    }

    /**
     * Does nothing until a file exists. If prepare fails, the new player is released and the state
     * is left unchanged, since it never became PLAYING.
     */
    public void togglePreview() {
        if (file == null) return;
        if (state == State.PLAYING) { stopPreview(); return; }
        preview = new MediaPlayer();
        try {
            preview.setDataSource(file.getAbsolutePath());
            preview.setOnCompletionListener(mp -> stopPreview());
            preview.prepare();
            preview.start();
            set(State.PLAYING);
        } catch (IOException e) {
            stopPreview();
        }
    }

    private void stopPreview() {
        if (preview != null) { preview.release(); preview = null; }
        // Only a running preview moves back to RECORDED, and the tick resets the display to the
        // full clip length.
        if (state == State.PLAYING) {
            set(State.RECORDED);
            listener.onTick(durationMs, 0);
        }
    }

    /** Throw away any capture / clip. */
    public void discard() {
        // stop can throw when nothing usable was captured, so the error is ignored and the
        // recorder is still released.
        stopPreview();
        if (recorder != null) {
            try { recorder.stop(); } catch (RuntimeException ignored) {}
            releaseRecorder();
        }
        if (file != null && file.exists()) file.delete();
        file = null;
        durationMs = 0;
        accumulated = 0;
        set(State.IDLE);
        listener.onTick(0, 0);
    }

    private void releaseRecorder() {
        if (recorder != null) { recorder.release(); recorder = null; }
    }

    /** Stops the ticker and frees the player and recorder. */
    public void release() {
        ui.removeCallbacks(ticker);
        stopPreview();
        if (recorder != null) {
            try { recorder.stop(); } catch (RuntimeException ignored) {}
            releaseRecorder();
        }
    }

    /** Takes back a finished clip that was kept while its screen was recreated. */
    public void restore(File clip, long ms) {
        // Takes the file and length as given, without checking that the file exists.
        file = clip;
        durationMs = ms;
        set(State.RECORDED);
        listener.onTick(ms, 0);
    }

    /** Delete the clip file. */
    public void deleteFile() {
        // Leaves state and durationMs as they are.
        if (file != null) file.delete();
        file = null;
    }

    /**
     * Reposts itself every 150 ms until removed, sending ticks only while recording or previewing.
     * Amplitude is scaled so that 20000 maps to 100: a reading of 5000 gives 25, and anything
     * above 20000 is capped at 100.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (state == State.RECORDING && recorder != null) {
                int amp = 0;
                try { amp = recorder.getMaxAmplitude(); } catch (Exception ignored) {}
                listener.onTick(elapsed(), Math.min(100, (amp * 100) / 20000));
            } else if (state == State.PLAYING && preview != null) {
                listener.onTick(preview.getCurrentPosition(), 0);
            }
            ui.postDelayed(this, 150);
        }
    };
}
