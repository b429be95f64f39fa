/*
 * Binds the Bluetooth scan layout: a LinearLayout root with seven TextViews and one RecyclerView,
 * exposed as typed final fields. Inflating passes through bind, which resolves the eight ids in
 * order and constructs the binding only when all are found, otherwise throwing with the first
 * missing id's name.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.fendador.runscribe.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class BluetoothScanBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btStatusLabel;

  @NonNull
  public final TextView btleLabel;

  @NonNull
  public final TextView btleStatus;

  @NonNull
  public final TextView btleSupported;

  @NonNull
  public final TextView noPairedDevices;

  /**
   * The name is spelled as in its id, recyle_view; renaming the field alone would not change the
   * lookup in bind.
   */
  @NonNull
  public final RecyclerView recyleView;

  @NonNull
  public final TextView runscribeServiceLabel;

  @NonNull
  public final TextView runscribeServiceStatus;

  /**
   * Private; instances come only from bind, after every argument has been checked for null.
   */
  private BluetoothScanBinding(@NonNull LinearLayout rootView, @NonNull TextView btStatusLabel,
      @NonNull TextView btleLabel, @NonNull TextView btleStatus, @NonNull TextView btleSupported,
      @NonNull TextView noPairedDevices, @NonNull RecyclerView recyleView,
      @NonNull TextView runscribeServiceLabel, @NonNull TextView runscribeServiceStatus) {
    this.rootView = rootView;
    this.btStatusLabel = btStatusLabel;
    this.btleLabel = btleLabel;
    this.btleStatus = btleStatus;
    this.btleSupported = btleSupported;
    this.noPairedDevices = noPairedDevices;
    this.recyleView = recyleView;
    this.runscribeServiceLabel = runscribeServiceLabel;
    this.runscribeServiceStatus = runscribeServiceStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BluetoothScanBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attachment, so the returned root carries no container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BluetoothScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is kept out of this call so inflate returns the layout root itself; attaching
    // inside would make it return the parent, and bind would search the wrong view.
    View root = inflater.inflate(R.layout.bluetooth_scan, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BluetoothScanBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    missingId: {
      id = R.id.bt_status_label;
      TextView btStatusLabel = ViewBindings.findChildViewById(rootView, id);
      if (btStatusLabel == null) {
        break missingId;
      }

      id = R.id.btle_label;
      TextView btleLabel = ViewBindings.findChildViewById(rootView, id);
      if (btleLabel == null) {
        break missingId;
      }

      id = R.id.btle_status;
      TextView btleStatus = ViewBindings.findChildViewById(rootView, id);
      if (btleStatus == null) {
        break missingId;
      }

      id = R.id.btle_supported;
      TextView btleSupported = ViewBindings.findChildViewById(rootView, id);
      if (btleSupported == null) {
        break missingId;
      }

      id = R.id.no_paired_devices;
      TextView noPairedDevices = ViewBindings.findChildViewById(rootView, id);
      if (noPairedDevices == null) {
        break missingId;
      }

      // findChildViewById is generic, so its result is cast to RecyclerView on assignment; a view
      // of another type under this id throws ClassCastException rather than breaking out.
      id = R.id.recyle_view;
      RecyclerView recyleView = ViewBindings.findChildViewById(rootView, id);
      if (recyleView == null) {
        break missingId;
      }

      id = R.id.runscribe_service_label;
      TextView runscribeServiceLabel = ViewBindings.findChildViewById(rootView, id);
      if (runscribeServiceLabel == null) {
        break missingId;
      }

      id = R.id.runscribe_service_status;
      TextView runscribeServiceStatus = ViewBindings.findChildViewById(rootView, id);
      if (runscribeServiceStatus == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout.
      return new BluetoothScanBinding((LinearLayout) rootView, btStatusLabel, btleLabel, btleStatus,
          btleSupported, noPairedDevices, recyleView, runscribeServiceLabel,
          runscribeServiceStatus);
    }
    // If several ids are missing, only the first in this order is reported, e.g. bt_status_label
    // before btle_status.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
