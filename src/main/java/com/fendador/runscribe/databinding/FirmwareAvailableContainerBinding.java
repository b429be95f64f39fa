/*
 * Wraps the inflated firmware-available layout, a LinearLayout holding an install button and its
 * label, in an object with typed references to those views. Both inflate overloads inflate the
 * layout and hand its root to bind. bind looks up each required child, then either builds the
 * binding or throws an exception naming the first id it could not find.
 * FragmentDeviceInfoV10Binding.bind also builds this binding directly, passing in the included
 * view it found as the root.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;

public final class FirmwareAvailableContainerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnInstallFirmware;

  @NonNull
  public final LinearLayout firmwareAvailableContainer;

  @NonNull
  public final TextView labelInstallFirmware;

  private FirmwareAvailableContainerBinding(@NonNull final LinearLayout rootView,
      @NonNull final Button btnInstallFirmware,
      @NonNull final LinearLayout firmwareAvailableContainer,
      @NonNull final TextView labelInstallFirmware) {
    this.rootView = rootView;
    this.btnInstallFirmware = btnInstallFirmware;
    this.firmwareAvailableContainer = firmwareAvailableContainer;
    this.labelInstallFirmware = labelInstallFirmware;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FirmwareAvailableContainerBinding inflate(
      @NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FirmwareAvailableContainerBinding inflate(
      @NonNull final LayoutInflater inflater, @Nullable final ViewGroup parent,
      final boolean attachToParent) {
    // Passing the parent with attach set to false lets the inflater build the root's layout params
    // for that parent, while attaching stays with the explicit addView below. When attachToParent
    // is true, parent must not be null, or addView throws NullPointerException.
    final View root = inflater.inflate(R.layout.firmware_available_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FirmwareAvailableContainerBinding bind(@NonNull final View rootView) {
    // A missing view leaves the block with its id set, for the error message below.
    int id;
    missingId: {
      id = R.id.btn_install_firmware;
      final Button btnInstallFirmware = ViewBindings.findChildViewById(rootView, id);
      if (btnInstallFirmware == null) {
        break missingId;
      }

      // The container field is the root itself, taken by cast rather than looked up, because
      // findChildViewById searches only below the root. A root that is not a LinearLayout throws
      // ClassCastException here, before the label lookup runs.
      final LinearLayout firmwareAvailableContainer = (LinearLayout) rootView;

      id = R.id.label_install_firmware;
      final TextView labelInstallFirmware = ViewBindings.findChildViewById(rootView, id);
      if (labelInstallFirmware == null) {
        break missingId;
      }

      return new FirmwareAvailableContainerBinding((LinearLayout) rootView, btnInstallFirmware,
          firmwareAvailableContainer, labelInstallFirmware);
    }
    // getResourceName gives the full name, so the message reads like "Missing required view with
    // ID: com.fendador.runscribe:id/btn_install_firmware".
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
