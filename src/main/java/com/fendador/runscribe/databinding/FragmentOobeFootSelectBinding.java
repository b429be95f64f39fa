/*
 * Binds the fragment_oobe_foot_select layout, whose LinearLayout root contains one nested view
 * with id view_personalize_foot. bind finds that view, wraps it with
 * ViewPersonalizeFootBinding.bind and stores the result. Callers reach that part of the layout
 * through viewPersonalizeFoot.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;

public final class FragmentOobeFootSelectBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ViewPersonalizeFootBinding viewPersonalizeFoot;

  private FragmentOobeFootSelectBinding(@NonNull LinearLayout rootView,
      @NonNull ViewPersonalizeFootBinding viewPersonalizeFoot) {
    this.rootView = rootView;
    this.viewPersonalizeFoot = viewPersonalizeFoot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOobeFootSelectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOobeFootSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_oobe_foot_select, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOobeFootSelectBinding bind(@NonNull View rootView) {
    View viewPersonalizeFoot = ViewBindings.findChildViewById(rootView, R.id.view_personalize_foot);
    // With a single child there is no labeled block; the id is resolved to its name inline, so the
    // message has the same form as in the other bindings.
    if (viewPersonalizeFoot == null) {
      throw new NullPointerException(
          "Missing required view with ID: ".concat(
              rootView.getResources().getResourceName(R.id.view_personalize_foot)
          )
      );
    }
    // Runs only after the null check, so ViewPersonalizeFootBinding.bind always receives a view
    // that was found.
    ViewPersonalizeFootBinding binding_viewPersonalizeFoot = ViewPersonalizeFootBinding.bind(viewPersonalizeFoot);

    // A root of another type throws ClassCastException here, after the nested bind has already
    // run.
    return new FragmentOobeFootSelectBinding((LinearLayout) rootView, binding_viewPersonalizeFoot);
  }
}
