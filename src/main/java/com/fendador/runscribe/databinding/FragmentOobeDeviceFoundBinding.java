/*
 * Binds the fragment_oobe_device_found layout: its RelativeLayout root, the device image, a button
 * row, the header container, and text views for body, next step and try again. inflate loads the
 * layout detached and then calls bind. bind resolves the six children in a fixed order and only
 * then calls the private constructor. Any absent child aborts with a NullPointerException naming
 * its id, so every public field of a returned binding is non-null.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;

public final class FragmentOobeDeviceFoundBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView deviceImage;

  @NonNull
  public final TextView nextStep;

  @NonNull
  public final TextView oobeBodyText;

  @NonNull
  public final LinearLayout oobeButtons;

  @NonNull
  public final LinearLayout oobeHeaderContainer;

  @NonNull
  public final TextView tryAgain;

  private FragmentOobeDeviceFoundBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView deviceImage, @NonNull TextView nextStep, @NonNull TextView oobeBodyText,
      @NonNull LinearLayout oobeButtons, @NonNull LinearLayout oobeHeaderContainer,
      @NonNull TextView tryAgain) {
    this.rootView = rootView;
    this.deviceImage = deviceImage;
    this.nextStep = nextStep;
    this.oobeBodyText = oobeBodyText;
    this.oobeButtons = oobeButtons;
    this.oobeHeaderContainer = oobeHeaderContainer;
    this.tryAgain = tryAgain;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOobeDeviceFoundBinding inflate(@NonNull LayoutInflater inflater) {
    // Forwards with no parent and no attaching, so no parent-derived layout params are created for
    // the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOobeDeviceFoundBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_oobe_device_found, parent, false);
    // Adding the view here, after inflating with attachToRoot false, keeps root pointing at the
    // layout's own top view rather than at parent, which is the view bind needs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOobeDeviceFoundBinding bind(@NonNull View rootView) {
    // Look up each required child; the first one missing is reported by its id.
    int id;
    // The labeled block lets every failed lookup jump to one shared error path below, with id left
    // at the failing lookup.
    missingId: {
      id = R.id.device_image;
      ImageView deviceImage = ViewBindings.findChildViewById(rootView, id);
      if (deviceImage == null) {
        break missingId;
      }

      id = R.id.next_step;
      TextView nextStep = ViewBindings.findChildViewById(rootView, id);
      if (nextStep == null) {
        break missingId;
      }

      id = R.id.oobe_body_text;
      TextView oobeBodyText = ViewBindings.findChildViewById(rootView, id);
      if (oobeBodyText == null) {
        break missingId;
      }

      id = R.id.oobe_buttons;
      LinearLayout oobeButtons = ViewBindings.findChildViewById(rootView, id);
      if (oobeButtons == null) {
        break missingId;
      }

      id = R.id.oobe_header_container;
      LinearLayout oobeHeaderContainer = ViewBindings.findChildViewById(rootView, id);
      if (oobeHeaderContainer == null) {
        break missingId;
      }

      id = R.id.try_again;
      TextView tryAgain = ViewBindings.findChildViewById(rootView, id);
      if (tryAgain == null) {
        break missingId;
      }

      return new FragmentOobeDeviceFoundBinding((RelativeLayout) rootView, deviceImage, nextStep,
          oobeBodyText, oobeButtons, oobeHeaderContainer, tryAgain);
    }
    // For example, if device_image and next_step resolve but oobe_body_text does not, id is
    // R.id.oobe_body_text. getResourceName turns it into its full package:type/name form for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
