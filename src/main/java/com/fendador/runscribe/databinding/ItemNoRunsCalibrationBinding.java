/*
 * Wraps the item_no_runs_calibration layout in a binding that holds only its LinearLayout root,
 * because no child views are bound. The inflate overloads build the view and hand it to bind,
 * which just checks for null and casts.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.fendador.runscribe.R;

import androidx.viewbinding.ViewBinding;

public final class ItemNoRunsCalibrationBinding implements ViewBinding {
  private final LinearLayout rootView;

  private ItemNoRunsCalibrationBinding(LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ItemNoRunsCalibrationBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemNoRunsCalibrationBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflated unattached, so addView below is the single point where the view joins parent.
    // parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_no_runs_calibration, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemNoRunsCalibrationBinding bind(View rootView) {
    // With no child IDs to look up, a null root is the only failure case checked. A root that is
    // not a LinearLayout fails at the cast with ClassCastException instead.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ItemNoRunsCalibrationBinding((LinearLayout) rootView);
  }
}
