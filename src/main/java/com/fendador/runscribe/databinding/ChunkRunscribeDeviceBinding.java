/*
 * Wraps the chunk_runscribe_device layout, whose RelativeLayout root holds a device image, its
 * shadow and two indicator-light images. inflate creates the view and delegates to bind. bind
 * collects the children by id and only then calls the private constructor, so every field of a
 * returned binding is non-null.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;

public final class ChunkRunscribeDeviceBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView device;

  /**
   * This is not looked up by id: bind assigns the root view itself here, so this field and getRoot
   * return the same object.
   */
  @NonNull
  public final RelativeLayout deviceContainer;

  @NonNull
  public final ImageView deviceShadow;

  @NonNull
  public final ImageView indicatorLight;

  @NonNull
  public final ImageView indicatorLightGrey;

  private ChunkRunscribeDeviceBinding(@NonNull RelativeLayout rootView, @NonNull ImageView device,
      @NonNull RelativeLayout deviceContainer, @NonNull ImageView deviceShadow,
      @NonNull ImageView indicatorLight, @NonNull ImageView indicatorLightGrey) {
    this.rootView = rootView;
    this.device = device;
    this.deviceContainer = deviceContainer;
    this.deviceShadow = deviceShadow;
    this.indicatorLight = indicatorLight;
    this.indicatorLightGrey = indicatorLightGrey;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChunkRunscribeDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChunkRunscribeDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only informs the layout params. Attaching happens through addView below, which
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.chunk_runscribe_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChunkRunscribeDeviceBinding bind(@NonNull View rootView) {
    // The first required child view that is missing is reported by its resource name.
    int id;
    // Lookups run in field order and stop at the first null, which leaves id set to the missing
    // view's identifier for the message below. device_container is skipped because the container
    // is the root itself.
    missingId: {
      id = R.id.device;
      ImageView device = ViewBindings.findChildViewById(rootView, id);
      if (device == null) {
        break missingId;
      }

      // The root must be a RelativeLayout; any other type makes this cast throw ClassCastException
      // rather than the missing-view error.
      RelativeLayout deviceContainer = (RelativeLayout) rootView;

      id = R.id.device_shadow;
      ImageView deviceShadow = ViewBindings.findChildViewById(rootView, id);
      if (deviceShadow == null) {
        break missingId;
      }

      id = R.id.indicator_light;
      ImageView indicatorLight = ViewBindings.findChildViewById(rootView, id);
      if (indicatorLight == null) {
        break missingId;
      }

      id = R.id.indicator_light_grey;
      ImageView indicatorLightGrey = ViewBindings.findChildViewById(rootView, id);
      if (indicatorLightGrey == null) {
        break missingId;
      }

      return new ChunkRunscribeDeviceBinding((RelativeLayout) rootView, device, deviceContainer,
          deviceShadow, indicatorLight, indicatorLightGrey);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
