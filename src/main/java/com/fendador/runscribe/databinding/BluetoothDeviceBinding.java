/*
 * Binds the Bluetooth device layout, exposing six TextViews and one ImageView under a FrameLayout
 * root as typed final fields. inflate builds the tree detached, optionally adds it to a parent,
 * then hands it to bind; bind can also wrap a view inflated elsewhere. bind checks the seven ids
 * in a fixed order and either returns a complete instance or throws, so no caller holds a binding
 * with a null field.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fendador.runscribe.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class BluetoothDeviceBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView address;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView lastUpdated;

  @NonNull
  public final TextView macLabel;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView rssi;

  @NonNull
  public final TextView updatedLabel;

  /**
   * Takes the views in the same order bind resolves them; since six arguments are TextViews,
   * swapping two would still compile but wire the wrong views.
   */
  private BluetoothDeviceBinding(@NonNull FrameLayout rootView, @NonNull TextView address,
      @NonNull ImageView icon, @NonNull TextView lastUpdated, @NonNull TextView macLabel,
      @NonNull TextView name, @NonNull TextView rssi, @NonNull TextView updatedLabel) {
    this.rootView = rootView;
    this.address = address;
    this.icon = icon;
    this.lastUpdated = lastUpdated;
    this.macLabel = macLabel;
    this.name = name;
    this.rssi = rssi;
    this.updatedLabel = updatedLabel;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BluetoothDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no container layout parameters and is never attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BluetoothDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.bluetooth_device, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BluetoothDeviceBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    // Each failed lookup breaks out to the shared error path with id still naming that lookup;
    // only full success leaves through the return.
    missingId: {
      id = R.id.address;
      TextView address = ViewBindings.findChildViewById(rootView, id);
      if (address == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.last_updated;
      TextView lastUpdated = ViewBindings.findChildViewById(rootView, id);
      if (lastUpdated == null) {
        break missingId;
      }

      id = R.id.mac_label;
      TextView macLabel = ViewBindings.findChildViewById(rootView, id);
      if (macLabel == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      // If both rssi and updated_label were absent, only rssi is named, since checks stop at the
      // first gap.
      id = R.id.rssi;
      TextView rssi = ViewBindings.findChildViewById(rootView, id);
      if (rssi == null) {
        break missingId;
      }

      id = R.id.updated_label;
      TextView updatedLabel = ViewBindings.findChildViewById(rootView, id);
      if (updatedLabel == null) {
        break missingId;
      }

      return new BluetoothDeviceBinding((FrameLayout) rootView, address, icon, lastUpdated,
          macLabel, name, rssi, updatedLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
