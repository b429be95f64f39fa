/*
 * Binds activity_edit_foot. bind looks up the cancel button and then the view_personalize_foot
 * subtree under the root, and wraps that subtree in a ViewPersonalizeFootBinding. Both inflate
 * overloads end in bind, so every instance holds non-null views. The first missing id stops the
 * lookups with a NullPointerException that names it.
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

/**
 * Binding for activity_edit_foot.
 */
public final class ActivityEditFootBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancel;

  @NonNull
  public final ViewPersonalizeFootBinding viewPersonalizeFoot;

  private ActivityEditFootBinding(@NonNull LinearLayout rootView, @NonNull Button cancel,
      @NonNull ViewPersonalizeFootBinding viewPersonalizeFoot) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.viewPersonalizeFoot = viewPersonalizeFoot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEditFootBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEditFootBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and calling addView separately still gives the view the parent's layout
    // params, while attachment is left to the flag.
    View root = inflater.inflate(R.layout.activity_edit_foot, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEditFootBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block is the single exit for failures. Each break skips to the code after the
    // block, with id still holding the id that was not found. For example, if only the cancel
    // button exists, id is R.id.view_personalize_foot.
    missingId: {
      id = R.id.cancel;
      Button cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.view_personalize_foot;
      View viewPersonalizeFoot = ViewBindings.findChildViewById(rootView, id);
      if (viewPersonalizeFoot == null) {
        break missingId;
      }
      ViewPersonalizeFootBinding binding_viewPersonalizeFoot =
          ViewPersonalizeFootBinding.bind(viewPersonalizeFoot);

      // The root is cast without a check, so a layout whose root is not a LinearLayout throws
      // ClassCastException here.
      return new ActivityEditFootBinding((LinearLayout) rootView, cancel,
          binding_viewPersonalizeFoot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
