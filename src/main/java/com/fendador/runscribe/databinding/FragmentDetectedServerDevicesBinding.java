/*
 * Binds the detected-devices layout to typed fields: a LinearLayout root with a complete button,
 * title and description text, a list view, a header container and an included toolbar. Both
 * inflate overloads inflate the layout and pass its root to bind. bind finds each child in a fixed
 * order, then wraps the toolbar view with ToolbarBinding.bind, so that field holds a nested
 * binding rather than a view. A missing id ends in a NullPointerException naming it.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;

public final class FragmentDetectedServerDevicesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button completeButton;

  @NonNull
  public final TextView description;

  @NonNull
  public final ListView devicesListView;

  @NonNull
  public final LinearLayout oobeHeaderContainer;

  @NonNull
  public final TextView title;

  /**
   * This is a nested binding for the included toolbar, not a view; reach the toolbar's own views
   * through it.
   */
  @NonNull
  public final ToolbarBinding toolbar;

  private FragmentDetectedServerDevicesBinding(@NonNull final LinearLayout rootView,
      @NonNull final Button completeButton, @NonNull final TextView description,
      @NonNull final ListView devicesListView,
      @NonNull final LinearLayout oobeHeaderContainer, @NonNull final TextView title,
      @NonNull final ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.completeButton = completeButton;
    this.description = description;
    this.devicesListView = devicesListView;
    this.oobeHeaderContainer = oobeHeaderContainer;
    this.title = title;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDetectedServerDevicesBinding inflate(
      @NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDetectedServerDevicesBinding inflate(
      @NonNull final LayoutInflater inflater, @Nullable final ViewGroup parent,
      final boolean attachToParent) {
    // The parent only supplies layout params here; attaching is left to the addView below, which
    // needs a non-null parent.
    final View root = inflater.inflate(R.layout.fragment_detected_server_devices, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDetectedServerDevicesBinding bind(@NonNull final View rootView) {
    // A missing view leaves the block with its id set, for the error message below.
    int id;
    missingId: {
      id = R.id.complete_button;
      final Button completeButton = ViewBindings.findChildViewById(rootView, id);
      if (completeButton == null) {
        break missingId;
      }

      id = R.id.description;
      final TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.devices_list_view;
      final ListView devicesListView = ViewBindings.findChildViewById(rootView, id);
      if (devicesListView == null) {
        break missingId;
      }

      id = R.id.oobe_header_container;
      final LinearLayout oobeHeaderContainer = ViewBindings.findChildViewById(rootView, id);
      if (oobeHeaderContainer == null) {
        break missingId;
      }

      id = R.id.title;
      final TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // The toolbar is found as a plain View, because only the nested binding below works with its
      // contents.
      final View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // The nested bind runs only after the toolbar view is found. Anything it throws passes out
      // of this method unchanged, not through the missing-id message below.
      final ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      // The root is cast to LinearLayout only at this last step, after every lookup and the nested
      // bind have succeeded.
      return new FragmentDetectedServerDevicesBinding((LinearLayout) rootView, completeButton,
          description, devicesListView, oobeHeaderContainer, title, binding_toolbar);
    }
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
