/*
 * Binds activity_runners. bind finds the toolbar under the LinearLayout root, wraps it in a
 * ToolbarBinding, and returns a holder with both. The one-argument inflate passes a null parent
 * and no attachment; the three-argument form inflates and then attaches only when asked. A missing
 * toolbar throws a NullPointerException with its resource name.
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

/**
 * Binding for activity_runners.
 */
public final class ActivityRunnersBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ToolbarBinding toolbar;

  /**
   * The constructor is private; bind is its only caller.
   */
  private ActivityRunnersBinding(@NonNull LinearLayout rootView, @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRunnersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRunnersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_runners, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRunnersBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // toolbar is a nested layout, so the found view is passed to ToolbarBinding.bind rather than
      // stored as it is.
      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      return new ActivityRunnersBinding((LinearLayout) rootView, binding_toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
