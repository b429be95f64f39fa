/*
 * Binds layout_sacral_image, keeping only its ConstraintLayout root because the layout has no
 * bound children. The inflate overloads inflate detached, optionally add the view to parent, and
 * delegate to bind, which rejects null and casts.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.fendador.runscribe.R;

import androidx.viewbinding.ViewBinding;

public final class LayoutSacralImageBinding implements ViewBinding {
  private final ConstraintLayout rootView;

  private LayoutSacralImageBinding(ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static LayoutSacralImageBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static LayoutSacralImageBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Passing false leaves attachment to addView below, so the view is added at most once and only
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.layout_sacral_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static LayoutSacralImageBinding bind(View rootView) {
    // A null root fails here with the parameter name as the message; any other input goes straight
    // to the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new LayoutSacralImageBinding((ConstraintLayout) rootView);
  }
}
