/*
 * Binds profile_decimal_number_dialog, whose LinearLayout root contains a title TextView, a
 * KeyboardNumberPicker and cancel and ok buttons. The picker's type comes from the app's own ui
 * package. The lookup in bind therefore succeeds only if the decimal_number_picker view is
 * declared with that class. A view of another class fails the assignment with ClassCastException
 * rather than the missing-view exception.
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
 * Binding for profile_decimal_number_dialog.
 */
public final class ProfileDecimalNumberDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancel;

  /**
   * Typed as the app's KeyboardNumberPicker rather than a platform widget, so callers reach its
   * own methods without a cast.
   */
  @NonNull
  public final KeyboardNumberPicker decimalNumberPicker;

  @NonNull
  public final Button ok;

  @NonNull
  public final TextView tvTitle;

  private ProfileDecimalNumberDialogBinding(@NonNull LinearLayout rootView, @NonNull Button cancel,
      @NonNull KeyboardNumberPicker decimalNumberPicker, @NonNull Button ok,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.decimalNumberPicker = decimalNumberPicker;
    this.ok = ok;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProfileDecimalNumberDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProfileDecimalNumberDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.profile_decimal_number_dialog, parent, false);
    // addView runs only after inflation finished without attaching, so the root is added exactly
    // once. With attachToParent true and a null parent, this call throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProfileDecimalNumberDialogBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.cancel;
      Button cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.decimal_number_picker;
      KeyboardNumberPicker decimalNumberPicker = ViewBindings.findChildViewById(rootView, id);
      if (decimalNumberPicker == null) {
        break missingId;
      }

      id = R.id.ok;
      Button ok = ViewBindings.findChildViewById(rootView, id);
      if (ok == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new ProfileDecimalNumberDialogBinding((LinearLayout) rootView, cancel,
          decimalNumberPicker, ok, tvTitle);
    }
    // id still holds the last ID tried. When only tv_title is absent, for example, it equals
    // R.id.tv_title and the message ends with that resource's full name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
