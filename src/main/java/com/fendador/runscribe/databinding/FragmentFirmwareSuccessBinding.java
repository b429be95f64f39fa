/*
 * Binds the firmware-success screen. inflate creates the tree from
 * R.layout.fragment_firmware_success and passes it to bind, which finds the required children by
 * id and stores them in final fields through the private constructor. Any absent id ends bind with
 * a NullPointerException that names it.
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

import com.fendador.runscribe.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FragmentFirmwareSuccessBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView finished;

  @NonNull
  public final TextView firmwareSuccessBody;

  @NonNull
  public final LinearLayout oobeHeaderContainer;

  private FragmentFirmwareSuccessBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView finished, @NonNull TextView firmwareSuccessBody,
      @NonNull LinearLayout oobeHeaderContainer) {
    this.rootView = rootView;
    this.finished = finished;
    this.firmwareSuccessBody = firmwareSuccessBody;
    this.oobeHeaderContainer = oobeHeaderContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFirmwareSuccessBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFirmwareSuccessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. Attachment happens separately below and needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_firmware_success, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFirmwareSuccessBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    // Ids are checked as finished, then firmware_success_body, then oobe_header_container. If the
    // first two are both missing, the message names finished.
    missingId: {
      id = R.id.finished;
      TextView finished = ViewBindings.findChildViewById(rootView, id);
      if (finished == null) {
        break missingId;
      }

      id = R.id.firmware_success_body;
      TextView firmwareSuccessBody = ViewBindings.findChildViewById(rootView, id);
      if (firmwareSuccessBody == null) {
        break missingId;
      }

      id = R.id.oobe_header_container;
      LinearLayout oobeHeaderContainer = ViewBindings.findChildViewById(rootView, id);
      if (oobeHeaderContainer == null) {
        break missingId;
      }

      // Reached only after all three views were found, so none of the stored fields is null.
      return new FragmentFirmwareSuccessBinding((RelativeLayout) rootView, finished,
          firmwareSuccessBody, oobeHeaderContainer);
    }
    // Only a break leads here. The name from getResourceName lets the exception identify the view
    // instead of giving just an int.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
