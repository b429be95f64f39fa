/*
 * Provides the binding for item_pending_runs, a layout with no bound children, so the object
 * carries only the LinearLayout root. Both inflate overloads end in bind, which rejects a null
 * root and casts anything else.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.fendador.runscribe.R;

import androidx.viewbinding.ViewBinding;

public final class ItemPendingRunsBinding implements ViewBinding {
  private final LinearLayout rootView;

  private ItemPendingRunsBinding(LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ItemPendingRunsBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemPendingRunsBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Attachment is deferred to addView below. The one-argument inflate passes a null parent and
    // false, so no parent is touched.
    View root = inflater.inflate(R.layout.item_pending_runs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemPendingRunsBinding bind(View rootView) {
    // The exception message is just the parameter name, unlike the ID-based messages of bindings
    // that look up children.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ItemPendingRunsBinding((LinearLayout) rootView);
  }
}
