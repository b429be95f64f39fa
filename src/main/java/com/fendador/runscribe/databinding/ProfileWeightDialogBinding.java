/*
 * Binds profile_weight_dialog, whose LinearLayout root carries two KeyboardNumberPickers,
 * integer_part and fractional_part. It also carries a separator TextView, a unit_label TextView,
 * and cancel and ok buttons. Nothing in this class combines the two picker values. It only finds
 * the six views in bind, checks each for null, and stores them for the life of the instance.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;
import com.fendador.runscribe.ui.KeyboardNumberPicker;

/**
 * Binding for profile_weight_dialog.
 */
public final class ProfileWeightDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancel;

  @NonNull
  public final KeyboardNumberPicker fractionalPart;

  @NonNull
  public final KeyboardNumberPicker integerPart;

  @NonNull
  public final Button ok;

  @NonNull
  public final TextView separator;

  /**
   * A TextView rather than an input view, so in this binding the unit is shown as text, not
   * picked.
   */
  @NonNull
  public final TextView unitLabel;

  /**
   * Every field is final and is assigned only here, so the binding always points at the views bind
   * found.
   */
  private ProfileWeightDialogBinding(@NonNull LinearLayout rootView, @NonNull Button cancel,
      @NonNull KeyboardNumberPicker fractionalPart, @NonNull KeyboardNumberPicker integerPart,
      @NonNull Button ok, @NonNull TextView separator, @NonNull TextView unitLabel) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.fractionalPart = fractionalPart;
    this.integerPart = integerPart;
    this.ok = ok;
    this.separator = separator;
    this.unitLabel = unitLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProfileWeightDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProfileWeightDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.profile_weight_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProfileWeightDialogBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.cancel;
      Button cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      // Lookups follow alphabetical ID order, so fractional_part is checked before integer_part. A
      // layout lacking both reports fractional_part.
      id = R.id.fractional_part;
      KeyboardNumberPicker fractionalPart = ViewBindings.findChildViewById(rootView, id);
      if (fractionalPart == null) {
        break missingId;
      }

      id = R.id.integer_part;
      KeyboardNumberPicker integerPart = ViewBindings.findChildViewById(rootView, id);
      if (integerPart == null) {
        break missingId;
      }

      id = R.id.ok;
      Button ok = ViewBindings.findChildViewById(rootView, id);
      if (ok == null) {
        break missingId;
      }

      id = R.id.separator;
      TextView separator = ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }

      id = R.id.unit_label;
      TextView unitLabel = ViewBindings.findChildViewById(rootView, id);
      if (unitLabel == null) {
        break missingId;
      }

      return new ProfileWeightDialogBinding((LinearLayout) rootView, cancel, fractionalPart,
          integerPart, ok, separator, unitLabel);
    }
    // For example, a tree holding everything except unit_label passes five checks, breaks at the
    // sixth, and throws with the full name of unit_label.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
