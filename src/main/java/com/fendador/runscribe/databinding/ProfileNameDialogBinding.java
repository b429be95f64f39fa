/*
 * Binds profile_name_dialog under a LinearLayout root, exposing two EditText fields for first and
 * last name and cancel and ok buttons. inflate creates the tree and passes it to bind. bind
 * resolves the four views in order and throws on the first missing one.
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

/**
 * Binding for profile_name_dialog.
 */
public final class ProfileNameDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancel;

  /**
   * Holds the view, not its text. Reading getText returns whatever the user has typed at the
   * moment of the call.
   */
  @NonNull
  public final EditText firstName;

  @NonNull
  public final EditText lastName;

  @NonNull
  public final Button ok;

  private ProfileNameDialogBinding(@NonNull LinearLayout rootView, @NonNull Button cancel,
      @NonNull EditText firstName, @NonNull EditText lastName, @NonNull Button ok) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.firstName = firstName;
    this.lastName = lastName;
    this.ok = ok;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProfileNameDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProfileNameDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, inflate returns the layout's own root rather than the parent. The
    // cast in bind relies on receiving that root.
    View root = inflater.inflate(R.layout.profile_name_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProfileNameDialogBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.cancel;
      Button cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.first_name;
      EditText firstName = ViewBindings.findChildViewById(rootView, id);
      if (firstName == null) {
        break missingId;
      }

      id = R.id.last_name;
      EditText lastName = ViewBindings.findChildViewById(rootView, id);
      if (lastName == null) {
        break missingId;
      }

      id = R.id.ok;
      Button ok = ViewBindings.findChildViewById(rootView, id);
      if (ok == null) {
        break missingId;
      }

      // All four lookups must already have succeeded to reach this point. The root is then cast to
      // LinearLayout.
      return new ProfileNameDialogBinding((LinearLayout) rootView, cancel, firstName, lastName, ok);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
