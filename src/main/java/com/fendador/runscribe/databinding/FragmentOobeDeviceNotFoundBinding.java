/*
 * Gives typed access to the fragment_oobe_device_not_found layout: a RelativeLayout root with
 * cancel and try-again text views, body text, a button row and a header container. The inflate
 * overloads produce the root view and pass it to bind, the only caller of the private constructor.
 * bind checks the five children one by one and throws on the first absent id, so a binding either
 * holds all six views or is not created.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;

public final class FragmentOobeDeviceNotFoundBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView cancelAction;

  @NonNull
  public final TextView oobeBodyText;

  @NonNull
  public final LinearLayout oobeButtons;

  @NonNull
  public final LinearLayout oobeHeaderContainer;

  @NonNull
  public final TextView tryAgain;

  private FragmentOobeDeviceNotFoundBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView cancelAction, @NonNull TextView oobeBodyText,
      @NonNull LinearLayout oobeButtons, @NonNull LinearLayout oobeHeaderContainer,
      @NonNull TextView tryAgain) {
    this.rootView = rootView;
    this.cancelAction = cancelAction;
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
  public static FragmentOobeDeviceNotFoundBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOobeDeviceNotFoundBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets its type supply layout params while still
    // returning the root itself. attachToParent true requires a non-null parent, since addView is
    // called on it.
    View root = inflater.inflate(R.layout.fragment_oobe_device_not_found, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOobeDeviceNotFoundBinding bind(@NonNull View rootView) {
    // Look up each required child; the first one missing is reported by its id.
    int id;
    // cancel_action is checked first, so if it and try_again are both missing, only cancel_action
    // is reported.
    missingId: {
      id = R.id.cancel_action;
      TextView cancelAction = ViewBindings.findChildViewById(rootView, id);
      if (cancelAction == null) {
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

      // Every lookup above succeeded; the root must still be a RelativeLayout or this cast throws.
      return new FragmentOobeDeviceNotFoundBinding((RelativeLayout) rootView, cancelAction,
          oobeBodyText, oobeButtons, oobeHeaderContainer, tryAgain);
    }
    // id still holds the last value assigned before the break, which is the id of the missing
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
