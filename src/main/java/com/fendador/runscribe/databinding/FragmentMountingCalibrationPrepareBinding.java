/*
 * Gives typed access to the fragment_mounting_calibration_prepare layout: a root ConstraintLayout
 * and nine named views. Among them are an ImageView and a status TextView for each of the left and
 * right primary pod, a next button, and title, description, cancel and header views. Either
 * inflate method builds the tree and passes it to bind, which finds all nine views before
 * constructing the binding. A missing view stops binding with a NullPointerException naming that
 * view's id, so every public field is non-null once a binding exists.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;

/**
 * Only bind can create instances, through the private constructor, and only after every lookup has
 * succeeded.
 */
public final class FragmentMountingCalibrationPrepareBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView description;

  /**
   * Each pod side has its image and status text as separate fields, so code can update one side's
   * views without going through the other's.
   */
  @NonNull
  public final ImageView leftPrimaryPodImageView;

  @NonNull
  public final TextView leftPrimaryPodStatusTextView;

  @NonNull
  public final Button nextButton;

  @NonNull
  public final LinearLayout oobeHeaderContainer;

  @NonNull
  public final ImageView rightPrimaryPodImageView;

  @NonNull
  public final TextView rightPrimaryPodStatusTextView;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView tvCancel;

  private FragmentMountingCalibrationPrepareBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView description, @NonNull ImageView leftPrimaryPodImageView,
      @NonNull TextView leftPrimaryPodStatusTextView, @NonNull Button nextButton,
      @NonNull LinearLayout oobeHeaderContainer, @NonNull ImageView rightPrimaryPodImageView,
      @NonNull TextView rightPrimaryPodStatusTextView, @NonNull TextView title,
      @NonNull TextView tvCancel) {
    this.rootView = rootView;
    this.description = description;
    this.leftPrimaryPodImageView = leftPrimaryPodImageView;
    this.leftPrimaryPodStatusTextView = leftPrimaryPodStatusTextView;
    this.nextButton = nextButton;
    this.oobeHeaderContainer = oobeHeaderContainer;
    this.rightPrimaryPodImageView = rightPrimaryPodImageView;
    this.rightPrimaryPodStatusTextView = rightPrimaryPodStatusTextView;
    this.title = title;
    this.tvCancel = tvCancel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMountingCalibrationPrepareBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Passes no parent and no attachment, so the returned root is unattached and has no layout
    // parameters derived from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMountingCalibrationPrepareBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false even when attaching, so the inflater returns the layout's root
    // rather than parent, which is what bind must receive.
    View root = inflater.inflate(R.layout.fragment_mounting_calibration_prepare, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true; otherwise this throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMountingCalibrationPrepareBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing is reported by its id.
    int id;
    // Lookups run alphabetically by id, and a failure leaves the block with id still set. Example:
    // if next_button is missing, the three lookups before it succeed, the message names
    // next_button, and the four later views are never checked.
    missingId: {
      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.left_primary_pod_image_view;
      ImageView leftPrimaryPodImageView = ViewBindings.findChildViewById(rootView, id);
      if (leftPrimaryPodImageView == null) {
        break missingId;
      }

      id = R.id.left_primary_pod_status_text_view;
      TextView leftPrimaryPodStatusTextView = ViewBindings.findChildViewById(rootView, id);
      if (leftPrimaryPodStatusTextView == null) {
        break missingId;
      }

      id = R.id.next_button;
      Button nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.oobe_header_container;
      LinearLayout oobeHeaderContainer = ViewBindings.findChildViewById(rootView, id);
      if (oobeHeaderContainer == null) {
        break missingId;
      }

      id = R.id.right_primary_pod_image_view;
      ImageView rightPrimaryPodImageView = ViewBindings.findChildViewById(rootView, id);
      if (rightPrimaryPodImageView == null) {
        break missingId;
      }

      id = R.id.right_primary_pod_status_text_view;
      TextView rightPrimaryPodStatusTextView = ViewBindings.findChildViewById(rootView, id);
      if (rightPrimaryPodStatusTextView == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.tv_cancel;
      TextView tvCancel = ViewBindings.findChildViewById(rootView, id);
      if (tvCancel == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a ConstraintLayout, matching the return
      // type of getRoot.
      return new FragmentMountingCalibrationPrepareBinding((ConstraintLayout) rootView, description,
          leftPrimaryPodImageView, leftPrimaryPodStatusTextView, nextButton, oobeHeaderContainer,
          rightPrimaryPodImageView, rightPrimaryPodStatusTextView, title, tvCancel);
    }
    // getResourceName gives the package:type/entry name for the failed id, which is appended to
    // the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
