/*
 * Binds the firmware-install screen, whose views include a ProgressBar and its text label. inflate
 * creates the tree from R.layout.fragment_firmware_install, and bind fetches each required child
 * by id, then builds the instance. Fields are final and assigned once in the private constructor,
 * so the binding keeps pointing at the views it was built from. bind throws a NullPointerException
 * naming the first absent id instead of returning a partial object.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fendador.runscribe.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FragmentFirmwareInstallBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout oobeHeaderContainer;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final LinearLayout progressContainer;

  @NonNull
  public final TextView progressText;

  @NonNull
  public final ImageView scribe;

  private FragmentFirmwareInstallBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout oobeHeaderContainer, @NonNull ProgressBar progress,
      @NonNull LinearLayout progressContainer, @NonNull TextView progressText,
      @NonNull ImageView scribe) {
    this.rootView = rootView;
    this.oobeHeaderContainer = oobeHeaderContainer;
    this.progress = progress;
    this.progressContainer = progressContainer;
    this.progressText = progressText;
    this.scribe = scribe;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFirmwareInstallBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFirmwareInstallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching even when attachToParent is true, so the layout's own top view is
    // returned for bind, and then adds it manually. Passing true with a null parent fails at
    // addView.
    View root = inflater.inflate(R.layout.fragment_firmware_install, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFirmwareInstallBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    // The checks run oobe_header_container, progress, progress_container, progress_text, scribe,
    // and the first miss decides which id the exception reports.
    missingId: {
      id = R.id.oobe_header_container;
      LinearLayout oobeHeaderContainer = ViewBindings.findChildViewById(rootView, id);
      if (oobeHeaderContainer == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.progress_container;
      LinearLayout progressContainer = ViewBindings.findChildViewById(rootView, id);
      if (progressContainer == null) {
        break missingId;
      }

      id = R.id.progress_text;
      TextView progressText = ViewBindings.findChildViewById(rootView, id);
      if (progressText == null) {
        break missingId;
      }

      id = R.id.scribe;
      ImageView scribe = ViewBindings.findChildViewById(rootView, id);
      if (scribe == null) {
        break missingId;
      }

      // Reached only when every lookup found its view. The cast throws ClassCastException if the
      // supplied root is not a RelativeLayout.
      return new FragmentFirmwareInstallBinding((RelativeLayout) rootView, oobeHeaderContainer,
          progress, progressContainer, progressText, scribe);
    }
    // Runs only after a break. getResourceName maps the int id back to its package:type/entry name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
