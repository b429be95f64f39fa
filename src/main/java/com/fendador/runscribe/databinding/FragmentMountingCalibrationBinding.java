/*
 * Wraps the fragment_mounting_calibration layout in an object that holds a typed reference to its
 * root ConstraintLayout and to eleven named views, two of which are MountingCalibrationGraphView
 * instances for the left and right sides. Both inflate methods build the view tree and then call
 * bind, and bind can also take a tree inflated elsewhere. bind looks up every view once and builds
 * the binding only after all eleven are found. Callers then read fields instead of repeating
 * lookups, and no field is ever null.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;
import com.fendador.runscribe.ui.MountingCalibrationGraphView;

/**
 * Instances never change after construction: every field is final, and bind calls the private
 * constructor only after each lookup has succeeded.
 */
public final class FragmentMountingCalibrationBinding implements ViewBinding {
  /**
   * Exposed through getRoot. bind fills it by casting the given root, so a layout whose top
   * element is not a ConstraintLayout fails at that cast with ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnComplete;

  @NonNull
  public final TextView description;

  /**
   * Typed as MountingCalibrationGraphView, so the element with id left_device_calibration_graph
   * must be that class or a subclass. Otherwise the assignment in bind throws ClassCastException
   * rather than reporting a missing view.
   */
  @NonNull
  public final MountingCalibrationGraphView leftDeviceCalibrationGraph;

  @NonNull
  public final TextView leftTextView;

  @NonNull
  public final LinearLayout oobeHeaderContainer;

  @NonNull
  public final LinearLayout progressLayout;

  @NonNull
  public final MountingCalibrationGraphView rightDeviceCalibrationGraph;

  @NonNull
  public final TextView rightTextView;

  @NonNull
  public final LinearLayout some;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView tvCancel;

  private FragmentMountingCalibrationBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnComplete, @NonNull TextView description,
      @NonNull MountingCalibrationGraphView leftDeviceCalibrationGraph,
      @NonNull TextView leftTextView, @NonNull LinearLayout oobeHeaderContainer,
      @NonNull LinearLayout progressLayout,
      @NonNull MountingCalibrationGraphView rightDeviceCalibrationGraph,
      @NonNull TextView rightTextView, @NonNull LinearLayout some, @NonNull TextView title,
      @NonNull TextView tvCancel) {
    this.rootView = rootView;
    this.btnComplete = btnComplete;
    this.description = description;
    this.leftDeviceCalibrationGraph = leftDeviceCalibrationGraph;
    this.leftTextView = leftTextView;
    this.oobeHeaderContainer = oobeHeaderContainer;
    this.progressLayout = progressLayout;
    this.rightDeviceCalibrationGraph = rightDeviceCalibrationGraph;
    this.rightTextView = rightTextView;
    this.some = some;
    this.title = title;
    this.tvCancel = tvCancel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMountingCalibrationBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, LayoutInflater has no container to turn the root element's layout_
    // attributes into layout parameters, and the view is left unattached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMountingCalibrationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false. parent, if given, only supplies layout parameters,
    // and attaching happens below so that bind receives the layout's own root instead of the
    // parent that LayoutInflater returns when it attaches.
    View root = inflater.inflate(R.layout.fragment_mounting_calibration, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMountingCalibrationBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing is reported by its id.
    int id;
    // Leaving the labeled block skips the return and reaches the error code with id still holding
    // the id of the lookup that failed. Lookups run in alphabetical order of id: if both
    // btn_complete and title are absent, the first check fails and the exception names
    // btn_complete.
    missingId: {
      id = R.id.btn_complete;
      Button btnComplete = ViewBindings.findChildViewById(rootView, id);
      if (btnComplete == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.left_device_calibration_graph;
      MountingCalibrationGraphView leftDeviceCalibrationGraph = ViewBindings.findChildViewById(rootView, id);
      if (leftDeviceCalibrationGraph == null) {
        break missingId;
      }

      id = R.id.left_text_view;
      TextView leftTextView = ViewBindings.findChildViewById(rootView, id);
      if (leftTextView == null) {
        break missingId;
      }

      id = R.id.oobe_header_container;
      LinearLayout oobeHeaderContainer = ViewBindings.findChildViewById(rootView, id);
      if (oobeHeaderContainer == null) {
        break missingId;
      }

      id = R.id.progress_layout;
      LinearLayout progressLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressLayout == null) {
        break missingId;
      }

      id = R.id.right_device_calibration_graph;
      MountingCalibrationGraphView rightDeviceCalibrationGraph = ViewBindings.findChildViewById(rootView, id);
      if (rightDeviceCalibrationGraph == null) {
        break missingId;
      }

      id = R.id.right_text_view;
      TextView rightTextView = ViewBindings.findChildViewById(rootView, id);
      if (rightTextView == null) {
        break missingId;
      }

      id = R.id.some;
      LinearLayout some = ViewBindings.findChildViewById(rootView, id);
      if (some == null) {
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

      return new FragmentMountingCalibrationBinding((ConstraintLayout) rootView, btnComplete,
          description, leftDeviceCalibrationGraph, leftTextView, oobeHeaderContainer, progressLayout,
          rightDeviceCalibrationGraph, rightTextView, some, title, tvCancel);
    }
    // getResourceName turns the numeric id into its package:type/entry form, such as a name ending
    // in id/progress_layout, so the message shows which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
