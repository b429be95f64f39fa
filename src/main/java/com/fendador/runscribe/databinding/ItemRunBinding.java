/*
 * Binds the item_run layout: a RelativeLayout root, also exposed as main, and six text views for
 * date, distance, duration, pace_steps, time and unit_distance. The inflate overloads inflate
 * detached, add the view to the parent on request, then call bind. bind looks up each child in a
 * fixed order inside a labeled block. The first lookup that returns null breaks out with id still
 * naming that view, and the shared tail turns it into a NullPointerException carrying the resource
 * name. The binding is built only when all six are found.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendador.runscribe.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ItemRunBinding implements ViewBinding {
  private final RelativeLayout rootView;

  public final TextView date;

  public final TextView distance;

  public final TextView duration;

  /**
   * Refers to the same view as rootView; it is the root itself, not a child.
   */
  public final RelativeLayout main;

  public final TextView paceSteps;

  public final TextView time;

  public final TextView unitDistance;

  private ItemRunBinding(RelativeLayout rootView, TextView date,
      TextView distance, TextView duration, RelativeLayout main,
      TextView paceSteps, TextView time, TextView unitDistance) {
    this.rootView = rootView;
    this.date = date;
    this.distance = distance;
    this.duration = duration;
    this.main = main;
    this.paceSteps = paceSteps;
    this.time = time;
    this.unitDistance = unitDistance;
  }

  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  public static ItemRunBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemRunBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // parent supplies layout params here but is not attached to; addView below handles that. A
    // null parent works only with attachToParent false.
    View root = inflater.inflate(R.layout.item_run, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemRunBinding bind(View rootView) {
    int id;
    missingId: {
      // Lookups run in field order, so if both date and time were missing, the error would name
      // date.
      id = R.id.date;
      TextView date = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (date == null) {
        break missingId;
      }

      id = R.id.distance;
      TextView distance = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (distance == null) {
        break missingId;
      }

      id = R.id.duration;
      TextView duration = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (duration == null) {
        break missingId;
      }

      // main needs no lookup because it is the root, so there is no failure branch between the
      // duration and pace_steps checks.
      RelativeLayout main = (RelativeLayout) rootView;

      id = R.id.pace_steps;
      TextView paceSteps = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (paceSteps == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      id = R.id.unit_distance;
      TextView unitDistance = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (unitDistance == null) {
        break missingId;
      }

      return new ItemRunBinding((RelativeLayout) rootView, date, distance, duration, main,
          paceSteps, time, unitDistance);
    }
    // id still holds the ID assigned just before the failed lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
