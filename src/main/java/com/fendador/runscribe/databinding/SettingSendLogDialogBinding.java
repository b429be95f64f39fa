/*
 * Binds setting_send_log_dialog, holding cancel and ok buttons and a user_message EditText on a
 * LinearLayout root. bind resolves the three views in the order cancel, ok, user_message. Both
 * inflate overloads return the result of bind, so a missing view surfaces from inflate as a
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

/**
 * Binding for setting_send_log_dialog.
 */
public final class SettingSendLogDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancel;

  @NonNull
  public final Button ok;

  /**
   * Typed as EditText, so callers can read and set its text without casting.
   */
  @NonNull
  public final EditText userMessage;

  private SettingSendLogDialogBinding(@NonNull LinearLayout rootView, @NonNull Button cancel,
      @NonNull Button ok, @NonNull EditText userMessage) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.ok = ok;
    this.userMessage = userMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingSendLogDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling inflate(inflater, null, false): no parent, no layout params from a parent,
    // and nothing attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingSendLogDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.setting_send_log_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingSendLogDialogBinding bind(@NonNull View rootView) {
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

      id = R.id.user_message;
      EditText userMessage = ViewBindings.findChildViewById(rootView, id);
      if (userMessage == null) {
        break missingId;
      }

      // Constructed only after all three lookups return non-null. The LinearLayout cast assumes
      // the type of the layout's root.
      return new SettingSendLogDialogBinding((LinearLayout) rootView, cancel, ok, userMessage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
