/*
 * Binds the activity_bar_test layout, whose LinearLayout root is the only view the binding
 * exposes.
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

public final class ActivityBarTestBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ActivityBarTestBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBarTestBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBarTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the returned view is the layout's own root rather than
    // parent. The next step attaches it only when asked.
    View root = inflater.inflate(R.layout.activity_bar_test, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBarTestBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // If the root is any other view type, this cast throws ClassCastException.
    return new ActivityBarTestBinding((LinearLayout) rootView);
  }
}
