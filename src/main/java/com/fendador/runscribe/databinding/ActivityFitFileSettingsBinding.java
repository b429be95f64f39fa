/*
 * Binds activity_fit_file_settings. bind looks up the fit_update_interval row, then the toolbar
 * (wrapped in a ToolbarBinding), then the tv_fit_interval_value text, and returns a holder with
 * all three. Every public field is final and non-null, set once by the private constructor, which
 * only bind calls. The first id not found stops the lookups and is reported in a
 * NullPointerException.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;

/**
 * Binding for activity_fit_file_settings.
 */
public final class ActivityFitFileSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as LinearLayout, so the view with this id must be a LinearLayout, or bind fails with
   * ClassCastException.
   */
  @NonNull
  public final LinearLayout fitUpdateInterval;

  @NonNull
  public final ToolbarBinding toolbar;

  @NonNull
  public final TextView tvFitIntervalValue;

  private ActivityFitFileSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout fitUpdateInterval, @NonNull ToolbarBinding toolbar,
      @NonNull TextView tvFitIntervalValue) {
    this.rootView = rootView;
    this.fitUpdateInterval = fitUpdateInterval;
    this.toolbar = toolbar;
    this.tvFitIntervalValue = tvFitIntervalValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFitFileSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFitFileSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the root layout params that fit the parent;
    // attachment happens only through the addView call below.
    View root = inflater.inflate(R.layout.activity_fit_file_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFitFileSettingsBinding bind(@NonNull View rootView) {
    int id;
    // Suppose the layout lacks only tv_fit_interval_value. The first two lookups succeed, id ends
    // as R.id.tv_fit_interval_value, and the exception message carries that resource name.
    missingId: {
      id = R.id.fit_update_interval;
      LinearLayout fitUpdateInterval = ViewBindings.findChildViewById(rootView, id);
      if (fitUpdateInterval == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      id = R.id.tv_fit_interval_value;
      TextView tvFitIntervalValue = ViewBindings.findChildViewById(rootView, id);
      if (tvFitIntervalValue == null) {
        break missingId;
      }

      return new ActivityFitFileSettingsBinding((LinearLayout) rootView, fitUpdateInterval,
          binding_toolbar, tvFitIntervalValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
