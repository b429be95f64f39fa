/*
 * Binds the clinic screen layout to typed fields: a SwipeRefreshLayout root holding a row and a
 * text view for each of the name, street, city, state, postal code and country fields. Both
 * inflate overloads inflate the layout and pass its root to bind. bind looks up twelve children in
 * a fixed order, then either builds the binding or throws a NullPointerException naming the first
 * missing id. The root is held twice, as the private rootView returned by getRoot and as the
 * public root field, and bind fills both with the same object.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;

public final class FragmentClinicBinding implements ViewBinding {
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final LinearLayout cityRow;

  @NonNull
  public final LinearLayout countryRow;

  @NonNull
  public final LinearLayout nameRow;

  @NonNull
  public final LinearLayout postalCodeRow;

  /**
   * This is the same SwipeRefreshLayout instance as rootView, because bind fills both from one
   * cast of the view it receives. Refresh state set through either reference therefore applies to
   * the one view.
   */
  @NonNull
  public final SwipeRefreshLayout root;

  @NonNull
  public final LinearLayout stateRow;

  @NonNull
  public final LinearLayout streetRow;

  @NonNull
  public final TextView tvCity;

  @NonNull
  public final TextView tvCountry;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvPostalCode;

  @NonNull
  public final TextView tvState;

  @NonNull
  public final TextView tvStreet;

  private FragmentClinicBinding(@NonNull final SwipeRefreshLayout rootView,
      @NonNull final LinearLayout cityRow, @NonNull final LinearLayout countryRow,
      @NonNull final LinearLayout nameRow, @NonNull final LinearLayout postalCodeRow,
      @NonNull final SwipeRefreshLayout root, @NonNull final LinearLayout stateRow,
      @NonNull final LinearLayout streetRow, @NonNull final TextView tvCity,
      @NonNull final TextView tvCountry, @NonNull final TextView tvName,
      @NonNull final TextView tvPostalCode, @NonNull final TextView tvState,
      @NonNull final TextView tvStreet) {
    this.rootView = rootView;
    this.cityRow = cityRow;
    this.countryRow = countryRow;
    this.nameRow = nameRow;
    this.postalCodeRow = postalCodeRow;
    this.root = root;
    this.stateRow = stateRow;
    this.streetRow = streetRow;
    this.tvCity = tvCity;
    this.tvCountry = tvCountry;
    this.tvName = tvName;
    this.tvPostalCode = tvPostalCode;
    this.tvState = tvState;
    this.tvStreet = tvStreet;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentClinicBinding inflate(@NonNull final LayoutInflater inflater) {
    // Inflates with no parent and attaches nothing, so the caller must place getRoot() in a
    // container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentClinicBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // The parent only supplies layout params here; attaching happens below, and only when asked.
    final View root = inflater.inflate(R.layout.fragment_clinic, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent, or this call throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentClinicBinding bind(@NonNull final View rootView) {
    // A missing view leaves the block with its id set, for the error message below.
    int id;
    missingId: {
      id = R.id.city_row;
      // Lookups run in this fixed order, so when several views are absent the error names the
      // first one. For example, if city_row and tv_street are both missing, id still holds
      // city_row when the block is left.
      final LinearLayout cityRow = ViewBindings.findChildViewById(rootView, id);
      if (cityRow == null) {
        break missingId;
      }

      id = R.id.country_row;
      final LinearLayout countryRow = ViewBindings.findChildViewById(rootView, id);
      if (countryRow == null) {
        break missingId;
      }

      id = R.id.name_row;
      final LinearLayout nameRow = ViewBindings.findChildViewById(rootView, id);
      if (nameRow == null) {
        break missingId;
      }

      id = R.id.postal_code_row;
      final LinearLayout postalCodeRow = ViewBindings.findChildViewById(rootView, id);
      if (postalCodeRow == null) {
        break missingId;
      }

      // root is the view passed in, taken by cast rather than looked up. A root that is not a
      // SwipeRefreshLayout throws ClassCastException here, so the later lookups never run.
      final SwipeRefreshLayout root = (SwipeRefreshLayout) rootView;

      id = R.id.state_row;
      final LinearLayout stateRow = ViewBindings.findChildViewById(rootView, id);
      if (stateRow == null) {
        break missingId;
      }

      id = R.id.street_row;
      final LinearLayout streetRow = ViewBindings.findChildViewById(rootView, id);
      if (streetRow == null) {
        break missingId;
      }

      id = R.id.tv_city;
      final TextView tvCity = ViewBindings.findChildViewById(rootView, id);
      if (tvCity == null) {
        break missingId;
      }

      id = R.id.tv_country;
      final TextView tvCountry = ViewBindings.findChildViewById(rootView, id);
      if (tvCountry == null) {
        break missingId;
      }

      id = R.id.tv_name;
      final TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tv_postal_code;
      final TextView tvPostalCode = ViewBindings.findChildViewById(rootView, id);
      if (tvPostalCode == null) {
        break missingId;
      }

      id = R.id.tv_state;
      final TextView tvState = ViewBindings.findChildViewById(rootView, id);
      if (tvState == null) {
        break missingId;
      }

      id = R.id.tv_street;
      final TextView tvStreet = ViewBindings.findChildViewById(rootView, id);
      if (tvStreet == null) {
        break missingId;
      }

      // rootView and root receive the same object here. The constructor is reached only after all
      // twelve lookups have succeeded.
      return new FragmentClinicBinding((SwipeRefreshLayout) rootView, cityRow, countryRow, nameRow,
          postalCodeRow, root, stateRow, streetRow, tvCity, tvCountry, tvName, tvPostalCode,
          tvState, tvStreet);
    }
    // For example, a layout without tv_city yields "Missing required view with ID:
    // com.fendador.runscribe:id/tv_city".
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
