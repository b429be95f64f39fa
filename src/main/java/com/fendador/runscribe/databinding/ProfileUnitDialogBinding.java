/*
 * Binds profile_unit_dialog: cancel and ok buttons plus radio_english and radio_metric
 * RadioButtons inside a LinearLayout root. The class only locates and stores these views. Reading
 * which unit button is checked is left to whoever uses the public fields.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;

/**
 * Binding for profile_unit_dialog.
 */
public final class ProfileUnitDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancel;

  @NonNull
  public final Button ok;

  @NonNull
  public final RadioButton radioEnglish;

  @NonNull
  public final RadioButton radioMetric;

  private ProfileUnitDialogBinding(@NonNull LinearLayout rootView, @NonNull Button cancel,
      @NonNull Button ok, @NonNull RadioButton radioEnglish, @NonNull RadioButton radioMetric) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.ok = ok;
    this.radioEnglish = radioEnglish;
    this.radioMetric = radioMetric;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the LinearLayout given to the constructor, the same instance on every call. It is
    // typed as LinearLayout rather than View, so no cast is needed.
    return rootView;
  }

  @NonNull
  public static ProfileUnitDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent and no attaching, for when the caller places the root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProfileUnitDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.profile_unit_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProfileUnitDialogBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.cancel;
      Button cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.ok;
      Button ok = ViewBindings.findChildViewById(rootView, id);
      if (ok == null) {
        break missingId;
      }

      // radio_english is looked up before radio_metric, so if both are missing the exception names
      // radio_english.
      id = R.id.radio_english;
      RadioButton radioEnglish = ViewBindings.findChildViewById(rootView, id);
      if (radioEnglish == null) {
        break missingId;
      }

      id = R.id.radio_metric;
      RadioButton radioMetric = ViewBindings.findChildViewById(rootView, id);
      if (radioMetric == null) {
        break missingId;
      }

      return new ProfileUnitDialogBinding((LinearLayout) rootView, cancel, ok, radioEnglish,
          radioMetric);
    }
    // getResourceName throws Resources.NotFoundException for an unknown ID. Here, though, id is
    // always one of the four R.id constants assigned above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
