/*
 * Holds typed references to the views of the acvitity_add_admin_scribe layout: four
 * DeviceControlBarButton controls, a plain Button, a RecyclerView, a LinearLayout and ten text
 * views under a ConstraintLayout root. inflate builds the tree and passes it to bind. bind looks
 * up each of the seventeen children by ID in a fixed order and builds the instance only if all are
 * present. Every field is final and set once in the private constructor, so the binding never
 * changes which views it points to.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;
import com.fendador.runscribe.ui.DeviceControlBarButton;

public final class AcvitityAddAdminScribeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * DeviceControlBarButton is the app's own view class; bind requires the view with ID
   * btn_bluetooth to be an instance of it, as it does for btn_charge, btn_travel_mode and
   * led_button.
   */
  @NonNull
  public final DeviceControlBarButton btnBluetooth;

  @NonNull
  public final DeviceControlBarButton btnCharge;

  @NonNull
  public final Button btnSelect;

  @NonNull
  public final DeviceControlBarButton btnTravelMode;

  @NonNull
  public final LinearLayout buttonsLayout;

  @NonNull
  public final TextView lastSyncLabel;

  @NonNull
  public final DeviceControlBarButton ledButton;

  /**
   * Only the view reference is kept; this class sets no adapter on it.
   */
  @NonNull
  public final RecyclerView rvPods;

  @NonNull
  public final TextView serialNoTitle;

  @NonNull
  public final TextView tvBack;

  @NonNull
  public final TextView tvBatteryLevel;

  @NonNull
  public final TextView tvDescription;

  @NonNull
  public final TextView tvFirmwareVersion;

  @NonNull
  public final TextView tvLastSync;

  @NonNull
  public final TextView tvSerialNo;

  @NonNull
  public final TextView tvStorage;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private; reached only from bind once all seventeen lookups have succeeded, so no argument is
   * null.
   */
  private AcvitityAddAdminScribeBinding(@NonNull ConstraintLayout rootView,
      @NonNull DeviceControlBarButton btnBluetooth, @NonNull DeviceControlBarButton btnCharge,
      @NonNull Button btnSelect, @NonNull DeviceControlBarButton btnTravelMode,
      @NonNull LinearLayout buttonsLayout, @NonNull TextView lastSyncLabel,
      @NonNull DeviceControlBarButton ledButton, @NonNull RecyclerView rvPods,
      @NonNull TextView serialNoTitle, @NonNull TextView tvBack, @NonNull TextView tvBatteryLevel,
      @NonNull TextView tvDescription, @NonNull TextView tvFirmwareVersion,
      @NonNull TextView tvLastSync, @NonNull TextView tvSerialNo, @NonNull TextView tvStorage,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBluetooth = btnBluetooth;
    this.btnCharge = btnCharge;
    this.btnSelect = btnSelect;
    this.btnTravelMode = btnTravelMode;
    this.buttonsLayout = buttonsLayout;
    this.lastSyncLabel = lastSyncLabel;
    this.ledButton = ledButton;
    this.rvPods = rvPods;
    this.serialNoTitle = serialNoTitle;
    this.tvBack = tvBack;
    this.tvBatteryLevel = tvBatteryLevel;
    this.tvDescription = tvDescription;
    this.tvFirmwareVersion = tvFirmwareVersion;
    this.tvLastSync = tvLastSync;
    this.tvSerialNo = tvSerialNo;
    this.tvStorage = tvStorage;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AcvitityAddAdminScribeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null because addView is called on it; when it
   * is false, parent only supplies layout params during inflation.
   */
  @NonNull
  public static AcvitityAddAdminScribeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching and makes it return the new root, which is
    // the view bind needs.
    View root = inflater.inflate(R.layout.acvitity_add_admin_scribe, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AcvitityAddAdminScribeBinding bind(@NonNull View rootView) {
    // Look up each required child; the first one missing is reported by its ID.
    int id;
    // Each lookup sets id first, so a break leaves id holding the failed ID. Example: if
    // btn_bluetooth, btn_charge and btn_select are found but btn_travel_mode is not, the fourth
    // lookup breaks, the rest are skipped, and the message names btn_travel_mode.
    missingId: {
      id = R.id.btn_bluetooth;
      DeviceControlBarButton btnBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (btnBluetooth == null) {
        break missingId;
      }

      id = R.id.btn_charge;
      DeviceControlBarButton btnCharge = ViewBindings.findChildViewById(rootView, id);
      if (btnCharge == null) {
        break missingId;
      }

      id = R.id.btn_select;
      Button btnSelect = ViewBindings.findChildViewById(rootView, id);
      if (btnSelect == null) {
        break missingId;
      }

      id = R.id.btn_travel_mode;
      DeviceControlBarButton btnTravelMode = ViewBindings.findChildViewById(rootView, id);
      if (btnTravelMode == null) {
        break missingId;
      }

      id = R.id.buttons_layout;
      LinearLayout buttonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonsLayout == null) {
        break missingId;
      }

      id = R.id.last_sync_label;
      TextView lastSyncLabel = ViewBindings.findChildViewById(rootView, id);
      if (lastSyncLabel == null) {
        break missingId;
      }

      id = R.id.led_button;
      DeviceControlBarButton ledButton = ViewBindings.findChildViewById(rootView, id);
      if (ledButton == null) {
        break missingId;
      }

      id = R.id.rv_pods;
      // A child with this ID that is not a RecyclerView makes the cast inside the assignment throw
      // ClassCastException, not the missing-ID exception.
      RecyclerView rvPods = ViewBindings.findChildViewById(rootView, id);
      if (rvPods == null) {
        break missingId;
      }

      id = R.id.serial_no_title;
      TextView serialNoTitle = ViewBindings.findChildViewById(rootView, id);
      if (serialNoTitle == null) {
        break missingId;
      }

      id = R.id.tv_back;
      TextView tvBack = ViewBindings.findChildViewById(rootView, id);
      if (tvBack == null) {
        break missingId;
      }

      id = R.id.tv_battery_level;
      TextView tvBatteryLevel = ViewBindings.findChildViewById(rootView, id);
      if (tvBatteryLevel == null) {
        break missingId;
      }

      id = R.id.tv_description;
      TextView tvDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvDescription == null) {
        break missingId;
      }

      id = R.id.tv_firmware_version;
      TextView tvFirmwareVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvFirmwareVersion == null) {
        break missingId;
      }

      id = R.id.tv_last_sync;
      TextView tvLastSync = ViewBindings.findChildViewById(rootView, id);
      if (tvLastSync == null) {
        break missingId;
      }

      id = R.id.tv_serial_no;
      TextView tvSerialNo = ViewBindings.findChildViewById(rootView, id);
      if (tvSerialNo == null) {
        break missingId;
      }

      id = R.id.tv_storage;
      TextView tvStorage = ViewBindings.findChildViewById(rootView, id);
      if (tvStorage == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The ConstraintLayout cast on the root runs only after all children are found.
      return new AcvitityAddAdminScribeBinding((ConstraintLayout) rootView, btnBluetooth, btnCharge,
          btnSelect, btnTravelMode, buttonsLayout, lastSyncLabel, ledButton, rvPods, serialNoTitle,
          tvBack, tvBatteryLevel, tvDescription, tvFirmwareVersion, tvLastSync, tvSerialNo,
          tvStorage, tvTitle);
    }
    // getResourceName returns the full package:type/entry name for the failing ID, which becomes
    // part of the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
