/*
 * Provides the binding for layout_laces_image, holding only its ConstraintLayout root because no
 * child views are bound. inflate creates the view, attaches it when asked, and passes it to bind,
 * which checks for null and casts.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.fendador.runscribe.R;

import androidx.viewbinding.ViewBinding;

public final class LayoutLacesImageBinding implements ViewBinding {
  private final ConstraintLayout rootView;

  private LayoutLacesImageBinding(ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static LayoutLacesImageBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static LayoutLacesImageBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Attached only through addView below. With attachToParent true, parent must be non-null or
    // addView throws.
    View root = inflater.inflate(R.layout.layout_laces_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static LayoutLacesImageBinding bind(View rootView) {
    // The only check is for null; the cast below throws ClassCastException if the layout's root is
    // not a ConstraintLayout.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new LayoutLacesImageBinding((ConstraintLayout) rootView);
  }
}
