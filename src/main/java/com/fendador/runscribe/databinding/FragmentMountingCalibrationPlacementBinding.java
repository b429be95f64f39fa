/*
 * Gives typed access to the fragment_mounting_calibration_placement layout: a root
 * ConstraintLayout plus fifteen named views. These include three CardView options (heel, laces,
 * sacral), each with its own ImageView and TextView, a continue button alongside btnLayout, and
 * header, title, description and cancel views. The inflate methods create the view tree and pass
 * it to bind. bind looks up every view and either returns a binding with all fields set or throws,
 * so a half-filled binding never exists, and callers read the public final fields directly.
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
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;

/**
 * Shares ids such as title, description, tv_cancel and oobe_header_container with other layouts'
 * bindings. They do not clash, because bind searches only the tree under the root it is given.
 */
public final class FragmentMountingCalibrationPlacementBinding implements ViewBinding {
  /**
   * Filled by casting the root passed to bind, so the layout's top element must be a
   * ConstraintLayout or binding fails with ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout btnLayout;

  @NonNull
  public final Button continueButton;

  @NonNull
  public final TextView description;

  @NonNull
  public final TextView heelText;

  @NonNull
  public final TextView lacesText;

  @NonNull
  public final LinearLayout oobeHeaderContainer;

  /**
   * Each option card and its image are bound as separate fields, so either can be reached without
   * walking the card's children.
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
  public final TextView sacralText;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView tvCancel;

  private FragmentMountingCalibrationPlacementBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout btnLayout, @NonNull Button continueButton,
      @NonNull TextView description, @NonNull TextView heelText, @NonNull TextView lacesText,
      @NonNull LinearLayout oobeHeaderContainer, @NonNull CardView optionHeel,
      @NonNull ImageView optionHeelImage, @NonNull CardView optionLaces,
      @NonNull ImageView optionLacesImage, @NonNull CardView optionSacral,
      @NonNull ImageView optionSacralImage, @NonNull TextView sacralText, @NonNull TextView title,
      @NonNull TextView tvCancel) {
    this.rootView = rootView;
    this.btnLayout = btnLayout;
    this.continueButton = continueButton;
    this.description = description;
    this.heelText = heelText;
    this.lacesText = lacesText;
    this.oobeHeaderContainer = oobeHeaderContainer;
    this.optionHeel = optionHeel;
    this.optionHeelImage = optionHeelImage;
    this.optionLaces = optionLaces;
    this.optionLacesImage = optionLacesImage;
    this.optionSacral = optionSacral;
    this.optionSacralImage = optionSacralImage;
    this.sacralText = sacralText;
    this.title = title;
    this.tvCancel = tvCancel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMountingCalibrationPlacementBinding inflate(
      @NonNull LayoutInflater inflater) {
    // With no parent, the root element's layout_ attributes produce no layout parameters, and the
    // returned view is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMountingCalibrationPlacementBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false. parent only supplies layout parameters, and
    // attaching is done below so that bind gets the layout's own root rather than the parent
    // LayoutInflater would return after attaching.
    View root = inflater.inflate(R.layout.fragment_mounting_calibration_placement, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true; a null parent here throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMountingCalibrationPlacementBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing is reported by its id.
    int id;
    // Jumping out of the labeled block skips the return and reaches the error code with id still
    // set to the failed lookup. Example: if only option_laces_image is missing, the nine lookups
    // before it succeed, id is left at option_laces_image and the exception names it. The five
    // later views are never checked.
    missingId: {
      id = R.id.btn_layout;
      LinearLayout btnLayout = ViewBindings.findChildViewById(rootView, id);
      if (btnLayout == null) {
        break missingId;
      }

      id = R.id.continue_button;
      Button continueButton = ViewBindings.findChildViewById(rootView, id);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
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

      id = R.id.oobe_header_container;
      LinearLayout oobeHeaderContainer = ViewBindings.findChildViewById(rootView, id);
      if (oobeHeaderContainer == null) {
        break missingId;
      }

      id = R.id.option_heel;
      // The lookup's result type is taken from this declaration. If the element with id
      // option_heel exists but is not a CardView, this assignment throws ClassCastException
      // instead of the missing-view error.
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

      id = R.id.tv_cancel;
      TextView tvCancel = ViewBindings.findChildViewById(rootView, id);
      if (tvCancel == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups returned non-null views. This satisfies the @NonNull
      // fields, and the cast lets getRoot return a ConstraintLayout.
      return new FragmentMountingCalibrationPlacementBinding((ConstraintLayout) rootView, btnLayout,
          continueButton, description, heelText, lacesText, oobeHeaderContainer, optionHeel,
          optionHeelImage, optionLaces, optionLacesImage, optionSacral, optionSacralImage,
          sacralText, title, tvCancel);
    }
    // Converts the failed numeric id to its package:type/entry name, so the NullPointerException
    // message names the absent view, for example one ending in id/continue_button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
