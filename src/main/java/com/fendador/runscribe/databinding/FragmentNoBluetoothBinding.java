/*
 * Turns the fragment_no_bluetooth layout into an object holding its RelativeLayout root and three
 * named children. Either inflate overload loads the layout and hands the root to bind, which finds
 * each child and builds the instance. bind also works on a view inflated elsewhere. A missing
 * child or a root of another type ends in an exception, never a partial binding.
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

public final class FragmentNoBluetoothBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView btnEnableBle;

  @NonNull
  public final ImageView deviceShadow;

  @NonNull
  public final LinearLayout oobeHeaderContainer;

  private FragmentNoBluetoothBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView btnEnableBle, @NonNull ImageView deviceShadow,
      @NonNull LinearLayout oobeHeaderContainer) {
    this.rootView = rootView;
    this.btnEnableBle = btnEnableBle;
    this.deviceShadow = deviceShadow;
    this.oobeHeaderContainer = oobeHeaderContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNoBluetoothBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNoBluetoothBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root, and
    // attaching is always deferred. A true attachToParent therefore needs a non-null parent for
    // addView below.
    View root = inflater.inflate(R.layout.fragment_no_bluetooth, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNoBluetoothBinding bind(@NonNull View rootView) {
    // Look up each required child; the first one missing is reported by its id.
    int id;
    missingId: {
      id = R.id.btn_enable_ble;
      TextView btnEnableBle = ViewBindings.findChildViewById(rootView, id);
      if (btnEnableBle == null) {
        break missingId;
      }

      id = R.id.device_shadow;
      ImageView deviceShadow = ViewBindings.findChildViewById(rootView, id);
      if (deviceShadow == null) {
        break missingId;
      }

      id = R.id.oobe_header_container;
      LinearLayout oobeHeaderContainer = ViewBindings.findChildViewById(rootView, id);
      if (oobeHeaderContainer == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a RelativeLayout, even when every
      // child was found.
      return new FragmentNoBluetoothBinding((RelativeLayout) rootView, btnEnableBle, deviceShadow,
          oobeHeaderContainer);
    }
    // Reached only through a break, while id still holds the lookup that failed; e.g. with
    // btn_enable_ble found but device_shadow absent, the message names device_shadow.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
