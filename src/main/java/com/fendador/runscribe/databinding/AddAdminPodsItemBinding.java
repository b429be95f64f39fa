/*
 * Binds one add_admin_pods_item view tree: a LinearLayout root with two ImageViews and a
 * RelativeLayout under it. inflate builds a tree and passes it to bind, which checks copied_icon,
 * iv_device_icon and rl_view in that order and throws, naming the first one that is absent.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;

public final class AddAdminPodsItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView copiedIcon;

  @NonNull
  public final ImageView ivDeviceIcon;

  @NonNull
  public final RelativeLayout rlView;

  private AddAdminPodsItemBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView copiedIcon, @NonNull ImageView ivDeviceIcon,
      @NonNull RelativeLayout rlView) {
    this.rootView = rootView;
    this.copiedIcon = copiedIcon;
    this.ivDeviceIcon = ivDeviceIcon;
    this.rlView = rlView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AddAdminPodsItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only while attachToParent is false, since addView is called on it
   * otherwise; passing a parent with false still lets the inflater build the root's layout params
   * from it.
   */
  @NonNull
  public static AddAdminPodsItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.add_admin_pods_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AddAdminPodsItemBinding bind(@NonNull View rootView) {
    // Look up each required child; the first one missing is reported by its ID.
    int id;
    missingId: {
      id = R.id.copied_icon;
      ImageView copiedIcon = ViewBindings.findChildViewById(rootView, id);
      if (copiedIcon == null) {
        break missingId;
      }

      id = R.id.iv_device_icon;
      ImageView ivDeviceIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivDeviceIcon == null) {
        break missingId;
      }

      id = R.id.rl_view;
      RelativeLayout rlView = ViewBindings.findChildViewById(rootView, id);
      if (rlView == null) {
        break missingId;
      }

      // The LinearLayout cast on the root runs only after all three children are found, so a wrong
      // root type throws ClassCastException here.
      return new AddAdminPodsItemBinding((LinearLayout) rootView, copiedIcon, ivDeviceIcon, rlView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
