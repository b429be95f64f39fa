/*
 * Wraps the layout_actionbar layout in a binding that holds only its LinearLayout root, because no
 * child views are bound. inflate builds the view and optionally attaches it, and bind checks the
 * root for null before casting.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.fendador.runscribe.R;

import androidx.viewbinding.ViewBinding;

public final class LayoutActionbarBinding implements ViewBinding {
  private final LinearLayout rootView;

  private LayoutActionbarBinding(LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static LayoutActionbarBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static LayoutActionbarBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Not attached during inflation; addView below does that when attachToParent is true, so
    // parent must then be non-null.
    View root = inflater.inflate(R.layout.layout_actionbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static LayoutActionbarBinding bind(View rootView) {
    // Null is the only input checked; a wrong root type surfaces as a ClassCastException at the
    // cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new LayoutActionbarBinding((LinearLayout) rootView);
  }
}
