/*
 * Binds the dashboard layout to typed fields: a RelativeLayout root holding a recycler view, a
 * device control bar, its RelativeLayout container, an empty-dashboard image and a swipe-refresh
 * layout. Both inflate overloads inflate the layout and pass its root to bind. bind finds the five
 * children in a fixed order and throws a NullPointerException naming the first id it cannot find.
 * Here the swipe-refresh layout is a child found by its id, not the root.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;
import com.fendador.runscribe.ui.DeviceControlBarView;

public final class FragmentDashboardBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RecyclerView dashboardRecyclerView;

  @NonNull
  public final DeviceControlBarView deviceControlBar;

  @NonNull
  public final ImageView emptyDashboardBg;

  @NonNull
  public final RelativeLayout rlDeviceControlBar;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  private FragmentDashboardBinding(@NonNull final RelativeLayout rootView,
      @NonNull final RecyclerView dashboardRecyclerView,
      @NonNull final DeviceControlBarView deviceControlBar,
      @NonNull final ImageView emptyDashboardBg,
      @NonNull final RelativeLayout rlDeviceControlBar,
      @NonNull final SwipeRefreshLayout swipeRefreshLayout) {
    this.rootView = rootView;
    this.dashboardRecyclerView = dashboardRecyclerView;
    this.deviceControlBar = deviceControlBar;
    this.emptyDashboardBg = emptyDashboardBg;
    this.rlDeviceControlBar = rlDeviceControlBar;
    this.swipeRefreshLayout = swipeRefreshLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // With attach false the parent only shapes the root's layout params; the explicit addView
    // below does the attaching, and it needs a non-null parent.
    final View root = inflater.inflate(R.layout.fragment_dashboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDashboardBinding bind(@NonNull final View rootView) {
    // A missing view leaves the block with its id set, for the error message below.
    int id;
    missingId: {
      id = R.id.dashboard_recycler_view;
      // findChildViewById is generic, so the cast to the declared type happens at this assignment.
      // A view with this id but of another class throws ClassCastException instead of being
      // reported as missing.
      final RecyclerView dashboardRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (dashboardRecyclerView == null) {
        break missingId;
      }

      id = R.id.device_control_bar;
      // The view with this id must be a DeviceControlBarView or a subclass of it, or the implicit
      // cast throws. If it is absent, the error names device_control_bar.
      final DeviceControlBarView deviceControlBar = ViewBindings.findChildViewById(rootView, id);
      if (deviceControlBar == null) {
        break missingId;
      }

      id = R.id.empty_dashboard_bg;
      final ImageView emptyDashboardBg = ViewBindings.findChildViewById(rootView, id);
      if (emptyDashboardBg == null) {
        break missingId;
      }

      id = R.id.rl_device_control_bar;
      // This container is found as its own child; it is separate from the DeviceControlBarView
      // looked up above.
      final RelativeLayout rlDeviceControlBar = ViewBindings.findChildViewById(rootView, id);
      if (rlDeviceControlBar == null) {
        break missingId;
      }

      id = R.id.swipeRefreshLayout;
      final SwipeRefreshLayout swipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshLayout == null) {
        break missingId;
      }

      // rootView is cast to RelativeLayout only after all five lookups succeed, so a root of the
      // wrong type shows up only when every child is present.
      return new FragmentDashboardBinding((RelativeLayout) rootView, dashboardRecyclerView,
          deviceControlBar, emptyDashboardBg, rlDeviceControlBar, swipeRefreshLayout);
    }
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
