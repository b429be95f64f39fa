/*
 * Wraps the fragment_oobe_mount_select layout, a LinearLayout root holding one nested view with id
 * view_personalize_location. inflate loads the layout and calls bind. bind finds that view, builds
 * a ViewPersonalizeLocationBinding for it and keeps both.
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

public final class FragmentOobeMountSelectBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ViewPersonalizeLocationBinding viewPersonalizeLocation;

  private FragmentOobeMountSelectBinding(@NonNull LinearLayout rootView,
      @NonNull ViewPersonalizeLocationBinding viewPersonalizeLocation) {
    this.rootView = rootView;
    this.viewPersonalizeLocation = viewPersonalizeLocation;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOobeMountSelectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOobeMountSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so root is the layout's own top view. It is added to parent by hand
    // afterwards, and only when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_oobe_mount_select, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOobeMountSelectBinding bind(@NonNull View rootView) {
    View viewPersonalizeLocation = ViewBindings.findChildViewById(rootView, R.id.view_personalize_location);
    // A missing view_personalize_location throws before any nested binding is built, with the
    // message naming that id.
    if (viewPersonalizeLocation == null) {
      throw new NullPointerException(
          "Missing required view with ID: ".concat(
              rootView.getResources().getResourceName(R.id.view_personalize_location)
          )
      );
    }
    ViewPersonalizeLocationBinding binding_viewPersonalizeLocation = ViewPersonalizeLocationBinding.bind(viewPersonalizeLocation);

    // The nested binding is built before this cast, so a non-LinearLayout root fails only here.
    return new FragmentOobeMountSelectBinding((LinearLayout) rootView, binding_viewPersonalizeLocation);
  }
}
