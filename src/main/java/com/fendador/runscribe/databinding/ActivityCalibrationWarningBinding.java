/*
 * Binds the activity_calibration_warning layout, a ConstraintLayout holding a calibration section
 * with a button, image and graph view, three option cards (heel, laces, sacral), each with an
 * image and a label, header texts, and an included toolbar. inflate creates the tree and passes it
 * to bind. bind fetches nineteen child views by id in alphabetical order and wraps the toolbar in
 * ToolbarBinding. Any absent id stops binding with an exception that names it, so the layout and
 * this class must list the same ids.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;
import com.fendador.runscribe.ui.MountingCalibrationGraphView;

public final class ActivityCalibrationWarningBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button calibrationButton;

  @NonNull
  public final ImageView calibrationImage;

  @NonNull
  public final RelativeLayout calibrationLayout;

  @NonNull
  public final TextView description;

  /**
   * The only app-defined view type among the fields; bind finds it the same way as the framework
   * widgets.
   */
  @NonNull
  public final MountingCalibrationGraphView deviceCalibrationGraph;

  @NonNull
  public final TextView heelText;

  @NonNull
  public final TextView lacesText;

  @NonNull
  public final LinearLayout mountLayout;

  @NonNull
  public final LinearLayout oobeHeaderContainer;

  /**
   * Each of the three option cards pairs with an optionXImage field and an xText field by name
   * only; nothing in this class links them.
   */
  @NonNull
  public final CardView optionHeel;

  @NonNull
  public final ImageView optionHeelImage;

  @NonNull
  public final CardView optionLaces;

  @NonNull
  public final ImageView optionLacesImage;

  @NonNull
  public final CardView optionSacral;

  @NonNull
  public final ImageView optionSacralImage;

  @NonNull
  public final TextView podPlacementTextView;

  @NonNull
  public final TextView sacralText;

  @NonNull
  public final TextView title;

  /**
   * Holds the binding of the included toolbar layout rather than a view; the toolbar's inner views
   * are reached through that binding.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  /**
   * Private, so instances come only from bind, which ensures every argument is non-null. Several
   * parameters share a type, so their order must match the call in bind exactly.
   */
  private ActivityCalibrationWarningBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button calibrationButton, @NonNull ImageView calibrationImage,
      @NonNull RelativeLayout calibrationLayout, @NonNull TextView description,
      @NonNull MountingCalibrationGraphView deviceCalibrationGraph, @NonNull TextView heelText,
      @NonNull TextView lacesText, @NonNull LinearLayout mountLayout,
      @NonNull LinearLayout oobeHeaderContainer, @NonNull CardView optionHeel,
      @NonNull ImageView optionHeelImage, @NonNull CardView optionLaces,
      @NonNull ImageView optionLacesImage, @NonNull CardView optionSacral,
      @NonNull ImageView optionSacralImage, @NonNull TextView podPlacementTextView,
      @NonNull TextView sacralText, @NonNull TextView title, @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.calibrationButton = calibrationButton;
    this.calibrationImage = calibrationImage;
    this.calibrationLayout = calibrationLayout;
    this.description = description;
    this.deviceCalibrationGraph = deviceCalibrationGraph;
    this.heelText = heelText;
    this.lacesText = lacesText;
    this.mountLayout = mountLayout;
    this.oobeHeaderContainer = oobeHeaderContainer;
    this.optionHeel = optionHeel;
    this.optionHeelImage = optionHeelImage;
    this.optionLaces = optionLaces;
    this.optionLacesImage = optionLacesImage;
    this.optionSacral = optionSacral;
    this.optionSacralImage = optionSacralImage;
    this.podPlacementTextView = podPlacementTextView;
    this.sacralText = sacralText;
    this.title = title;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCalibrationWarningBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCalibrationWarningBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_calibration_warning, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCalibrationWarningBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step records the id before its lookup, so a break leaves id set to the first missing
    // view. For example, if calibration_button and calibration_image exist but calibration_layout
    // does not, the message names calibration_layout and no later id is checked.
    missingId: {
      id = R.id.calibration_button;
      Button calibrationButton = ViewBindings.findChildViewById(rootView, id);
      if (calibrationButton == null) {
        break missingId;
      }

      id = R.id.calibration_image;
      ImageView calibrationImage = ViewBindings.findChildViewById(rootView, id);
      if (calibrationImage == null) {
        break missingId;
      }

      id = R.id.calibration_layout;
      RelativeLayout calibrationLayout = ViewBindings.findChildViewById(rootView, id);
      if (calibrationLayout == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.device_calibration_graph;
      // findChildViewById is generic, so the assigned type drives an unchecked cast. A view with
      // this id but a different class throws ClassCastException here rather than returning null.
      MountingCalibrationGraphView deviceCalibrationGraph = ViewBindings.findChildViewById(rootView, id);
      if (deviceCalibrationGraph == null) {
        break missingId;
      }

      id = R.id.heel_text;
      TextView heelText = ViewBindings.findChildViewById(rootView, id);
      if (heelText == null) {
        break missingId;
      }

      id = R.id.laces_text;
      TextView lacesText = ViewBindings.findChildViewById(rootView, id);
      if (lacesText == null) {
        break missingId;
      }

      id = R.id.mount_layout;
      LinearLayout mountLayout = ViewBindings.findChildViewById(rootView, id);
      if (mountLayout == null) {
        break missingId;
      }

      id = R.id.oobe_header_container;
      LinearLayout oobeHeaderContainer = ViewBindings.findChildViewById(rootView, id);
      if (oobeHeaderContainer == null) {
        break missingId;
      }

      id = R.id.option_heel;
      CardView optionHeel = ViewBindings.findChildViewById(rootView, id);
      if (optionHeel == null) {
        break missingId;
      }

      id = R.id.option_heel_image;
      ImageView optionHeelImage = ViewBindings.findChildViewById(rootView, id);
      if (optionHeelImage == null) {
        break missingId;
      }

      id = R.id.option_laces;
      CardView optionLaces = ViewBindings.findChildViewById(rootView, id);
      if (optionLaces == null) {
        break missingId;
      }

      id = R.id.option_laces_image;
      ImageView optionLacesImage = ViewBindings.findChildViewById(rootView, id);
      if (optionLacesImage == null) {
        break missingId;
      }

      id = R.id.option_sacral;
      CardView optionSacral = ViewBindings.findChildViewById(rootView, id);
      if (optionSacral == null) {
        break missingId;
      }

      id = R.id.option_sacral_image;
      ImageView optionSacralImage = ViewBindings.findChildViewById(rootView, id);
      if (optionSacralImage == null) {
        break missingId;
      }

      id = R.id.pod_placement_text_view;
      TextView podPlacementTextView = ViewBindings.findChildViewById(rootView, id);
      if (podPlacementTextView == null) {
        break missingId;
      }

      id = R.id.sacral_text;
      TextView sacralText = ViewBindings.findChildViewById(rootView, id);
      if (sacralText == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // Fetched as a plain View and passed to ToolbarBinding.bind, which builds the nested binding
      // from it.
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      // Reached only when all nineteen lookups succeed. The root cast throws ClassCastException if
      // the layout root is not a ConstraintLayout.
      return new ActivityCalibrationWarningBinding((ConstraintLayout) rootView, calibrationButton,
          calibrationImage, calibrationLayout, description, deviceCalibrationGraph, heelText,
          lacesText, mountLayout, oobeHeaderContainer, optionHeel, optionHeelImage, optionLaces,
          optionLacesImage, optionSacral, optionSacralImage, podPlacementTextView, sacralText,
          title, binding_toolbar);
    }
    // Runs only after a break. getResourceName gives the id's package:type/name form, so the
    // message names the exact missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
