/*
 * Wraps layout_heel_image in a binding that keeps only its ConstraintLayout root, because no
 * children are bound. Both inflate overloads end in bind, which rejects a null root and casts
 * anything else.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.fendador.runscribe.R;

import androidx.viewbinding.ViewBinding;

public final class LayoutHeelImageBinding implements ViewBinding {
  private final ConstraintLayout rootView;

  private LayoutHeelImageBinding(ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static LayoutHeelImageBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static LayoutHeelImageBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflating detached and then calling addView lets the parent's layout params apply while
    // attachment follows attachToParent. The one-argument overload passes a null parent and false.
    View root = inflater.inflate(R.layout.layout_heel_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static LayoutHeelImageBinding bind(View rootView) {
    // The message is the parameter name rather than a resource ID, because there are no IDs to
    // look up.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new LayoutHeelImageBinding((ConstraintLayout) rootView);
  }
}
