/*
 * Gives typed access to the attendance screen's views: the inflate overloads build
 * R.layout.activity_attendance and pass its root to bind, which finds each required child by ID
 * and returns a binding only if all are present. The root must be a LinearLayout and is exposed
 * both through getRoot and the public root field, which hold the same object. A missing child ends
 * bind with an exception naming the first absent ID in its fixed lookup order.
 */
package com.mirotix.elearning.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mirotix.elearning.R;

public final class ActivityAttendanceBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind stores the same LinearLayout here and in root.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton allPresent;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final MaterialCardView bottomBar;

  @NonNull
  public final TextView counts;

  @NonNull
  public final TextView empty;

  /**
   * Only located here; nothing in this class sets an adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView list;

  @NonNull
  public final TextView position;

  @NonNull
  public final CircularProgressIndicator progress;

  @NonNull
  public final LinearLayout root;

  @NonNull
  public final MaterialButton save;

  @NonNull
  public final MaterialButton saveNext;

  @NonNull
  public final TextInputEditText search;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextInputLayout tilSearch;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final LinearLayout tools;

  /**
   * Private, so instances come only from bind after every reference has been found non-null.
   */
  private ActivityAttendanceBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton allPresent, @NonNull AppBarLayout appBar,
      @NonNull MaterialCardView bottomBar, @NonNull TextView counts, @NonNull TextView empty,
      @NonNull RecyclerView list, @NonNull TextView position,
      @NonNull CircularProgressIndicator progress, @NonNull LinearLayout root,
      @NonNull MaterialButton save, @NonNull MaterialButton saveNext,
      @NonNull TextInputEditText search, @NonNull TextView status,
      @NonNull TextInputLayout tilSearch, @NonNull MaterialToolbar toolbar,
      @NonNull LinearLayout tools) {
    this.rootView = rootView;
    this.allPresent = allPresent;
    this.appBar = appBar;
    this.bottomBar = bottomBar;
    this.counts = counts;
    this.empty = empty;
    this.list = list;
    this.position = position;
    this.progress = progress;
    this.root = root;
    this.save = save;
    this.saveNext = saveNext;
    this.search = search;
    this.status = status;
    this.tilSearch = tilSearch;
    this.toolbar = toolbar;
    this.tools = tools;
  }

  /**
   * Typed as LinearLayout, which bind's cast guarantees, instead of the interface's plain View.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAttendanceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToRoot is always false so the inflater returns the layout's root and still uses parent
   * for its layout params; adding to parent is done by hand, which needs a non-null parent when
   * attachToParent is true.
   */
  @NonNull
  public static ActivityAttendanceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_attendance, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAttendanceBinding bind(@NonNull View rootView) {
    // Kept outside the block so the failing ID survives a break.
    int id;
    // A break skips the return and lands on the throw, so checks stop at the first missing view.
    missingId: {
      id = R.id.all_present;
      // The generic return is cast to the declared type at assignment, so a view of another class
      // under this ID throws ClassCastException rather than counting as missing.
      MaterialButton allPresent = ViewBindings.findChildViewById(rootView, id);
      if (allPresent == null) {
        break missingId;
      }

      id = R.id.app_bar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.bottom_bar;
      MaterialCardView bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.counts;
      TextView counts = ViewBindings.findChildViewById(rootView, id);
      if (counts == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.position;
      TextView position = ViewBindings.findChildViewById(rootView, id);
      if (position == null) {
        break missingId;
      }

      id = R.id.progress;
      CircularProgressIndicator progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      // Cast instead of looked up, since the search covers only views beneath the root; a
      // non-LinearLayout root throws ClassCastException here.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.save;
      MaterialButton save = ViewBindings.findChildViewById(rootView, id);
      if (save == null) {
        break missingId;
      }

      id = R.id.save_next;
      MaterialButton saveNext = ViewBindings.findChildViewById(rootView, id);
      if (saveNext == null) {
        break missingId;
      }

      id = R.id.search;
      TextInputEditText search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.til_search;
      TextInputLayout tilSearch = ViewBindings.findChildViewById(rootView, id);
      if (tilSearch == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tools;
      LinearLayout tools = ViewBindings.findChildViewById(rootView, id);
      if (tools == null) {
        break missingId;
      }

      // Reached only when no lookup failed; rootView is cast again, so the private field and root
      // hold the same view.
      return new ActivityAttendanceBinding((LinearLayout) rootView, allPresent, appBar, bottomBar,
          counts, empty, list, position, progress, root, save, saveNext, search, status, tilSearch,
          toolbar, tools);
    }
    // getResourceName yields a package:type/entry string such as one ending in id/tools, which
    // names the missing view in the message below.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
