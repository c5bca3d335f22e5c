/*
 * Holds typed references to the views of the add-material screen layout, so callers can reach each
 * control without their own ID lookups. Either inflate overload builds the tree from
 * R.layout.activity_add_material and hands its root to bind. bind looks up each required child
 * view in a fixed order and either builds the binding or throws on the first one that is absent.
 * The root must be a CoordinatorLayout, and an instance only stores the references it was given
 * and never reassigns them.
 */
package com.mirotix.elearning.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mirotix.elearning.R;

public final class ActivityAddMaterialBinding implements ViewBinding {
  /**
   * The tree's root, returned by getRoot; bind passes the same object here and to the public root
   * field, so the two always refer to one view.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final MaterialButton btnBold;

  @NonNull
  public final MaterialButton btnClearFormat;

  @NonNull
  public final MaterialButton btnColor;

  @NonNull
  public final MaterialButton btnDiscard;

  @NonNull
  public final MaterialButton btnFont;

  @NonNull
  public final MaterialButton btnItalic;

  @NonNull
  public final MaterialButton btnPause;

  @NonNull
  public final MaterialButton btnPlayPreview;

  @NonNull
  public final MaterialButton btnRecord;

  @NonNull
  public final MaterialButton btnSize;

  @NonNull
  public final MaterialButton btnStrike;

  @NonNull
  public final MaterialButton btnUnderline;

  @NonNull
  public final MaterialButton capture;

  @NonNull
  public final Chip chipTypeFile;

  @NonNull
  public final Chip chipTypeLink;

  @NonNull
  public final Chip chipTypeText;

  @NonNull
  public final Chip chipTypeVideo;

  @NonNull
  public final Chip chipTypeVoice;

  @NonNull
  public final TextInputEditText descriptionInput;

  @NonNull
  public final TextView fileInfo;

  @NonNull
  public final MaterialButton pickFile;

  @NonNull
  public final LinearLayout previewRow;

  /**
   * Typed as EditText, so a TextInputEditText or any other EditText subclass under rich_editor
   * also passes the implicit cast in bind.
   */
  @NonNull
  public final EditText richEditor;

  /**
   * Same object as rootView, exposed publicly; bind takes it by casting the root rather than by ID
   * lookup, since findChildViewById searches beneath the root and not the root itself.
   */
  @NonNull
  public final CoordinatorLayout root;

  @NonNull
  public final LinearLayout sectionFile;

  @NonNull
  public final LinearLayout sectionLink;

  @NonNull
  public final LinearLayout sectionText;

  @NonNull
  public final MaterialCardView sectionVoice;

  @NonNull
  public final MaterialButton submit;

  @NonNull
  public final TextInputLayout tilDescription;

  @NonNull
  public final TextInputLayout tilTitle;

  @NonNull
  public final TextInputLayout tilUrl;

  @NonNull
  public final TextInputEditText titleInput;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final ChipGroup typeGroup;

  @NonNull
  public final LinearProgressIndicator uploadProgress;

  @NonNull
  public final TextView uploadStatus;

  @NonNull
  public final TextInputEditText urlInput;

  @NonNull
  public final LinearProgressIndicator voiceLevel;

  /**
   * Declared as a plain View, so any view class under voice_rec_indicator is accepted and its
   * lookup can fail only by absence, never by type.
   */
  @NonNull
  public final View voiceRecIndicator;

  @NonNull
  public final TextView voiceStatus;

  @NonNull
  public final TextView voiceTimer;

