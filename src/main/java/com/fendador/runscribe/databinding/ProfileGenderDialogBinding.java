/*
 * Binds profile_gender_dialog on a LinearLayout root, exposing cancel and ok buttons plus two
 * RadioButtons for the female and male choices. bind fills the four fields in the order cancel,
 * ok, radio_female, radio_male. It constructs the binding only after all four are found.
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
 * Binding for profile_gender_dialog.
 */
public final class ProfileGenderDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancel;

  @NonNull
  public final Button ok;

  /**
   * Both RadioButton fields are plain references. This class keeps no selection state of its own,
   * so the checked state is read from the views themselves.
   */
  @NonNull
  public final RadioButton radioFemale;

  @NonNull
  public final RadioButton radioMale;

  private ProfileGenderDialogBinding(@NonNull LinearLayout rootView, @NonNull Button cancel,
      @NonNull Button ok, @NonNull RadioButton radioFemale, @NonNull RadioButton radioMale) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.ok = ok;
    this.radioFemale = radioFemale;
    this.radioMale = radioMale;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProfileGenderDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProfileGenderDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // R.layout.profile_gender_dialog fixes which XML tree is built. The IDs searched in bind must
    // exist within that tree, or bind throws.
    View root = inflater.inflate(R.layout.profile_gender_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProfileGenderDialogBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block stands in for nested ifs: every null check breaks to the same error path
    // below, and only the path where all views are found reaches the return.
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

      id = R.id.radio_female;
      RadioButton radioFemale = ViewBindings.findChildViewById(rootView, id);
      if (radioFemale == null) {
        break missingId;
      }

      id = R.id.radio_male;
      RadioButton radioMale = ViewBindings.findChildViewById(rootView, id);
      if (radioMale == null) {
        break missingId;
      }

      return new ProfileGenderDialogBinding((LinearLayout) rootView, cancel, ok, radioFemale,
          radioMale);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
