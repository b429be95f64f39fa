/*
 * Wraps the dialog_input_text layout, a LinearLayout with an EditText and cancel and ok Buttons,
 * as typed final fields. Views reach the binding only through bind, either directly or via
 * inflate. bind builds the binding only after finding all three children; otherwise it throws
 * NullPointerException naming the first missing id.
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

public final class DialogInputTextBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancel;

  @NonNull
  public final EditText editText;

  @NonNull
  public final Button ok;

  /**
   * cancel and ok share the Button type. Swapping them in this argument list or in the call in
   * bind would still compile, yet would wire each field to the other button.
   */
  private DialogInputTextBinding(@NonNull LinearLayout rootView, @NonNull Button cancel,
      @NonNull EditText editText, @NonNull Button ok) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.editText = editText;
    this.ok = ok;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogInputTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogInputTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Nothing is attached during inflation. The optional addView below does that, and it needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.dialog_input_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogInputTextBinding bind(@NonNull View rootView) {
    // The first required child view that is missing is reported by its resource name.
    int id;
    // The lookup order cancel, edit_text, ok decides which id is reported when several are
    // missing. With both edit_text and ok absent, only edit_text is named.
    missingId: {
      id = R.id.cancel;
      Button cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.edit_text;
      EditText editText = ViewBindings.findChildViewById(rootView, id);
      if (editText == null) {
        break missingId;
      }

      id = R.id.ok;
      Button ok = ViewBindings.findChildViewById(rootView, id);
      if (ok == null) {
        break missingId;
      }

      return new DialogInputTextBinding((LinearLayout) rootView, cancel, editText, ok);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
