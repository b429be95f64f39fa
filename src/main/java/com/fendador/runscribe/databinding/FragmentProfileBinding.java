/*
 * Wraps the inflated profile layout, whose root is a SwipeRefreshLayout, and gives typed access to
 * seven TextViews and seven row LinearLayouts inside it. Both inflate overloads build the view
 * tree and hand it to bind, and code that already holds an inflated view can call bind directly.
 * bind looks up every child by id, and only bind calls the private constructor. An instance
 * therefore exists only when every required child was found, so callers can read the public final
 * fields without null checks.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fendador.runscribe.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FragmentProfileBinding implements ViewBinding {
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final TextView birthdate;

  /**
   * Each TextView field has a LinearLayout field with the same name plus Row, and bind requires
   * both of them.
   */
  @NonNull
  public final LinearLayout birthdateRow;

  @NonNull
  public final TextView gender;

  @NonNull
  public final LinearLayout genderRow;

  @NonNull
  public final TextView height;

  @NonNull
  public final LinearLayout heightRow;

  @NonNull
  public final TextView name;

  @NonNull
  public final LinearLayout nameRow;

  /**
   * Not found by an id lookup: bind casts the root view itself, so this always refers to the same
   * SwipeRefreshLayout as rootView and can never be the view reported missing.
   */
  @NonNull
  public final SwipeRefreshLayout root;

  @NonNull
  public final TextView strideRateThreshold;

  @NonNull
  public final LinearLayout strideRateThresholdRow;

  @NonNull
  public final TextView units;

  @NonNull
  public final LinearLayout unitsRow;

  @NonNull
  public final TextView weight;

  @NonNull
  public final LinearLayout weightRow;

  /**
   * Stores the references as given, without checks. Being private, it only receives views that
   * bind has already confirmed are non-null.
   */
  private FragmentProfileBinding(@NonNull SwipeRefreshLayout rootView, @NonNull TextView birthdate,
      @NonNull LinearLayout birthdateRow, @NonNull TextView gender,
      @NonNull LinearLayout genderRow, @NonNull TextView height, @NonNull LinearLayout heightRow,
      @NonNull TextView name, @NonNull LinearLayout nameRow, @NonNull SwipeRefreshLayout root,
      @NonNull TextView strideRateThreshold, @NonNull LinearLayout strideRateThresholdRow,
      @NonNull TextView units, @NonNull LinearLayout unitsRow, @NonNull TextView weight,
      @NonNull LinearLayout weightRow) {
    this.rootView = rootView;
    this.birthdate = birthdate;
    this.birthdateRow = birthdateRow;
    this.gender = gender;
    this.genderRow = genderRow;
    this.height = height;
    this.heightRow = heightRow;
    this.name = name;
    this.nameRow = nameRow;
    this.root = root;
    this.strideRateThreshold = strideRateThreshold;
    this.strideRateThresholdRow = strideRateThresholdRow;
    this.units = units;
    this.unitsRow = unitsRow;
    this.weight = weight;
    this.weightRow = weightRow;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false to the inflater and attaches by hand below. A given parent therefore
    // only supplies layout params for the root. When attachToParent is true, parent must be
    // non-null because addView is called on it.
    View root = inflater.inflate(R.layout.fragment_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProfileBinding bind(@NonNull View rootView) {
    // On the first missing child view, breaks out with its id for the error message.
    int id;
    // Children are checked in this fixed order and only the first missing one is reported. For
    // example, if both gender and weight are absent, the exception names gender.
    missingId: {
      id = R.id.birthdate;
      // The cast assumes the view with this id is a TextView. A view of another type throws
      // ClassCastException instead of reaching the missing-id path.
      TextView birthdate = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (birthdate == null) {
        break missingId;
      }

      id = R.id.birthdate_row;
      LinearLayout birthdateRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (birthdateRow == null) {
        break missingId;
      }

      id = R.id.gender;
      TextView gender = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (gender == null) {
        break missingId;
      }

      id = R.id.gender_row;
      LinearLayout genderRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (genderRow == null) {
        break missingId;
      }

      id = R.id.height;
      TextView height = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (height == null) {
        break missingId;
      }

      id = R.id.height_row;
      LinearLayout heightRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (heightRow == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.name_row;
      LinearLayout nameRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (nameRow == null) {
        break missingId;
      }

      // Casts the root instead of looking it up, so this step can never break out. A root that is
      // not a SwipeRefreshLayout throws ClassCastException here.
      SwipeRefreshLayout root = (SwipeRefreshLayout) rootView;

      id = R.id.stride_rate_threshold;
      TextView strideRateThreshold = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (strideRateThreshold == null) {
        break missingId;
      }

      id = R.id.stride_rate_threshold_row;
      LinearLayout strideRateThresholdRow =
          (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (strideRateThresholdRow == null) {
        break missingId;
      }

      id = R.id.units;
      TextView units = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (units == null) {
        break missingId;
      }

      id = R.id.units_row;
      LinearLayout unitsRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (unitsRow == null) {
        break missingId;
      }

      id = R.id.weight;
      TextView weight = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (weight == null) {
        break missingId;
      }

      id = R.id.weight_row;
      LinearLayout weightRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (weightRow == null) {
        break missingId;
      }

      // Reached only when every lookup returned non-null. rootView is passed twice, as the private
      // rootView and as the public root field.
      return new FragmentProfileBinding((SwipeRefreshLayout) rootView, birthdate, birthdateRow,
          gender, genderRow, height, heightRow, name, nameRow, root, strideRateThreshold,
          strideRateThresholdRow, units, unitsRow, weight, weightRow);
    }
    // getResourceName turns the numeric id into its full resource name, so the message shows the
    // id's name rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
