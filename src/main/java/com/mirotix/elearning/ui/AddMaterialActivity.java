/*
 * Lets a signed-in user attach one learning material to a class and course, then upload it to the
 * server as a multipart form. A chip group sets the kind (file, video, link, rich text or voice),
 * and updateSections shows the matching inputs. Files come from the document picker or from a
 * camera writing into a cache file, and voice notes come from VoiceRecorderController. submit
 * checks the active kind, builds the form, posts it through ApiClient and shows progress in a bar
 * and a cancellable dialog. The capture paths, the selected kind and a finished voice note are
 * saved in the instance state and restored in onCreate; temporary captures are deleted when they
 * are replaced, discarded or uploaded, or when the activity finishes.
 */
package com.mirotix.elearning.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.mirotix.elearning.BuildConfig;
import com.mirotix.elearning.R;
import com.mirotix.elearning.databinding.ActivityAddMaterialBinding;
import com.mirotix.elearning.model.Material;
import com.mirotix.elearning.model.UploadResult;
import com.mirotix.elearning.net.ApiClient;
import com.mirotix.elearning.net.ApiError;
import com.mirotix.elearning.net.ProgressRequestBody;
import com.mirotix.elearning.ui.widget.RichEditorController;
import com.mirotix.elearning.ui.widget.VoiceRecorderController;
import com.mirotix.elearning.util.ErrorText;
import com.mirotix.elearning.util.Formatters;
import com.mirotix.elearning.util.RichTextCodec;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.MultipartBody;

/**
 * The screen's state lives in plain fields that the listeners set up in onCreate change, so every
 * handler reads the kind and selection current at the moment it runs.
 */
public class AddMaterialActivity extends BaseActivity {

    /**
     * The ids are read in onCreate and default to 0 when the extra is missing; title and subtitle
     * are only passed into the toolbar's add_material_target string.
     */
    public static final String EXTRA_CLASS_ID = "class_id";
    public static final String EXTRA_COURSE_ID = "course_id";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_SUBTITLE = "subtitle";

    /** Allowed document MIME types for the file picker. */
    private static final String[] DOC_MIMES = {
            "application/pdf",
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/vnd.openxmlformats-officedocument.presentationml.slideshow",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.oasis.opendocument.text",
            "application/vnd.oasis.opendocument.spreadsheet",
            "application/vnd.oasis.opendocument.presentation",
            "application/rtf",
            "text/plain",
            "text/csv",
            "application/epub+zip",
            "application/zip",
            "image/*",
            "audio/*"
    };

    private ActivityAddMaterialBinding binding;
    private int classId;
    private int courseId;
    /**
     * Holds one of the Material kind constants; it starts as FILE, decides which sections
     * updateSections shows, and picks the branch in submit.
     */
    private String type = Material.FILE;
    private Uri pickedUri;
    private String pickedMime;
    private String pickedName;
    private long pickedSize;

    /**
     * Target file of the latest camera launch; it can differ from pickedUri while a new capture is
     * pending, so both may need deleting.
     */
    private File captureFile;
    private boolean captureIsVideo;

    private VoiceRecorderController recorder;
    /**
     * Non-null only while a post is in flight; confirmLeave counts it as unsaved work, and the
     * cancel paths use it to abort the request.
     */
    private Call uploadCall;
    private LoadingDialog uploadDialog;

    /**
     * Bundle keys for onSaveInstanceState and the restore code in onCreate.
     */
    private static final String STATE_CAPTURE_FILE = "capture_file";
    private static final String STATE_CAPTURE_VIDEO = "capture_video";
    private static final String STATE_PICKED_CAPTURE = "picked_capture";
    private static final String STATE_TYPE = "type";
    private static final String STATE_VOICE_FILE = "voice_file";
    private static final String STATE_VOICE_MS = "voice_ms";
    /** The upload cap in bytes, checked on submit and passed to the camera. */
    private static final long MAX_UPLOAD_BYTES = BuildConfig.MAX_UPLOAD_MB * 1024L * 1024;

