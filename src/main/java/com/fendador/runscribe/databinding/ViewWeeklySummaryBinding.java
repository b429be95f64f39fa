/*
 * Inflates or wraps the weekly summary layout, whose LinearLayout root is also exposed as
 * summaryContainer, so getRoot and that field return the same object. No child is looked up, so
 * bind never reports a missing view.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fendador.runscribe.R;

import androidx.viewbinding.ViewBinding;

public final class ViewWeeklySummaryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout summaryContainer;

  private ViewWeeklySummaryBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout summaryContainer) {
    this.rootView = rootView;
    this.summaryContainer = summaryContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewWeeklySummaryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewWeeklySummaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_weekly_summary, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewWeeklySummaryBinding bind(@NonNull View rootView) {
    // The only null guard, because nothing else here dereferences rootView before the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Taken from the root by a cast, not found by ID; a root of another type throws
    // ClassCastException.
    LinearLayout summaryContainer = (LinearLayout) rootView;

    return new ViewWeeklySummaryBinding((LinearLayout) rootView, summaryContainer);
  }
}
