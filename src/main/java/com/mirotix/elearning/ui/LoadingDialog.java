package com.mirotix.elearning.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.mirotix.elearning.R;
import com.mirotix.elearning.databinding.DialogLoadingBinding;

/**
 * The shared modal loading dialog with a message and a progress indicator.
 *
 * <p>Not cancelable by Back or by touching outside; an optional Cancel button can be
 * offered. The dialog is dismissed when its activity is destroyed.</p>
 */
public final class LoadingDialog {

    private final AlertDialog dialog;
    private final DialogLoadingBinding binding;

    /**
     * The dialog is shown from the constructor, so every show factory returns an instance that is
     * already on screen unless the activity is going away.
     */
    private LoadingDialog(Activity activity, CharSequence message, Runnable onCancel) {
        binding = DialogLoadingBinding.inflate(LayoutInflater.from(activity));
        binding.loadingText.setText(message);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity)
                .setView(binding.getRoot())
                .setCancelable(false);
        // With a null onCancel there is no button at all, and since cancelable is false the dialog
        // can only be closed by code.
        if (onCancel != null) {
            builder.setNegativeButton(R.string.cancel, (d, w) -> onCancel.run());
        }
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // Dismiss together with the activity so the window is not leaked.
        if (activity instanceof LifecycleOwner) {
            ((LifecycleOwner) activity).getLifecycle().addObserver(new DefaultLifecycleObserver() {
                @Override
                public void onDestroy(LifecycleOwner owner) {
                    dismiss();
                }
            });
        }
        // Showing a window for a finishing or destroyed activity fails, so in that case the
        // instance exists but isShowing stays false.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            dialog.show();
        }
    }

    /** Show the spinner with no cancel button. */
    public static LoadingDialog show(Activity activity, int messageRes) {
        return new LoadingDialog(activity, activity.getString(messageRes), null);
    }

    public static LoadingDialog show(Activity activity, CharSequence message) {
        return new LoadingDialog(activity, message, null);
    }

    /**
     * @param onCancel offer a Cancel button that runs this when tapped.
     */
    public static LoadingDialog show(Activity activity, int messageRes, Runnable onCancel) {
        return new LoadingDialog(activity, activity.getString(messageRes), onCancel);
    }

    /** Swap the label without re-showing the dialog. */
    public void setMessage(CharSequence message) {
        binding.loadingText.setText(message);
    }

    /**
     * Show the progress bar with the given percentage, clamped to 0–100.
     */
    public void setProgress(int percent) {
        // The bar is made visible on the first call and stays visible after that.
        binding.loadingBar.setVisibility(View.VISIBLE);
        // Out-of-range input is clamped, for example 150 becomes 100 and -5 becomes 0; the change
        // is animated.
        binding.loadingBar.setProgressCompat(Math.max(0, Math.min(100, percent)), true);
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        // Safe to call more than once: from the onDestroy observer and from callers.
        if (dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException ignored) {
                // window already detached (activity gone)
            }
        }
    }
}
