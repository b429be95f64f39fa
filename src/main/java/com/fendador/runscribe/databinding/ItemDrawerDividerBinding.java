/*
 * Wraps the drawer divider layout, whose LinearLayout root is the only view this binding holds.
 * inflate builds R.layout.item_drawer_divider, and bind just checks the root and casts it.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.fendador.runscribe.R;

public final class ItemDrawerDividerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ItemDrawerDividerBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDrawerDividerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDrawerDividerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_drawer_divider, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * There are no child ids to look up, so this bind has no missing-view path. Its only checks are
   * the null test and the cast.
   */
  @NonNull
  public static ItemDrawerDividerBinding bind(@NonNull View rootView) {
    // Casting null would succeed and yield a binding whose getRoot returns null. This check
    // rejects null instead, with the message "rootView", even though the parameter is marked
    // @NonNull.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root is not a LinearLayout.
    return new ItemDrawerDividerBinding((LinearLayout) rootView);
  }
}
