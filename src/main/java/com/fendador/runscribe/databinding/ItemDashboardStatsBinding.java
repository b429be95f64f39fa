/*
 * Binds the dashboard statistics card. inflate builds R.layout.item_dashboard_stats, and bind
 * collects ten child views plus the root, among them a StatGraphView and the week and month radio
 * buttons inside a RadioGroup. Unlike the other fields, main is not looked up by id: it is the
 * root itself, so main and getRoot() return the same ConstraintLayout. A missing id stops bind
 * with an exception that names it.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;
import com.fendador.runscribe.activity.dashboard.StatGraphView;

public final class ItemDashboardStatsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RadioButton btnMonth;

  @NonNull
  public final RadioButton btnWeek;

  @NonNull
  public final LinearLayout dashHeader;

  @NonNull
  public final TextView distanceUnit;

  /**
   * The same object as rootView, taken directly from the root in bind rather than found by a
   * lookup.
   */
  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final TextView milesAggregate;

  @NonNull
  public final LinearLayout milesAggregateContainer;

  @NonNull
  public final RadioGroup periodSwitcher;

  @NonNull
  public final TextView runAggregate;

  @NonNull
  public final Space space;

  /**
   * Typed as StatGraphView. A view of another class under R.id.stat_graph makes bind throw
   * ClassCastException instead of the missing-view error.
   */
  @NonNull
  public final StatGraphView statGraph;

  /**
   * Receives the root twice, as rootView and as main, and bind sets both from the one view it was
   * given.
   */
  private ItemDashboardStatsBinding(@NonNull ConstraintLayout rootView,
      @NonNull RadioButton btnMonth, @NonNull RadioButton btnWeek, @NonNull LinearLayout dashHeader,
      @NonNull TextView distanceUnit, @NonNull ConstraintLayout main,
      @NonNull TextView milesAggregate, @NonNull LinearLayout milesAggregateContainer,
      @NonNull RadioGroup periodSwitcher, @NonNull TextView runAggregate, @NonNull Space space,
      @NonNull StatGraphView statGraph) {
    this.rootView = rootView;
    this.btnMonth = btnMonth;
    this.btnWeek = btnWeek;
    this.dashHeader = dashHeader;
    this.distanceUnit = distanceUnit;
    this.main = main;
    this.milesAggregate = milesAggregate;
    this.milesAggregateContainer = milesAggregateContainer;
    this.periodSwitcher = periodSwitcher;
    this.runAggregate = runAggregate;
    this.space = space;
    this.statGraph = statGraph;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDashboardStatsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false so the card's own root is returned and bound. When
   * attachToParent is true, parent must be non-null, because addView is called on it afterwards.
   */
  @NonNull
  public static ItemDashboardStatsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_dashboard_stats, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDashboardStatsBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing is reported by its id.
    int id;
    // A failed lookup breaks to the throw with id holding the id just tried. For example, with
    // period_switcher absent, id is R.id.period_switcher when the break runs, and that id's name
    // goes into the message.
    missingId: {
      id = R.id.btn_month;
      RadioButton btnMonth = ViewBindings.findChildViewById(rootView, id);
      if (btnMonth == null) {
        break missingId;
      }

      id = R.id.btn_week;
      RadioButton btnWeek = ViewBindings.findChildViewById(rootView, id);
      if (btnWeek == null) {
        break missingId;
      }

      id = R.id.dash_header;
      LinearLayout dashHeader = ViewBindings.findChildViewById(rootView, id);
      if (dashHeader == null) {
        break missingId;
      }

      id = R.id.distance_unit;
      TextView distanceUnit = ViewBindings.findChildViewById(rootView, id);
      if (distanceUnit == null) {
        break missingId;
      }

      // No lookup or null check here: findChildViewById searches the root's descendants, not the
      // root itself, so the root is used directly. The cast throws ClassCastException if the root
      // is not a ConstraintLayout.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.miles_aggregate;
      TextView milesAggregate = ViewBindings.findChildViewById(rootView, id);
      if (milesAggregate == null) {
        break missingId;
      }

      id = R.id.miles_aggregate_container;
      LinearLayout milesAggregateContainer = ViewBindings.findChildViewById(rootView, id);
      if (milesAggregateContainer == null) {
        break missingId;
      }

      id = R.id.period_switcher;
      RadioGroup periodSwitcher = ViewBindings.findChildViewById(rootView, id);
      if (periodSwitcher == null) {
        break missingId;
      }

      id = R.id.run_aggregate;
      TextView runAggregate = ViewBindings.findChildViewById(rootView, id);
      if (runAggregate == null) {
        break missingId;
      }

      id = R.id.space;
      Space space = ViewBindings.findChildViewById(rootView, id);
      if (space == null) {
        break missingId;
      }

      id = R.id.stat_graph;
      StatGraphView statGraph = ViewBindings.findChildViewById(rootView, id);
      if (statGraph == null) {
        break missingId;
      }

      // rootView is cast again here; it is the same object already held in main.
      return new ItemDashboardStatsBinding((ConstraintLayout) rootView, btnMonth, btnWeek,
          dashHeader, distanceUnit, main, milesAggregate, milesAggregateContainer, periodSwitcher,
          runAggregate, space, statGraph);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
