/*
 * Binds the device command layout: a LinearLayout root holding four TextViews and eleven Buttons,
 * all exposed as typed final fields. Callers inflate it, optionally attaching to a parent, or pass
 * an existing view to bind; either way bind resolves all fifteen ids before constructing anything.
 * A missing id aborts with a NullPointerException naming that id, so a returned binding always has
 * every field set.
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

import com.fendador.runscribe.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class BluetoothDeviceCommandBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, which narrows the ViewBinding return type to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView address;

  @NonNull
  public final Button enterDfu;

  @NonNull
  public final Button fileInfo;

  @NonNull
  public final Button fileList;

  @NonNull
  public final Button ledBlue;

  @NonNull
  public final Button ledGreen;

  @NonNull
  public final Button ledOff;

  @NonNull
  public final Button ledRed;

  @NonNull
  public final Button manufacturerButton;

  @NonNull
  public final TextView name;

  @NonNull
  public final Button readConfig;

  /**
   * result and status are TextViews, while statusButton is a separate Button under its own id.
   */
  @NonNull
  public final TextView result;

  @NonNull
  public final TextView status;

  @NonNull
  public final Button statusButton;

  @NonNull
  public final Button writeConfig;

  /**
   * Arguments are positional and eleven share the Button type, so the call in bind must list them
   * in exactly this order; a swap compiles but wires the wrong button.
   */
  private BluetoothDeviceCommandBinding(@NonNull LinearLayout rootView, @NonNull TextView address,
      @NonNull Button enterDfu, @NonNull Button fileInfo, @NonNull Button fileList,
      @NonNull Button ledBlue, @NonNull Button ledGreen, @NonNull Button ledOff,
      @NonNull Button ledRed, @NonNull Button manufacturerButton, @NonNull TextView name,
      @NonNull Button readConfig, @NonNull TextView result, @NonNull TextView status,
      @NonNull Button statusButton, @NonNull Button writeConfig) {
    this.rootView = rootView;
    this.address = address;
    this.enterDfu = enterDfu;
    this.fileInfo = fileInfo;
    this.fileList = fileList;
    this.ledBlue = ledBlue;
    this.ledGreen = ledGreen;
    this.ledOff = ledOff;
    this.ledRed = ledRed;
    this.manufacturerButton = manufacturerButton;
    this.name = name;
    this.readConfig = readConfig;
    this.result = result;
    this.status = status;
    this.statusButton = statusButton;
    this.writeConfig = writeConfig;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BluetoothDeviceCommandBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment; any placement in a container is left to the
    // caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BluetoothDeviceCommandBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is always false here, so inflate returns the layout root itself, not the
    // parent, which is what bind expects.
    View root = inflater.inflate(R.layout.bluetooth_device_command, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BluetoothDeviceCommandBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    // The labeled block gives every failed lookup one exit: break skips the constructor call and
    // falls to the throw with id unchanged.
    missingId: {
      // R.id.address and R.id.name are the same constants BluetoothDeviceBinding looks up; each
      // search is limited to this rootView's descendants, so the layouts do not clash.
      id = R.id.address;
      TextView address = ViewBindings.findChildViewById(rootView, id);
      if (address == null) {
        break missingId;
      }

      id = R.id.enter_dfu;
      Button enterDfu = ViewBindings.findChildViewById(rootView, id);
      if (enterDfu == null) {
        break missingId;
      }

      id = R.id.file_info;
      Button fileInfo = ViewBindings.findChildViewById(rootView, id);
      if (fileInfo == null) {
        break missingId;
      }

      id = R.id.file_list;
      Button fileList = ViewBindings.findChildViewById(rootView, id);
      if (fileList == null) {
        break missingId;
      }

      id = R.id.led_blue;
      Button ledBlue = ViewBindings.findChildViewById(rootView, id);
      if (ledBlue == null) {
        break missingId;
      }

      id = R.id.led_green;
      Button ledGreen = ViewBindings.findChildViewById(rootView, id);
      if (ledGreen == null) {
        break missingId;
      }

      id = R.id.led_off;
      Button ledOff = ViewBindings.findChildViewById(rootView, id);
      if (ledOff == null) {
        break missingId;
      }

      id = R.id.led_red;
      Button ledRed = ViewBindings.findChildViewById(rootView, id);
      if (ledRed == null) {
        break missingId;
      }

      id = R.id.manufacturer_button;
      Button manufacturerButton = ViewBindings.findChildViewById(rootView, id);
      if (manufacturerButton == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.read_config;
      Button readConfig = ViewBindings.findChildViewById(rootView, id);
      if (readConfig == null) {
        break missingId;
      }

      id = R.id.result;
      TextView result = ViewBindings.findChildViewById(rootView, id);
      if (result == null) {
        break missingId;
      }

      // The status TextView and statusButton below are found under different ids, status and
      // status_button.
      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.status_button;
      Button statusButton = ViewBindings.findChildViewById(rootView, id);
      if (statusButton == null) {
        break missingId;
      }

      id = R.id.write_config;
      Button writeConfig = ViewBindings.findChildViewById(rootView, id);
      if (writeConfig == null) {
        break missingId;
      }

      // Reached only after all fifteen lookups succeed; the cast assumes the root is a
      // LinearLayout and throws ClassCastException otherwise.
      return new BluetoothDeviceCommandBinding((LinearLayout) rootView, address, enterDfu, fileInfo,
          fileList, ledBlue, ledGreen, ledOff, ledRed, manufacturerButton, name, readConfig, result,
          status, statusButton, writeConfig);
    }
    // A layout missing only read_config leaves id at R.id.read_config, so the message ends with
    // package:id/read_config.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