  /**
   * Private, so every instance comes from bind, which has already checked that each argument is
   * non-null; the constructor only stores the references.
   */
  private ActivityAddMaterialBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBar, @NonNull MaterialButton btnBold,
      @NonNull MaterialButton btnClearFormat, @NonNull MaterialButton btnColor,
      @NonNull MaterialButton btnDiscard, @NonNull MaterialButton btnFont,
      @NonNull MaterialButton btnItalic, @NonNull MaterialButton btnPause,
      @NonNull MaterialButton btnPlayPreview, @NonNull MaterialButton btnRecord,
      @NonNull MaterialButton btnSize, @NonNull MaterialButton btnStrike,
      @NonNull MaterialButton btnUnderline, @NonNull MaterialButton capture,
      @NonNull Chip chipTypeFile, @NonNull Chip chipTypeLink, @NonNull Chip chipTypeText,
      @NonNull Chip chipTypeVideo, @NonNull Chip chipTypeVoice,
      @NonNull TextInputEditText descriptionInput, @NonNull TextView fileInfo,
      @NonNull MaterialButton pickFile, @NonNull LinearLayout previewRow,
      @NonNull EditText richEditor, @NonNull CoordinatorLayout root,
      @NonNull LinearLayout sectionFile, @NonNull LinearLayout sectionLink,
      @NonNull LinearLayout sectionText, @NonNull MaterialCardView sectionVoice,
      @NonNull MaterialButton submit, @NonNull TextInputLayout tilDescription,
      @NonNull TextInputLayout tilTitle, @NonNull TextInputLayout tilUrl,
      @NonNull TextInputEditText titleInput, @NonNull MaterialToolbar toolbar,
      @NonNull ChipGroup typeGroup, @NonNull LinearProgressIndicator uploadProgress,
      @NonNull TextView uploadStatus, @NonNull TextInputEditText urlInput,
      @NonNull LinearProgressIndicator voiceLevel, @NonNull View voiceRecIndicator,
      @NonNull TextView voiceStatus, @NonNull TextView voiceTimer) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.btnBold = btnBold;
    this.btnClearFormat = btnClearFormat;
    this.btnColor = btnColor;
    this.btnDiscard = btnDiscard;
    this.btnFont = btnFont;
    this.btnItalic = btnItalic;
    this.btnPause = btnPause;
    this.btnPlayPreview = btnPlayPreview;
    this.btnRecord = btnRecord;
    this.btnSize = btnSize;
    this.btnStrike = btnStrike;
    this.btnUnderline = btnUnderline;
    this.capture = capture;
    this.chipTypeFile = chipTypeFile;
    this.chipTypeLink = chipTypeLink;
    this.chipTypeText = chipTypeText;
    this.chipTypeVideo = chipTypeVideo;
    this.chipTypeVoice = chipTypeVoice;
    this.descriptionInput = descriptionInput;
    this.fileInfo = fileInfo;
    this.pickFile = pickFile;
    this.previewRow = previewRow;
    this.richEditor = richEditor;
    this.root = root;
    this.sectionFile = sectionFile;
    this.sectionLink = sectionLink;
    this.sectionText = sectionText;
    this.sectionVoice = sectionVoice;
    this.submit = submit;
    this.tilDescription = tilDescription;
    this.tilTitle = tilTitle;
    this.tilUrl = tilUrl;
    this.titleInput = titleInput;
    this.toolbar = toolbar;
    this.typeGroup = typeGroup;
    this.uploadProgress = uploadProgress;
    this.uploadStatus = uploadStatus;
    this.urlInput = urlInput;
    this.voiceLevel = voiceLevel;
    this.voiceRecIndicator = voiceRecIndicator;
    this.voiceStatus = voiceStatus;
    this.voiceTimer = voiceTimer;
  }

  /**
   * Returns the root typed as CoordinatorLayout, the type bind's cast already enforces, rather
   * than the plain View the ViewBinding interface declares.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater has no parent to build layout params for the root from, and
   * nothing is attached, so the caller must place getRoot() itself.
   */
  @NonNull
  public static ActivityAddMaterialBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing parent lets the inflater build layout params for the root, while attachToRoot stays
   * false so inflate returns the layout's own root instead of parent. For example,
   * inflate(inflater, container, true) inflates with container's params, adds the root to
   * container, then binds it. When attachToParent is true, parent must be non-null because addView
   * is called on it.
   */
  @NonNull
  public static ActivityAddMaterialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_add_material, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach, so if a view is missing the exception is thrown with the root
    // already added to parent.
    return bind(root);
  }

  /**
   * Works on any existing tree, not only one built by inflate; rootView must be a
   * CoordinatorLayout that contains every required ID below it, or this throws.
   */
  @NonNull
  public static ActivityAddMaterialBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that, after a break, it still holds the ID of the
    // lookup that failed and the error path can name it.
    int id;
    // Each break missingId leaves this block at once and skips the return, so only the first
    // absent view in this order is reported and later IDs are not checked.
    missingId: {
      id = R.id.app_bar;
      // findChildViewById is generic, so the declared variable type sets the cast: a view under
      // this ID that is not an AppBarLayout throws ClassCastException at this assignment instead
      // of yielding null.
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      // Assigning id before every lookup keeps the error exact: if btn_bold is absent, the message
      // names btn_bold rather than the app_bar ID tried before it.
      id = R.id.btn_bold;
      MaterialButton btnBold = ViewBindings.findChildViewById(rootView, id);
      if (btnBold == null) {
        break missingId;
      }

      id = R.id.btn_clear_format;
      MaterialButton btnClearFormat = ViewBindings.findChildViewById(rootView, id);
      if (btnClearFormat == null) {
        break missingId;
      }

      id = R.id.btn_color;
      MaterialButton btnColor = ViewBindings.findChildViewById(rootView, id);
      if (btnColor == null) {
        break missingId;
      }

      id = R.id.btn_discard;
      MaterialButton btnDiscard = ViewBindings.findChildViewById(rootView, id);
      if (btnDiscard == null) {
        break missingId;
      }

      id = R.id.btn_font;
      MaterialButton btnFont = ViewBindings.findChildViewById(rootView, id);
      if (btnFont == null) {
        break missingId;
      }

      id = R.id.btn_italic;
      MaterialButton btnItalic = ViewBindings.findChildViewById(rootView, id);
      if (btnItalic == null) {
        break missingId;
      }

      id = R.id.btn_pause;
      MaterialButton btnPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPause == null) {
        break missingId;
      }

      id = R.id.btn_play_preview;
      MaterialButton btnPlayPreview = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPreview == null) {
        break missingId;
      }

      id = R.id.btn_record;
      MaterialButton btnRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnRecord == null) {
        break missingId;
      }

      id = R.id.btn_size;
      MaterialButton btnSize = ViewBindings.findChildViewById(rootView, id);
      if (btnSize == null) {
        break missingId;
      }

      id = R.id.btn_strike;
      MaterialButton btnStrike = ViewBindings.findChildViewById(rootView, id);
      if (btnStrike == null) {
        break missingId;
      }

      id = R.id.btn_underline;
      MaterialButton btnUnderline = ViewBindings.findChildViewById(rootView, id);
      if (btnUnderline == null) {
        break missingId;
      }

      id = R.id.capture;
      MaterialButton capture = ViewBindings.findChildViewById(rootView, id);
      if (capture == null) {
        break missingId;
      }

      // The chips are found one by one by their own IDs, independently of typeGroup, so each must
      // be present somewhere under the root even if the layout later moves it.
      id = R.id.chip_type_file;
      Chip chipTypeFile = ViewBindings.findChildViewById(rootView, id);
      if (chipTypeFile == null) {
        break missingId;
      }

      id = R.id.chip_type_link;
      Chip chipTypeLink = ViewBindings.findChildViewById(rootView, id);
      if (chipTypeLink == null) {
        break missingId;
      }

      id = R.id.chip_type_text;
      Chip chipTypeText = ViewBindings.findChildViewById(rootView, id);
      if (chipTypeText == null) {
        break missingId;
      }

      id = R.id.chip_type_video;
      Chip chipTypeVideo = ViewBindings.findChildViewById(rootView, id);
      if (chipTypeVideo == null) {
        break missingId;
      }

      id = R.id.chip_type_voice;
      Chip chipTypeVoice = ViewBindings.findChildViewById(rootView, id);
      if (chipTypeVoice == null) {
        break missingId;
      }

      id = R.id.description_input;
      TextInputEditText descriptionInput = ViewBindings.findChildViewById(rootView, id);
      if (descriptionInput == null) {
        break missingId;
      }

      id = R.id.file_info;
      TextView fileInfo = ViewBindings.findChildViewById(rootView, id);
      if (fileInfo == null) {
        break missingId;
      }

      id = R.id.pick_file;
      MaterialButton pickFile = ViewBindings.findChildViewById(rootView, id);
      if (pickFile == null) {
        break missingId;
      }

      id = R.id.preview_row;
      LinearLayout previewRow = ViewBindings.findChildViewById(rootView, id);
      if (previewRow == null) {
        break missingId;
      }

      id = R.id.rich_editor;
      EditText richEditor = ViewBindings.findChildViewById(rootView, id);
      if (richEditor == null) {
        break missingId;
      }

      // The root needs no lookup and cannot be absent; the cast throws ClassCastException if the
      // layout's top view is not a CoordinatorLayout. id still holds rich_editor here, but it is
      // reassigned before the next possible break.
      CoordinatorLayout root = (CoordinatorLayout) rootView;

      id = R.id.section_file;
      LinearLayout sectionFile = ViewBindings.findChildViewById(rootView, id);
      if (sectionFile == null) {
        break missingId;
      }

      id = R.id.section_link;
      LinearLayout sectionLink = ViewBindings.findChildViewById(rootView, id);
      if (sectionLink == null) {
        break missingId;
      }

      id = R.id.section_text;
      LinearLayout sectionText = ViewBindings.findChildViewById(rootView, id);
      if (sectionText == null) {
        break missingId;
      }

      id = R.id.section_voice;
      // Unlike the other sections, this one is a MaterialCardView; changing any section's
      // container class in the layout means changing its declared type here too, or the assignment
      // cast fails.
      MaterialCardView sectionVoice = ViewBindings.findChildViewById(rootView, id);
      if (sectionVoice == null) {
        break missingId;
      }

      id = R.id.submit;
      MaterialButton submit = ViewBindings.findChildViewById(rootView, id);
      if (submit == null) {
        break missingId;
      }

      id = R.id.til_description;
      TextInputLayout tilDescription = ViewBindings.findChildViewById(rootView, id);
      if (tilDescription == null) {
        break missingId;
      }

      id = R.id.til_title;
      TextInputLayout tilTitle = ViewBindings.findChildViewById(rootView, id);
      if (tilTitle == null) {
        break missingId;
      }

      id = R.id.til_url;
      TextInputLayout tilUrl = ViewBindings.findChildViewById(rootView, id);
      if (tilUrl == null) {
        break missingId;
      }

      id = R.id.title_input;
      TextInputEditText titleInput = ViewBindings.findChildViewById(rootView, id);
      if (titleInput == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.type_group;
      ChipGroup typeGroup = ViewBindings.findChildViewById(rootView, id);
      if (typeGroup == null) {
        break missingId;
      }

      id = R.id.upload_progress;
      LinearProgressIndicator uploadProgress = ViewBindings.findChildViewById(rootView, id);
      if (uploadProgress == null) {
        break missingId;
      }

      id = R.id.upload_status;
      TextView uploadStatus = ViewBindings.findChildViewById(rootView, id);
      if (uploadStatus == null) {
        break missingId;
      }

      id = R.id.url_input;
      TextInputEditText urlInput = ViewBindings.findChildViewById(rootView, id);
      if (urlInput == null) {
        break missingId;
      }

      id = R.id.voice_level;
      LinearProgressIndicator voiceLevel = ViewBindings.findChildViewById(rootView, id);
      if (voiceLevel == null) {
        break missingId;
      }

      id = R.id.voice_rec_indicator;
      // Because the target type is View, this check catches only a missing ID.
      View voiceRecIndicator = ViewBindings.findChildViewById(rootView, id);
      if (voiceRecIndicator == null) {
        break missingId;
      }

      id = R.id.voice_status;
      TextView voiceStatus = ViewBindings.findChildViewById(rootView, id);
      if (voiceStatus == null) {
        break missingId;
      }

      id = R.id.voice_timer;
      TextView voiceTimer = ViewBindings.findChildViewById(rootView, id);
      if (voiceTimer == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; rootView is cast again for the private field,
      // giving the same object as root.
      return new ActivityAddMaterialBinding((CoordinatorLayout) rootView, appBar, btnBold,
          btnClearFormat, btnColor, btnDiscard, btnFont, btnItalic, btnPause, btnPlayPreview,
          btnRecord, btnSize, btnStrike, btnUnderline, capture, chipTypeFile, chipTypeLink,
          chipTypeText, chipTypeVideo, chipTypeVoice, descriptionInput, fileInfo, pickFile,
          previewRow, richEditor, root, sectionFile, sectionLink, sectionText, sectionVoice, submit,
          tilDescription, tilTitle, tilUrl, titleInput, toolbar, typeGroup, uploadProgress,
          uploadStatus, urlInput, voiceLevel, voiceRecIndicator, voiceStatus, voiceTimer);
    }
    // Turns the numeric ID into its full resource name, a package:type/entry string such as one
    // ending in id/voice_timer, so the message says which view the tree lacks.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown only after a lookup returned null; the message carries the resource name of the first
    // missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
