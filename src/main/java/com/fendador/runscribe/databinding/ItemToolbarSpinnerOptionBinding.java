/*
 * Binds item_toolbar_spinner_option: a LinearLayout root and a label text view looked up by
 * R.id.label. The inflate overloads build the view detached, attach it on request, then call bind.
 * bind returns the binding or throws a NullPointerException naming the missing ID.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendador.runscribe.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ItemToolbarSpinnerOptionBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final TextView label;

  private ItemToolbarSpinnerOptionBinding(LinearLayout rootView,
      TextView label) {
    this.rootView = rootView;
    this.label = label;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ItemToolbarSpinnerOptionBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemToolbarSpinnerOptionBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflated detached; addView below is the only place the view joins parent.
    View root = inflater.inflate(R.layout.item_toolbar_spinner_option, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemToolbarSpinnerOptionBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.label;
      TextView label = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      // The root cast runs only after label is found, so a missing label is reported before any
      // ClassCastException from a wrong root type could arise.
      return new ItemToolbarSpinnerOptionBinding((LinearLayout) rootView, label);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
