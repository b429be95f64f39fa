/*
 * Binds activity_edit_mount. bind resolves the cancel button, then the view_personalize_location
 * subtree, and wraps the subtree in a ViewPersonalizeLocationBinding. It has the same shape as the
 * foot editing binding: a LinearLayout root, a cancel Button and one nested binding. The lookups
 * stop at the first missing id and throw a NullPointerException that names it.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;

/**
 * Binding for activity_edit_mount.
 */
public final class ActivityEditMountBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancel;

  /**
   * Held as a nested binding rather than a raw View, so the location editor's child views are
   * reached through it.
   */
  @NonNull
  public final ViewPersonalizeLocationBinding viewPersonalizeLocation;

  private ActivityEditMountBinding(@NonNull LinearLayout rootView, @NonNull Button cancel,
      @NonNull ViewPersonalizeLocationBinding viewPersonalizeLocation) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.viewPersonalizeLocation = viewPersonalizeLocation;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEditMountBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEditMountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    View root = inflater.inflate(R.layout.activity_edit_mount, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEditMountBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Cancel is checked first, so if both ids are absent the exception names cancel.
      id = R.id.cancel;
      Button cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.view_personalize_location;
      View viewPersonalizeLocation = ViewBindings.findChildViewById(rootView, id);
      if (viewPersonalizeLocation == null) {
        break missingId;
      }
      ViewPersonalizeLocationBinding binding_viewPersonalizeLocation =
          ViewPersonalizeLocationBinding.bind(viewPersonalizeLocation);

      return new ActivityEditMountBinding((LinearLayout) rootView, cancel,
          binding_viewPersonalizeLocation);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
