/*
 * Inflates or wraps the dashboard stats layout. Its RelativeLayout root holds a header, two
 * aggregate text views, a StatGraphView and back and forward buttons. Both inflate overloads
 * finish in bind. bind resolves the six children in a fixed order and throws NullPointerException
 * naming the first one missing. The root appears twice, as getRoot and as the main field.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fendador.runscribe.R;
import com.fendador.runscribe.activity.dashboard.StatGraphView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ViewDashboardStatsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout dashHeader;

  /**
   * The same RelativeLayout as rootView; bind gets it by casting the root, not by ID lookup.
   */
  @NonNull
  public final RelativeLayout main;

  @NonNull
  public final TextView milesAggregate;

  @NonNull
  public final TextView runAggregate;

  @NonNull
  public final StatGraphView statGraph;

  @NonNull
  public final Button statsBack;

  @NonNull
  public final Button statsForward;

  private ViewDashboardStatsBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout dashHeader, @NonNull RelativeLayout main,
      @NonNull TextView milesAggregate, @NonNull TextView runAggregate,
      @NonNull StatGraphView statGraph, @NonNull Button statsBack, @NonNull Button statsForward) {
    this.rootView = rootView;
    this.dashHeader = dashHeader;
    this.main = main;
    this.milesAggregate = milesAggregate;
    this.runAggregate = runAggregate;
    this.statGraph = statGraph;
    this.statsBack = statsBack;
    this.statsForward = statsForward;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewDashboardStatsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewDashboardStatsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the layout parameters here, because attaching is done separately by
    // addView. That needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.view_dashboard_stats, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewDashboardStatsBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its ID in id before the lookup, so a break leaves id at the first view not
    // found. For instance, a missing stat_graph ends the search there, and stats_back and
    // stats_forward are never checked.
    missingId: {
      id = R.id.dash_header;
      LinearLayout dashHeader = ViewBindings.findChildViewById(rootView, id);
      if (dashHeader == null) {
        break missingId;
      }

      // The root is the main view, so no search is made and nothing can break here; a root of
      // another type throws ClassCastException.
      RelativeLayout main = (RelativeLayout) rootView;

      id = R.id.miles_aggregate;
      TextView milesAggregate = ViewBindings.findChildViewById(rootView, id);
      if (milesAggregate == null) {
        break missingId;
      }

      id = R.id.run_aggregate;
      TextView runAggregate = ViewBindings.findChildViewById(rootView, id);
      if (runAggregate == null) {
        break missingId;
      }

      id = R.id.stat_graph;
      // The result is assigned straight to StatGraphView, so a view under this ID of another class
      // fails with ClassCastException rather than the missing-view error.
      StatGraphView statGraph = ViewBindings.findChildViewById(rootView, id);
      if (statGraph == null) {
        break missingId;
      }

      id = R.id.stats_back;
      Button statsBack = ViewBindings.findChildViewById(rootView, id);
      if (statsBack == null) {
        break missingId;
      }

      id = R.id.stats_forward;
      Button statsForward = ViewBindings.findChildViewById(rootView, id);
      if (statsForward == null) {
        break missingId;
      }

      return new ViewDashboardStatsBinding((RelativeLayout) rootView, dashHeader, main,
          milesAggregate, runAggregate, statGraph, statsBack, statsForward);
    }
    // Only reached by a break; the numeric ID becomes its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
