/*
 * Binds real_time_dialog: a title TextView, a RecyclerView for options and a cancel button under a
 * LinearLayout root. Unlike the profile dialogs, the cancel button's ID here is cancel_btn, and
 * there is no ok button to bind.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;

/**
 * Binding for real_time_dialog.
 */
public final class RealTimeDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancelBtn;

  /**
   * The RecyclerView is only bound here, not configured. It shows no items until an adapter and a
   * layout manager are set on it.
   */
  @NonNull
  public final RecyclerView optionsRecyclerView;

  @NonNull
  public final TextView tvDialogTitle;

  private RealTimeDialogBinding(@NonNull LinearLayout rootView, @NonNull Button cancelBtn,
      @NonNull RecyclerView optionsRecyclerView, @NonNull TextView tvDialogTitle) {
    this.rootView = rootView;
    this.cancelBtn = cancelBtn;
    this.optionsRecyclerView = optionsRecyclerView;
    this.tvDialogTitle = tvDialogTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RealTimeDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RealTimeDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching happens after inflation, so the returned binding is the same whether
    // attachToParent is true or false; only the parent's child list differs.
    View root = inflater.inflate(R.layout.real_time_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RealTimeDialogBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // cancel_btn is searched first, so a missing cancel button is the one reported even when the
      // other two views are also missing.
      id = R.id.cancel_btn;
      Button cancelBtn = ViewBindings.findChildViewById(rootView, id);
      if (cancelBtn == null) {
        break missingId;
      }

      id = R.id.options_recycler_view;
      RecyclerView optionsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (optionsRecyclerView == null) {
        break missingId;
      }

      id = R.id.tv_dialog_title;
      TextView tvDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDialogTitle == null) {
        break missingId;
      }

      return new RealTimeDialogBinding((LinearLayout) rootView, cancelBtn, optionsRecyclerView,
          tvDialogTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
