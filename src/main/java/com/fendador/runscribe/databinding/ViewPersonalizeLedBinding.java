/*
 * Inflates or wraps the LED personalization layout. Its LinearLayout root holds a radio group of
 * four AppCompatRadioButtons, a device image, header and body texts, a continue TextView, and a
 * second header with a LinearLayout. No public field is the root itself, so all twelve public
 * views come from ID lookups. bind makes those lookups in alphabetical ID order and stops at the
 * first missing one, throwing NullPointerException with its resource name.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;

import com.fendador.runscribe.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ViewPersonalizeLedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This and the other three colour buttons are looked up by their own IDs, not read from
   * ledRadioGroup, so each must exist in the layout.
   */
  @NonNull
  public final AppCompatRadioButton blueButton;

  @NonNull
  public final TextView continueButton;

  @NonNull
  public final ImageView device;

  @NonNull
  public final AppCompatRadioButton greenButton;

  @NonNull
  public final RadioGroup ledRadioGroup;

  @NonNull
  public final TextView oobeBodyText;

  @NonNull
  public final LinearLayout oobeHeaderContainer;

  @NonNull
  public final TextView oobeHeaderText;

  @NonNull
  public final TextView otherDeviceHeader;

  /**
   * Typed as LinearLayout, so the assignment in bind throws ClassCastException if the view under
   * this ID is of another class.
   */
  @NonNull
  public final LinearLayout otherDeviceScrollView;

  @NonNull
  public final AppCompatRadioButton purpleButton;

  @NonNull
  public final AppCompatRadioButton yellowButton;

  private ViewPersonalizeLedBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatRadioButton blueButton, @NonNull TextView continueButton,
      @NonNull ImageView device, @NonNull AppCompatRadioButton greenButton,
      @NonNull RadioGroup ledRadioGroup, @NonNull TextView oobeBodyText,
      @NonNull LinearLayout oobeHeaderContainer, @NonNull TextView oobeHeaderText,
      @NonNull TextView otherDeviceHeader, @NonNull LinearLayout otherDeviceScrollView,
      @NonNull AppCompatRadioButton purpleButton, @NonNull AppCompatRadioButton yellowButton) {
    this.rootView = rootView;
    this.blueButton = blueButton;
    this.continueButton = continueButton;
    this.device = device;
    this.greenButton = greenButton;
    this.ledRadioGroup = ledRadioGroup;
    this.oobeBodyText = oobeBodyText;
    this.oobeHeaderContainer = oobeHeaderContainer;
    this.oobeHeaderText = oobeHeaderText;
    this.otherDeviceHeader = otherDeviceHeader;
    this.otherDeviceScrollView = otherDeviceScrollView;
    this.purpleButton = purpleButton;
    this.yellowButton = yellowButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPersonalizeLedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPersonalizeLedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only supplies layout parameters here. attachToParent true requires a
    // non-null parent, and addView is the only place the view is attached.
    View root = inflater.inflate(R.layout.view_personalize_led, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPersonalizeLedBinding bind(@NonNull View rootView) {
    int id;
    // id is set before every lookup, so after a break it names the first view not found. If
    // purple_button is missing, the first ten lookups succeed, id is left at R.id.purple_button,
    // and yellow_button is never searched.
    missingId: {
      id = R.id.blue_button;
      AppCompatRadioButton blueButton = ViewBindings.findChildViewById(rootView, id);
      if (blueButton == null) {
        break missingId;
      }

      id = R.id.continue_button;
      TextView continueButton = ViewBindings.findChildViewById(rootView, id);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.device;
      ImageView device = ViewBindings.findChildViewById(rootView, id);
      if (device == null) {
        break missingId;
      }

      id = R.id.green_button;
      AppCompatRadioButton greenButton = ViewBindings.findChildViewById(rootView, id);
      if (greenButton == null) {
        break missingId;
      }

      id = R.id.led_radio_group;
      RadioGroup ledRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (ledRadioGroup == null) {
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

      id = R.id.other_device_header;
      TextView otherDeviceHeader = ViewBindings.findChildViewById(rootView, id);
      if (otherDeviceHeader == null) {
        break missingId;
      }

      id = R.id.other_device_scroll_view;
      LinearLayout otherDeviceScrollView = ViewBindings.findChildViewById(rootView, id);
      if (otherDeviceScrollView == null) {
        break missingId;
      }

      id = R.id.purple_button;
      AppCompatRadioButton purpleButton = ViewBindings.findChildViewById(rootView, id);
      if (purpleButton == null) {
        break missingId;
      }

      id = R.id.yellow_button;
      AppCompatRadioButton yellowButton = ViewBindings.findChildViewById(rootView, id);
      if (yellowButton == null) {
        break missingId;
      }

      // The cast to LinearLayout is the only check on the root's type, and getRoot depends on it;
      // a root of another type throws ClassCastException.
      return new ViewPersonalizeLedBinding((LinearLayout) rootView, blueButton, continueButton,
          device, greenButton, ledRadioGroup, oobeBodyText, oobeHeaderContainer, oobeHeaderText,
          otherDeviceHeader, otherDeviceScrollView, purpleButton, yellowButton);
    }
    // Reached only through a break; getResourceName turns the stored ID into a readable name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
