/*
 * Binds profile_height_dialog, whose LinearLayout root holds two LinearLayout groups, metric_view
 * and imperial_view. It also holds a centimeters picker, feet and inches pickers, and cancel and
 * ok buttons. bind requires all seven children before construction, regardless of which unit group
 * is in use. Callers reach both groups and all three pickers through the public fields; nothing
 * here switches between the groups.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;
import com.fendador.runscribe.ui.KeyboardNumberPicker;

/**
 * Binding for profile_height_dialog.
 */
public final class ProfileHeightDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancel;

  @NonNull
  public final KeyboardNumberPicker centimeters;

  @NonNull
  public final KeyboardNumberPicker feet;

  /**
   * Container view found by ID like the pickers. Holding it lets callers change a whole group, for
   * example its visibility, in one call.
   */
  @NonNull
  public final LinearLayout imperialView;

  @NonNull
  public final KeyboardNumberPicker inches;

  @NonNull
  public final LinearLayout metricView;

  @NonNull
  public final Button ok;

  /**
   * Parameters follow the alphabetical order of the field names.
   */
  private ProfileHeightDialogBinding(@NonNull LinearLayout rootView, @NonNull Button cancel,
      @NonNull KeyboardNumberPicker centimeters, @NonNull KeyboardNumberPicker feet,
      @NonNull LinearLayout imperialView, @NonNull KeyboardNumberPicker inches,
      @NonNull LinearLayout metricView, @NonNull Button ok) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.centimeters = centimeters;
    this.feet = feet;
    this.imperialView = imperialView;
    this.inches = inches;
    this.metricView = metricView;
    this.ok = ok;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProfileHeightDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProfileHeightDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.profile_height_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProfileHeightDialogBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.cancel;
      Button cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.centimeters;
      KeyboardNumberPicker centimeters = ViewBindings.findChildViewById(rootView, id);
      if (centimeters == null) {
        break missingId;
      }

      id = R.id.feet;
      KeyboardNumberPicker feet = ViewBindings.findChildViewById(rootView, id);
      if (feet == null) {
        break missingId;
      }

      id = R.id.imperial_view;
      LinearLayout imperialView = ViewBindings.findChildViewById(rootView, id);
      if (imperialView == null) {
        break missingId;
      }

      // findChildViewById searches inside each direct child of the root. inches is therefore found
      // even if it is nested in a group such as imperial_view rather than placed directly under
      // the root.
      id = R.id.inches;
      KeyboardNumberPicker inches = ViewBindings.findChildViewById(rootView, id);
      if (inches == null) {
        break missingId;
      }

      id = R.id.metric_view;
      LinearLayout metricView = ViewBindings.findChildViewById(rootView, id);
      if (metricView == null) {
        break missingId;
      }

      id = R.id.ok;
      Button ok = ViewBindings.findChildViewById(rootView, id);
      if (ok == null) {
        break missingId;
      }

      return new ProfileHeightDialogBinding((LinearLayout) rootView, cancel, centimeters, feet,
          imperialView, inches, metricView, ok);
    }
    // Reached from any of the seven breaks, with id naming the failed lookup. For example, id is
    // R.id.metric_view when every earlier view was found but metric_view was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
