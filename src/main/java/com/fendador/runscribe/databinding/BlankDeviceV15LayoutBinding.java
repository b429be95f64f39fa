/*
 * Wraps the blank device layout and exposes its ImageView and TextView as typed final fields. Both
 * inflate overloads end in bind, which resolves each required child and builds an instance only
 * when every one is found.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fendador.runscribe.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class BlankDeviceV15LayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView device;

  @NonNull
  public final TextView foot;

  private BlankDeviceV15LayoutBinding(@NonNull RelativeLayout rootView, @NonNull ImageView device,
      @NonNull TextView foot) {
    this.rootView = rootView;
    this.device = device;
    this.foot = foot;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BlankDeviceV15LayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BlankDeviceV15LayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets the parent for layout parameters but never attaches; attaching here would
    // make it return the parent rather than the layout root that bind needs.
    View root = inflater.inflate(R.layout.blank_device_v15_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BlankDeviceV15LayoutBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    missingId: {
      id = R.id.device;
      ImageView device = ViewBindings.findChildViewById(rootView, id);
      if (device == null) {
        break missingId;
      }

      id = R.id.foot;
      TextView foot = ViewBindings.findChildViewById(rootView, id);
      if (foot == null) {
        break missingId;
      }

      // Assumes the layout root is a RelativeLayout; a view of another type passed to bind fails
      // here with ClassCastException.
      return new BlankDeviceV15LayoutBinding((RelativeLayout) rootView, device, foot);
    }
    // id still holds the lookup that failed: a missing foot view leaves R.id.foot, reported in
    // package:id/foot form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
