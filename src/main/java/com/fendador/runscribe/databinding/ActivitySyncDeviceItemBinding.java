/*
 * Binds activity_sync_device_item, a LinearLayout with an icon ImageView, name and status
 * TextViews, a ProgressBar and a retry Button. bind looks them up in the order icon, name,
 * progress, retry, status, and returns a holder only when all five are found. The first missing id
 * is reported in a NullPointerException. The inflate overload that takes a parent lets a caller
 * supply the parent for layout params while leaving attachment off.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;

/**
 * Binding for activity_sync_device_item.
 */
public final class ActivitySyncDeviceItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView name;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final Button retry;

  @NonNull
  public final TextView status;

  private ActivitySyncDeviceItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView icon,
      @NonNull TextView name, @NonNull ProgressBar progress, @NonNull Button retry,
      @NonNull TextView status) {
    this.rootView = rootView;
    this.icon = icon;
    this.name = name;
    this.progress = progress;
    this.retry = retry;
    this.status = status;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySyncDeviceItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySyncDeviceItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When parent is given and attachToParent is false, the view gets the parent's layout params
    // but is not added to the parent; adding it is left to the caller.
    View root = inflater.inflate(R.layout.activity_sync_device_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySyncDeviceItemBinding bind(@NonNull View rootView) {
    int id;
    // Suppose a layout lacks both retry and status. The first three lookups succeed, id becomes
    // R.id.retry, the break fires, and status is never searched for.
    missingId: {
      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.retry;
      Button retry = ViewBindings.findChildViewById(rootView, id);
      if (retry == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      // All five views are non-null here, and the fields are final, so the holder never changes
      // after this.
      return new ActivitySyncDeviceItemBinding((LinearLayout) rootView, icon, name, progress, retry,
          status);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