    /**
     * OpenDocument hands null to onPicked when the user cancels, and onPicked returns early in
     * that case.
     */
    private final ActivityResultLauncher<String[]> pickDocument =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), this::onPicked);

    /**
     * The boolean result only controls whether a failure message appears; onCaptured decides
     * success from the length of the written file.
     */
    private final ActivityResultLauncher<Uri> takePhoto =
            registerForActivityResult(new ActivityResultContracts.TakePicture(),
                    ok -> onCaptured(ok, false));

    // Recorded videos are capped at the same 300 MB as picked files.
    private final ActivityResultLauncher<Uri> recordVideo =
            registerForActivityResult(new CaptureVideoLimited(),
                    ok -> onCaptured(ok, true));

    /**
     * Launched by the record button when RECORD_AUDIO is missing; recording starts only if the
     * permission is granted, otherwise a snackbar explains why nothing happened.
     */
    private final ActivityResultLauncher<String> micPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) {
                    recorder.start();
                } else {
                    Snackbar.make(binding.getRoot(), R.string.mic_permission_needed, Snackbar.LENGTH_LONG).show();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before binding and recorder are created, which is why onSaveInstanceState,
        // onStop and onDestroy check recorder for null.
        if (!ensureLoggedIn()) return;
        classId = getIntent().getIntExtra(EXTRA_CLASS_ID, 0);
        courseId = getIntent().getIntExtra(EXTRA_COURSE_ID, 0);

        // Restores the pending camera target and its kind so that a capture result arriving after
        // recreation can still be found by onCaptured.
        if (savedInstanceState != null) {
            String cf = savedInstanceState.getString(STATE_CAPTURE_FILE);
            if (cf != null) {
                captureFile = new File(cf);
            }
            captureIsVideo = savedInstanceState.getBoolean(STATE_CAPTURE_VIDEO);
            // Restored before any updateSections, so a restored video capture is not judged stale.
            type = savedInstanceState.getString(STATE_TYPE, type);
        } else {
            // A fresh start removes every leftover file in cache/camera; on recreation this is
            // skipped, so files still referenced by the bundle survive.
            clearOldCaptures();
        }

        binding = ActivityAddMaterialBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        applyInsets(binding.getRoot(), binding.appBar);

        setupToolbar(binding.toolbar, getString(R.string.add_material),
                getString(R.string.add_material_target,
                        getIntent().getStringExtra(EXTRA_TITLE),
                        getIntent().getStringExtra(EXTRA_SUBTITLE)), true);

        binding.typeGroup.setOnCheckedStateChangeListener((g, ids) -> {
            // An empty selection is treated as the file chip, so type always holds a valid kind.
            int id = ids.isEmpty() ? R.id.chip_type_file : ids.get(0);
            if (id == R.id.chip_type_video) type = Material.VIDEO;
            else if (id == R.id.chip_type_link) type = Material.LINK;
            else if (id == R.id.chip_type_text) type = Material.TEXT;
            else if (id == R.id.chip_type_voice) type = Material.VOICE;
            else type = Material.FILE;
            updateSections();
        });

        binding.pickFile.setOnClickListener(v ->
                pickDocument.launch(Material.VIDEO.equals(type)
                        ? new String[]{"video/*"} : DOC_MIMES));
        binding.capture.setOnClickListener(v -> startCapture(Material.VIDEO.equals(type)));
        // Devices with no camera get no capture button, since the capture contracts would have
        // nothing to launch.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            binding.capture.setVisibility(View.GONE);
        }
        // The file a capture was using is restored only if it still exists with data; the .mp4
        // suffix marks a video because startCapture names videos that way. captureFile is saved
        // first and put back afterwards, because useCaptured overwrites it and a newer capture may
        // still be waiting for its result.
        if (savedInstanceState != null) {
            String used = savedInstanceState.getString(STATE_PICKED_CAPTURE);
            File pending = captureFile; // useCaptured overwrites it; keep the pending capture target
            if (used != null && new File(used).length() > 0) {
                useCaptured(new File(used), used.endsWith(".mp4"));
                captureFile = pending;
            }
        }

        // Rich text editor
        new RichEditorController(binding.richEditor, binding.btnBold, binding.btnItalic,
                binding.btnUnderline, binding.btnStrike, binding.btnSize, binding.btnColor,
                binding.btnFont, binding.btnClearFormat);

        // Voice recorder — 10 minute cap
        recorder = new VoiceRecorderController(this, BuildConfig.VOICE_MAX_SECONDS, new VoiceRecorderController.Listener() {
            @Override
            public void onState(VoiceRecorderController.State s) {
                renderVoice(s);
            }

            @Override
            public void onTick(long elapsedMs, int level) {
                // Each tick updates the elapsed-time label and animates the level bar to the
                // reported level.
                binding.voiceTimer.setText(Formatters.duration(elapsedMs));
                binding.voiceLevel.setProgressCompat(level, true);
            }

            @Override
            public void onError() {
                Snackbar.make(binding.getRoot(), R.string.err_recording, Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void onMaxReached() {
                Snackbar.make(binding.getRoot(),
                        getString(R.string.voice_max_reached, 10), Snackbar.LENGTH_LONG).show();
            }
        });
        // One button toggles: it stops a recording that is running or paused, otherwise starts
        // one, asking for the microphone permission first if it is missing.
        binding.btnRecord.setOnClickListener(v -> {
            if (recorder.state() == VoiceRecorderController.State.RECORDING
                    || recorder.state() == VoiceRecorderController.State.PAUSED) {
                recorder.stop();
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                recorder.start();
            } else {
                micPermission.launch(Manifest.permission.RECORD_AUDIO);
            }
        });
        binding.btnPause.setOnClickListener(v -> recorder.pauseOrResume());
        binding.btnPlayPreview.setOnClickListener(v -> recorder.togglePreview());
        binding.btnDiscard.setOnClickListener(v -> recorder.discard());
        // Draws the idle layout before any restore, so the voice section is never shown
        // unrendered.
        renderVoice(VoiceRecorderController.State.IDLE);
        // A finished voice note is kept across recreation, as a capture is.
        String voice = savedInstanceState != null ? savedInstanceState.getString(STATE_VOICE_FILE) : null;
        // A saved voice note is restored only if its file still exists, along with its saved
        // duration.
        if (voice != null && new File(voice).exists()) {
            recorder.restore(new File(voice), savedInstanceState.getLong(STATE_VOICE_MS));
        }

        binding.submit.setOnClickListener(v -> submit());

        // Back never silently throws work away.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // Every back press goes through confirmLeave, so leaving never skips the dirty check.
            @Override
            public void handleOnBackPressed() {
                confirmLeave();
            }
        });

        updateSections();
    }

    /**
     * The screen counts as dirty if a file or capture is picked, a voice note exists, the title or
     * rich text is non-blank, or an upload is running. A clean screen closes at once; confirming
     * the discard cancels the upload and deletes the recording and the capture temp before
     * finishing.
     */
    private void confirmLeave() {
        boolean dirty = pickedUri != null || recorder.file() != null
                || !TextUtils.isEmpty(text(binding.titleInput.getText()))
                || !TextUtils.isEmpty(text(binding.richEditor.getText()))
                || uploadCall != null;
        if (!dirty) {
            finish();
            return;
        }
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setMessage(R.string.discard_changes)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.discard, (d, w) -> {
                    if (uploadCall != null) uploadCall.cancel();
                    recorder.discard();
                    deleteCapture();
                    finish();
                })
                .show();
    }

    /**
     * File and video share one section and differ only in button labels and icons. The description
     * field is hidden for text, because there the rich editor is the whole body.
     */
    private void updateSections() {
        boolean file = Material.FILE.equals(type) || Material.VIDEO.equals(type);
        binding.sectionFile.setVisibility(file ? View.VISIBLE : View.GONE);
        binding.sectionLink.setVisibility(Material.LINK.equals(type) ? View.VISIBLE : View.GONE);
        binding.sectionText.setVisibility(Material.TEXT.equals(type) ? View.VISIBLE : View.GONE);
        binding.sectionVoice.setVisibility(Material.VOICE.equals(type) ? View.VISIBLE : View.GONE);
        binding.tilDescription.setVisibility(Material.TEXT.equals(type) ? View.GONE : View.VISIBLE);
        binding.pickFile.setText(Material.VIDEO.equals(type) ? R.string.choose_video : R.string.choose_document);
        binding.capture.setText(Material.VIDEO.equals(type) ? R.string.record_video : R.string.take_photo);
        binding.capture.setIconResource(Material.VIDEO.equals(type) ? R.drawable.ic_video : R.drawable.ic_camera);
        // A picked file whose category no longer matches the selected type is stale.
        if (pickedUri != null
                && (Material.VIDEO.equals(type)) != (pickedMime != null && pickedMime.startsWith("video/"))) {
            if (isCaptureInUse()) deleteCapture();
            pickedUri = null;
            binding.fileInfo.setText(R.string.no_file_selected);
        }
        // Leaving voice mode stops an active recording or preview.
        if (!Material.VOICE.equals(type) && recorder.state() != VoiceRecorderController.State.IDLE
                && recorder.state() != VoiceRecorderController.State.RECORDED) {
            recorder.stop();
        }
    }

    /**
     * Creates a timestamped target in cache/camera, for example VID_<date>_<time>.mp4, and exposes
     * it to the camera app through the FileProvider authority <package>.files.
     */
    private void startCapture(boolean video) {
        File dir = new File(getCacheDir(), "camera");
        dir.mkdirs();
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File f = new File(dir, (video ? "VID_" : "IMG_") + stamp + (video ? ".mp4" : ".jpg"));
        Uri out = FileProvider.getUriForFile(this, getPackageName() + ".files", f);
        captureIsVideo = video;
        // The previous target is kept so that a failed launch can put it back instead of losing
        // track of a capture still on disk.
        File previous = captureFile;
        captureFile = f;
        try {
            if (video) recordVideo.launch(out);
            else takePhoto.launch(out);
        } catch (ActivityNotFoundException e) {
            captureFile = previous; // launch didn't happen — keep the old capture
            Snackbar.make(binding.getRoot(), R.string.err_no_camera, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * A zero-length file means the camera was cancelled or wrote nothing. The empty file is
     * deleted, and captureFile falls back to the capture currently picked, if there is one. The
     * error snackbar appears only when the camera reported success but produced no data.
     */
    private void onCaptured(boolean ok, boolean video) {
        File f = captureFile;
        if (f == null) return;
        if (f.length() == 0) {
            f.delete();
            // Re-capture cancelled → fall back to the still-valid previous capture, if any.
            captureFile = isCaptureInUse() ? new File(pickedUri.getPath()) : null;
            if (ok) {
                Snackbar.make(binding.getRoot(), R.string.err_capture_failed, Snackbar.LENGTH_LONG).show();
            }
            return;
        }
        useCaptured(f, video);
    }

    /**
     * Makes a capture the picked file. An earlier capture at a different path is deleted first, so
     * only one capture temp remains in use. The MIME type is fixed by kind, and an empty title is
     * filled with the file's modification time in the device locale.
     */
    private void useCaptured(File f, boolean video) {
        if (isCaptureInUse() && !f.getPath().equals(pickedUri.getPath())) {
            new File(pickedUri.getPath()).delete(); // superseded by the new capture
        }
        captureFile = f;
        captureIsVideo = video;
        pickedUri = Uri.fromFile(f);
        pickedMime = video ? "video/mp4" : "image/jpeg";
        pickedName = f.getName();
        pickedSize = f.length();
        binding.fileInfo.setText(getString(R.string.file_selected,
                pickedName, Formatters.size(this, pickedSize)));
        if (TextUtils.isEmpty(text(binding.titleInput.getText()))) {
            String when = new SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault())
                    .format(new Date(f.lastModified()));
            binding.titleInput.setText(getString(
                    video ? R.string.video_title : R.string.photo_title, when));
        }
    }

    /**
     * The picker returns content URIs, so a file scheme here means the selection is one of this
     * screen's own captures.
     */
    private boolean isCaptureInUse() {
        return pickedUri != null && "file".equals(pickedUri.getScheme());
    }

    /**
     * Deletes both the capture in use and the pending camera target, since after a re-capture they
     * can be two different files.
     */
    private void deleteCapture() {
        if (isCaptureInUse()) {
            new File(pickedUri.getPath()).delete();
        }
        if (captureFile != null) captureFile.delete();
        captureFile = null;
    }

    /** Capture files live in the cache; previous sessions' temporaries are reclaimed here. */
    private void clearOldCaptures() {
        // listFiles gives null when the folder does not exist yet, which simply means there is
        // nothing to clear.
        File[] old = new File(getCacheDir(), "camera").listFiles();
        if (old == null) return;
        for (File f : old) f.delete();
    }

    /**
     * Only paths and simple values are saved; the files stay in the cache dir, and onCreate checks
     * that they still exist before using them.
     */
    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (captureFile != null) out.putString(STATE_CAPTURE_FILE, captureFile.getAbsolutePath());
        out.putBoolean(STATE_CAPTURE_VIDEO, captureIsVideo);
        out.putString(STATE_TYPE, type);
        if (recorder != null && recorder.file() != null) {
            out.putString(STATE_VOICE_FILE, recorder.file().getPath());
            out.putLong(STATE_VOICE_MS, recorder.durationMs());
        }
        // Only a capture selection is saved; a content URI from the picker is not kept across
        // recreation.
        if (isCaptureInUse()) out.putString(STATE_PICKED_CAPTURE, pickedUri.getPath());
    }

    /**
     * Replaces any selection with the picked document. The MIME type comes from the resolver and
     * may be null. Display name and size are read from the first row of the query, falling back to
     * "file" and -1, and an unknown size shows as a dash. An empty title takes the name without
     * its last extension: notes.final.pdf becomes notes.final, while .hidden keeps its full name
     * because dot must be above 0.
     */
    private void onPicked(Uri uri) {
        if (uri == null) return;
        if (isCaptureInUse()) deleteCapture(); // replacing a capture → drop the temp
        pickedUri = uri;
        pickedMime = getContentResolver().getType(uri);
        pickedName = null;
        pickedSize = -1;
        try (Cursor c = getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int n = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int s = c.getColumnIndex(OpenableColumns.SIZE);
                if (n >= 0) pickedName = c.getString(n);
                if (s >= 0 && !c.isNull(s)) pickedSize = c.getLong(s);
            }
        }
        if (pickedName == null) pickedName = "file";
        binding.fileInfo.setText(getString(R.string.file_selected,
                pickedName, pickedSize > 0 ? Formatters.size(this, pickedSize) : "—"));
        if (TextUtils.isEmpty(text(binding.titleInput.getText()))) {
            int dot = pickedName.lastIndexOf('.');
            binding.titleInput.setText(dot > 0 ? pickedName.substring(0, dot) : pickedName);
        }
    }

    /**
     * Maps the recorder state onto the controls: RECORDING and PAUSED count as recording, RECORDED
     * and PLAYING as having a finished note, and the pause and preview buttons switch their label
     * and icon for PAUSED and PLAYING.
     */
    private void renderVoice(VoiceRecorderController.State s) {
        boolean recording = s == VoiceRecorderController.State.RECORDING
                || s == VoiceRecorderController.State.PAUSED;
        boolean recorded = s == VoiceRecorderController.State.RECORDED
                || s == VoiceRecorderController.State.PLAYING;
        binding.btnRecord.setIconResource(recording ? R.drawable.ic_stop : R.drawable.ic_mic);
        binding.btnRecord.setText(recording ? R.string.voice_stop
                : recorded ? R.string.voice_record_again : R.string.voice_record);
        binding.btnPause.setVisibility(recording ? View.VISIBLE : View.GONE);
        binding.btnPause.setText(s == VoiceRecorderController.State.PAUSED
                ? R.string.voice_resume : R.string.voice_pause);
        binding.btnPause.setIconResource(s == VoiceRecorderController.State.PAUSED
                ? R.drawable.ic_mic : R.drawable.ic_pause);
        binding.previewRow.setVisibility(recorded ? View.VISIBLE : View.GONE);
        binding.btnPlayPreview.setIconResource(s == VoiceRecorderController.State.PLAYING
                ? R.drawable.ic_pause : R.drawable.ic_play);
        binding.btnPlayPreview.setText(s == VoiceRecorderController.State.PLAYING
                ? R.string.pause : R.string.voice_listen_preview);
        binding.voiceLevel.setVisibility(recording ? View.VISIBLE : View.INVISIBLE);
        int statusRes;
        switch (s) {
            case RECORDING: statusRes = R.string.voice_status_recording; break;
            case PAUSED: statusRes = R.string.voice_status_paused; break;
            case RECORDED: case PLAYING: statusRes = R.string.voice_status_ready; break;
            default: statusRes = R.string.voice_status_idle; break;
        }
        binding.voiceStatus.setText(statusRes);
        // Show the recording indicator only while actually recording.
        binding.voiceRecIndicator.setVisibility(
                s == VoiceRecorderController.State.RECORDING ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Clears old field errors, then requires a title; a voice note without one gets the default
     * voice title. class_id, course_id and title go into every form; each kind then adds its own
     * parts or returns early with an error shown.
     */
    private void submit() {
        binding.tilTitle.setError(null);
        binding.tilUrl.setError(null);
        String title = text(binding.titleInput.getText());
        // Voice notes may be untitled — fall back to a default title.
        if (Material.VOICE.equals(type) && TextUtils.isEmpty(title)) {
            title = getString(R.string.default_voice_title);
        }
        if (TextUtils.isEmpty(title)) {
            binding.tilTitle.setError(getString(R.string.err_title_required));
            return;
        }
        MultipartBody.Builder mb = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("class_id", String.valueOf(classId))
                .addFormDataPart("course_id", String.valueOf(courseId))
                .addFormDataPart("title", title);
        String desc = text(binding.descriptionInput.getText());

        // Runs for body upload progress: the bar leaves indeterminate mode on the first report,
        // and once pct reaches 100 the dialog shows the finishing message while the server reply
        // is still pending.
        ProgressRequestBody.Listener progress = pct -> {
            binding.uploadProgress.setIndeterminate(false);
            binding.uploadProgress.setProgressCompat(pct, true);
            binding.uploadStatus.setText(getString(R.string.uploading_pct, pct));
            if (uploadDialog != null) {
                uploadDialog.setProgress(pct);
                uploadDialog.setMessage(pct >= 100
                        ? getString(R.string.upload_finishing)
                        : getString(R.string.uploading_pct, pct));
            }
        };

        // sendType may differ from type: a FILE selection with a video/ MIME, such as video/mp4,
        // is sent as VIDEO.
        String sendType = type;
        switch (type) {
            case Material.FILE:
            case Material.VIDEO: {
                if (pickedUri == null) {
                    Snackbar.make(binding.getRoot(), R.string.err_file_required, Snackbar.LENGTH_LONG).show();
                    return;
                }
                // MAX_UPLOAD_BYTES = 314,572,800 bytes, the same cap that CaptureVideoLimited
                // passes to the camera.
                if (pickedSize > MAX_UPLOAD_BYTES) {
                    Snackbar.make(binding.getRoot(),
                            getString(R.string.err_file_too_big, Formatters.size(this, pickedSize), BuildConfig.MAX_UPLOAD_MB),
                            Snackbar.LENGTH_LONG).show();
                    return;
                }
                if (pickedMime != null && pickedMime.startsWith("video/")) sendType = Material.VIDEO;
                mb.addFormDataPart("file", pickedName, new ProgressRequestBody(
                        getContentResolver(), pickedUri, pickedMime, pickedSize, progress));
                break;
            }
            case Material.LINK: {
                String url = text(binding.urlInput.getText());
                if (TextUtils.isEmpty(url)) {
                    binding.tilUrl.setError(getString(R.string.err_invalid_url));
                    return;
                }
                mb.addFormDataPart("url", url);
                break;
            }
            case Material.TEXT: {
                android.text.Editable e = binding.richEditor.getText();
                // Whitespace-only text counts as empty; the HTML sent comes from RichTextCodec,
                // not from the plain string.
                if (e == null || TextUtils.isEmpty(e.toString().trim())) {
                    Snackbar.make(binding.getRoot(), R.string.err_text_required, Snackbar.LENGTH_LONG).show();
                    return;
                }
                mb.addFormDataPart("body_html", RichTextCodec.toHtml(e));
                break;
            }
            case Material.VOICE: {
                File f = recorder.file();
                if (f == null) {
                    Snackbar.make(binding.getRoot(), R.string.err_record_first, Snackbar.LENGTH_LONG).show();
                    return;
                }
                // The duration is sent as a separate field, and the recording is streamed with the
                // audio/mp4 type through the same progress body as picked files.
                mb.addFormDataPart("duration_ms", String.valueOf(recorder.durationMs()));
                mb.addFormDataPart("file", f.getName(), new ProgressRequestBody(
                        getContentResolver(), Uri.fromFile(f), "audio/mp4", f.length(), progress));
                break;
            }
        }
        mb.addFormDataPart("type", sendType);
        // For every kind except text, a non-blank description is sent as body_html converted from
        // plain text; text already uses body_html for the editor content, so the two never both
        // appear.
        if (!Material.TEXT.equals(type) && !TextUtils.isEmpty(desc)) {
            mb.addFormDataPart("body_html", RichTextCodec.plainToHtml(desc));
        }

        // Called before the post so the dialog and its cancel action exist when the first progress
        // callback arrives.
        setUploading(true);
        final String finalType = sendType;
        uploadCall = ApiClient.get(this).post("materials", mb.build(), UploadResult.class,
                new ApiClient.Callback<UploadResult>() {
                    @Override
                    public void onSuccess(UploadResult data) {
                        // Clears uploadCall first so the request no longer counts as unsaved work.
                        // For voice it logs the material id (0 if the response lacks one) and
                        // whole seconds, for example 65432 ms becomes 65, and then deletes the
                        // local recording.
                        uploadCall = null;
                        setUploading(false);
                        if (Material.VOICE.equals(finalType)) {
                            java.util.Map<String, Object> ev = new java.util.HashMap<>();
                            ev.put("material_id", data != null && data.material != null
                                    ? data.material.id : 0);
                            ev.put("duration_sec", recorder.durationMs() / 1000L);
                            com.mirotix.elearning.log.EventLogger.get(AddMaterialActivity.this)
                                    .log("record_voice", ev);
                            // The course keeps the copy; the temp recording must not leak.
                            recorder.deleteFile();
                        }
                        deleteCapture(); // the stored copy is the course's now
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onError(ApiError error) {
                        // The form stays as it was, so the user can retry after reading the error.
                        uploadCall = null;
                        setUploading(false);
                        Snackbar.make(binding.getRoot(), ErrorText.of(AddMaterialActivity.this, error),
                                Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Locks submit and the kind chips while uploading. The bar starts indeterminate until the
     * first progress report. The dialog's cancel action aborts the call, resets the fields and
     * unlocks the screen; turning uploading off dismisses the dialog.
     */
    private void setUploading(boolean on) {
        binding.submit.setEnabled(!on);
        binding.typeGroup.setEnabled(!on);
        binding.uploadProgress.setVisibility(on ? View.VISIBLE : View.GONE);
        binding.uploadStatus.setVisibility(on ? View.VISIBLE : View.GONE);
        if (on) {
            binding.uploadProgress.setIndeterminate(true);
            binding.uploadStatus.setText(R.string.uploading);
            // Kinds that send a file get the uploading message; link and text kinds get the
            // posting message.
            boolean hasFile = Material.FILE.equals(type) || Material.VIDEO.equals(type) || Material.VOICE.equals(type);
            uploadDialog = LoadingDialog.show(this,
                    hasFile ? R.string.uploading : R.string.posting_material, () -> {
                        if (uploadCall != null) uploadCall.cancel();
                        uploadCall = null;
                        uploadDialog = null;
                        setUploading(false);
                        Snackbar.make(binding.getRoot(), R.string.upload_cancelled,
                                Snackbar.LENGTH_SHORT).show();
                    });
        } else if (uploadDialog != null) {
            uploadDialog.dismiss();
            uploadDialog = null;
        }
    }

    /**
     * Null-safe trimmed text, so blank input counts as empty in every check.
     */
    private static String text(CharSequence cs) {
        return cs == null ? "" : cs.toString().trim();
    }

    /**
     * Only an active RECORDING is paused; a paused take or a running preview is left as it is.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen with an active take pauses it.
        if (recorder != null && recorder.state() == VoiceRecorderController.State.RECORDING) {
            recorder.pauseOrResume();
        }
    }

    /**
     * The recorder is released on every destroy; the capture temp is deleted only when finishing,
     * because after rotation the recreated activity restores it from the bundle.
     */
    @Override
    protected void onDestroy() {
        if (recorder != null) recorder.release();
        // Reclaim the camera temp — but keep it across rotation (the activity is recreated).
        if (isFinishing()) deleteCapture();
        super.onDestroy();
    }

    /** CaptureVideo with a 300 MB size cap and a video quality hint of 1. */
    private static class CaptureVideoLimited extends ActivityResultContracts.CaptureVideo {
        @Override
        public Intent createIntent(Context context, Uri input) {
            Intent i = super.createIntent(context, input);
            // Gives the camera the same MAX_UPLOAD_BYTES limit that submit checks, so a recorded
            // video should not exceed the upload cap.
            i.putExtra(android.provider.MediaStore.EXTRA_SIZE_LIMIT, MAX_UPLOAD_BYTES);
            i.putExtra(android.provider.MediaStore.EXTRA_VIDEO_QUALITY, 1);
            return i;
        }
    }
}
