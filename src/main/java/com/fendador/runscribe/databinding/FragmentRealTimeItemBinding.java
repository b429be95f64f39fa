/*
 * Wraps one inflated real-time item layout with a LinearLayout root and exposes its eight required
 * children. Among them are two LinearLayouts, several TextViews, an edit ImageView and a
 * SymmetryGraph. The inflate overloads build the view and delegate to bind, which resolves every
 * child by id and throws on the first one absent. The private constructor is reached only from
 * bind, so every field of a returned binding is non-null.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fendador.runscribe.R;
import com.fendador.runscribe.ui.SymmetryGraph;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FragmentRealTimeItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivEdit;

  @NonNull
  public final TextView leftData;

  @NonNull
  public final LinearLayout llMultiplyData;

  @NonNull
  public final LinearLayout llSingleData;

  @NonNull
  public final TextView optionName;

  @NonNull
  public final TextView rightData;

  /**
   * SymmetryGraph comes from the app's ui package. The layout must declare that class at
   * symmetry_graph for the cast in bind to succeed.
   */
  @NonNull
  public final SymmetryGraph symmetryGraph;

  @NonNull
  public final TextView tvData;

  /**
   * Assigns the references unchecked. Callers never see it, because bind is its only caller.
   */
  private FragmentRealTimeItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivEdit,
      @NonNull TextView leftData, @NonNull LinearLayout llMultiplyData,
      @NonNull LinearLayout llSingleData, @NonNull TextView optionName,
      @NonNull TextView rightData, @NonNull SymmetryGraph symmetryGraph,
      @NonNull TextView tvData) {
    this.rootView = rootView;
    this.ivEdit = ivEdit;
    this.leftData = leftData;
    this.llMultiplyData = llMultiplyData;
    this.llSingleData = llSingleData;
    this.optionName = optionName;
    this.rightData = rightData;
    this.symmetryGraph = symmetryGraph;
    this.tvData = tvData;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRealTimeItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRealTimeItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, then attaches by hand when asked. The parent only contributes
    // layout params otherwise and must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_real_time_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRealTimeItemBinding bind(@NonNull View rootView) {
    // On the first missing child view, breaks out with its id for the error message.
    int id;
    // Checks run in field order. When several ids are missing, only the first, for example iv_edit
    // before tv_data, appears in the message.
    missingId: {
      id = R.id.iv_edit;
      ImageView ivEdit = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivEdit == null) {
        break missingId;
      }

      id = R.id.left_data;
      TextView leftData = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (leftData == null) {
        break missingId;
      }

      id = R.id.ll_multiply_data;
      LinearLayout llMultiplyData = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (llMultiplyData == null) {
        break missingId;
      }

      id = R.id.ll_single_data;
      LinearLayout llSingleData = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (llSingleData == null) {
        break missingId;
      }

      id = R.id.option_name;
      TextView optionName = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (optionName == null) {
        break missingId;
      }

      id = R.id.right_data;
      TextView rightData = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (rightData == null) {
        break missingId;
      }

      id = R.id.symmetry_graph;
      // Fails with ClassCastException rather than the missing-view path if the view at this id is
      // not a SymmetryGraph.
      SymmetryGraph symmetryGraph = (SymmetryGraph) ViewBindings.findChildViewById(rootView, id);
      if (symmetryGraph == null) {
        break missingId;
      }

      id = R.id.tv_data;
      TextView tvData = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvData == null) {
        break missingId;
      }

      // Every child is non-null here. The root cast to LinearLayout happens last, so a wrong root
      // type only shows up after all children are found.
      return new FragmentRealTimeItemBinding((LinearLayout) rootView, ivEdit, leftData,
          llMultiplyData, llSingleData, optionName, rightData, symmetryGraph, tvData);
    }
    // Resolves the missing child's id to its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
