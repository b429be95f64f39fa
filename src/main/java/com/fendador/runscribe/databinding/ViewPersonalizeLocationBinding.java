/*
 * Inflates or wraps the location personalization layout. Its ConstraintLayout root holds three
 * CardView options, each with its own image, plus three further text views, a header container, a
 * header text and a body text. bind resolves twelve children by ID in a fixed order and uses the
 * root itself for personalizeLocation. It throws NullPointerException with the resource name of
 * the first child it cannot find.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.fendador.runscribe.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ViewPersonalizeLocationBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView heelText;

  @NonNull
  public final TextView lacesText;

  @NonNull
  public final TextView oobeBodyText;

  @NonNull
  public final LinearLayout oobeHeaderContainer;

  @NonNull
  public final TextView oobeHeaderText;

  /**
   * Each option card and its image are separate lookups, so finding a card proves nothing about
   * its image; bind checks each one on its own.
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

  /**
   * The same object as rootView, filled by casting the root rather than by lookup.
   */
  @NonNull
  public final ConstraintLayout personalizeLocation;

  @NonNull
  public final TextView sacralText;

  private ViewPersonalizeLocationBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView heelText, @NonNull TextView lacesText, @NonNull TextView oobeBodyText,
      @NonNull LinearLayout oobeHeaderContainer, @NonNull TextView oobeHeaderText,
      @NonNull CardView optionHeel, @NonNull ImageView optionHeelImage,
      @NonNull CardView optionLaces, @NonNull ImageView optionLacesImage,
      @NonNull CardView optionSacral, @NonNull ImageView optionSacralImage,
      @NonNull ConstraintLayout personalizeLocation, @NonNull TextView sacralText) {
    this.rootView = rootView;
    this.heelText = heelText;
    this.lacesText = lacesText;
    this.oobeBodyText = oobeBodyText;
    this.oobeHeaderContainer = oobeHeaderContainer;
    this.oobeHeaderText = oobeHeaderText;
    this.optionHeel = optionHeel;
    this.optionHeelImage = optionHeelImage;
    this.optionLaces = optionLaces;
    this.optionLacesImage = optionLacesImage;
    this.optionSacral = optionSacral;
    this.optionSacralImage = optionSacralImage;
    this.personalizeLocation = personalizeLocation;
    this.sacralText = sacralText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPersonalizeLocationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPersonalizeLocationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout parameters. Attaching needs attachToParent true
    // and then a non-null parent.
    View root = inflater.inflate(R.layout.view_personalize_location, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPersonalizeLocationBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the ID being tried, so a break leaves it at the missing view. If
    // option_laces_image is absent, eight lookups succeed and id stays at R.id.option_laces_image.
    // option_sacral, option_sacral_image and sacral_text are never searched.
    missingId: {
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

      id = R.id.oobe_body_text;
      TextView oobeBodyText = ViewBindings.findChildViewById(rootView, id);
      if (oobeBodyText == null) {
        break missingId;
      }

      id = R.id.oobe_header_container;
      LinearLayout oobeHeaderContainer = ViewBindings.findChildViewById(rootView, id);
      if (oobeHeaderContainer == null) {
        break missingId;
      }

      id = R.id.oobe_header_text;
      TextView oobeHeaderText = ViewBindings.findChildViewById(rootView, id);
      if (oobeHeaderText == null) {
        break missingId;
      }

      id = R.id.option_heel;
      // Assigned straight to CardView, so a view of another class under this ID throws
      // ClassCastException instead of the missing-view error.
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

      // Sits between lookups but does not touch id, so a later failure still reports sacral_text.
      // A root that is not a ConstraintLayout throws ClassCastException.
      ConstraintLayout personalizeLocation = (ConstraintLayout) rootView;

      id = R.id.sacral_text;
      TextView sacralText = ViewBindings.findChildViewById(rootView, id);
      if (sacralText == null) {
        break missingId;
      }

      return new ViewPersonalizeLocationBinding((ConstraintLayout) rootView, heelText, lacesText,
          oobeBodyText, oobeHeaderContainer, oobeHeaderText, optionHeel, optionHeelImage,
          optionLaces, optionLacesImage, optionSacral, optionSacralImage, personalizeLocation,
          sacralText);
    }
    // Only reached by a break; the numeric ID is turned into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
