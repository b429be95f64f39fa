/*
 * Binds activity_playground. bind looks up the numdays EditText, the reset Button, the custom
 * StatGraphView stat_graph, and the update_days and update_values Buttons. It builds a holder only
 * when all five are present. A missing view stops the remaining lookups, and its id is named in a
 * NullPointerException.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;
import com.fendador.runscribe.activity.dashboard.StatGraphView;

/**
 * Binding for activity_playground.
 */
public final class ActivityPlaygroundBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText numdays;

  @NonNull
  public final Button reset;

  /**
   * StatGraphView is a custom view type from the dashboard package. The lookup result is assigned
   * as StatGraphView, so any other kind of view under stat_graph fails with ClassCastException.
   */
  @NonNull
  public final StatGraphView statGraph;

  @NonNull
  public final Button updateDays;

  @NonNull
  public final Button updateValues;

  private ActivityPlaygroundBinding(@NonNull LinearLayout rootView, @NonNull EditText numdays,
      @NonNull Button reset, @NonNull StatGraphView statGraph, @NonNull Button updateDays,
      @NonNull Button updateValues) {
    this.rootView = rootView;
    this.numdays = numdays;
    this.reset = reset;
    this.statGraph = statGraph;
    this.updateDays = updateDays;
    this.updateValues = updateValues;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlaygroundBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent with no attachment, so the returned root is detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlaygroundBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_playground, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlaygroundBinding bind(@NonNull View rootView) {
    int id;
    // Each step overwrites id before it searches, so after a break id holds the id of the view
    // that was not found. For example, if stat_graph is absent, numdays and reset resolve, and id
    // is R.id.stat_graph when control leaves the block.
    missingId: {
      id = R.id.numdays;
      EditText numdays = ViewBindings.findChildViewById(rootView, id);
      if (numdays == null) {
        break missingId;
      }

      id = R.id.reset;
      Button reset = ViewBindings.findChildViewById(rootView, id);
      if (reset == null) {
        break missingId;
      }

      id = R.id.stat_graph;
      StatGraphView statGraph = ViewBindings.findChildViewById(rootView, id);
      if (statGraph == null) {
        break missingId;
      }

      id = R.id.update_days;
      Button updateDays = ViewBindings.findChildViewById(rootView, id);
      if (updateDays == null) {
        break missingId;
      }

      id = R.id.update_values;
      Button updateValues = ViewBindings.findChildViewById(rootView, id);
      if (updateValues == null) {
        break missingId;
      }

      return new ActivityPlaygroundBinding((LinearLayout) rootView, numdays, reset, statGraph,
          updateDays, updateValues);
    }
    // This code runs only after a break; a lookup chain that completes returns from inside the
    // block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
