/*
 * Wraps the device_info layout, a LinearLayout holding nine TextViews whose ids cover address,
 * name, connection status, first, last and average RSSI, first and last timestamps, and scan
 * record. The inflate overloads create the view and pass it to bind. bind resolves the nine ids in
 * field order and constructs the binding only when all are present; otherwise it throws with the
 * name of the first absent id.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;

public final class DeviceInfoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView address;

  @NonNull
  public final TextView avgRssi;

  @NonNull
  public final TextView connectionStatus;

  @NonNull
  public final TextView firstRssi;

  @NonNull
  public final TextView firstTimestamp;

  @NonNull
  public final TextView lastRssi;

  @NonNull
  public final TextView lastTimestamp;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView scanRecord;

  /**
   * All nine view arguments share the TextView type, so the compiler cannot catch a swapped
   * argument. The order here and in the call at the end of bind must stay aligned field by field.
   */
  private DeviceInfoBinding(@NonNull LinearLayout rootView, @NonNull TextView address,
      @NonNull TextView avgRssi, @NonNull TextView connectionStatus, @NonNull TextView firstRssi,
      @NonNull TextView firstTimestamp, @NonNull TextView lastRssi,
      @NonNull TextView lastTimestamp, @NonNull TextView name, @NonNull TextView scanRecord) {
    this.rootView = rootView;
    this.address = address;
    this.avgRssi = avgRssi;
    this.connectionStatus = connectionStatus;
    this.firstRssi = firstRssi;
    this.firstTimestamp = firstTimestamp;
    this.lastRssi = lastRssi;
    this.lastTimestamp = lastTimestamp;
    this.name = name;
    this.scanRecord = scanRecord;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeviceInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): there is no parent, so no layout params are
    // generated for the root and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeviceInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is always false here. Attaching happens in the addView step, which requires a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.device_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeviceInfoBinding bind(@NonNull View rootView) {
    // The first required child view that is missing is reported by its resource name.
    int id;
    // id is overwritten before every lookup, so after a break it identifies the failed lookup. For
    // example, with address and avg_rssi present but connection_status absent, the block stops at
    // the third step and the message names connection_status.
    missingId: {
      id = R.id.address;
      TextView address = ViewBindings.findChildViewById(rootView, id);
      if (address == null) {
        break missingId;
      }

      id = R.id.avg_rssi;
      TextView avgRssi = ViewBindings.findChildViewById(rootView, id);
      if (avgRssi == null) {
        break missingId;
      }

      id = R.id.connection_status;
      TextView connectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatus == null) {
        break missingId;
      }

      id = R.id.first_rssi;
      TextView firstRssi = ViewBindings.findChildViewById(rootView, id);
      if (firstRssi == null) {
        break missingId;
      }

      id = R.id.first_timestamp;
      TextView firstTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (firstTimestamp == null) {
        break missingId;
      }

      id = R.id.last_rssi;
      TextView lastRssi = ViewBindings.findChildViewById(rootView, id);
      if (lastRssi == null) {
        break missingId;
      }

      id = R.id.last_timestamp;
      TextView lastTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (lastTimestamp == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.scan_record;
      TextView scanRecord = ViewBindings.findChildViewById(rootView, id);
      if (scanRecord == null) {
        break missingId;
      }

      // The root cast assumes a LinearLayout top element; any other type throws ClassCastException
      // here even though every child was found.
      return new DeviceInfoBinding((LinearLayout) rootView, address, avgRssi, connectionStatus,
          firstRssi, firstTimestamp, lastRssi, lastTimestamp, name, scanRecord);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
