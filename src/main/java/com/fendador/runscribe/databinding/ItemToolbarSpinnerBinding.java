/*
 * Binds item_toolbar_spinner, holding its LinearLayout root and its one label text view. inflate
 * creates the view unattached, adds it to parent if asked, and hands it to bind. bind throws a
 * NullPointerException naming the ID when label is absent, and otherwise returns a binding with
 * final fields.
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

public final class ItemToolbarSpinnerBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final TextView label;

  private ItemToolbarSpinnerBinding(LinearLayout rootView, TextView label) {
    this.rootView = rootView;
    this.label = label;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ItemToolbarSpinnerBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemToolbarSpinnerBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The parent's layout params apply even though attachment waits for addView below. A null
    // parent with attachToParent true would throw there.
    View root = inflater.inflate(R.layout.item_toolbar_spinner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemToolbarSpinnerBinding bind(View rootView) {
    int id;
    // A failed lookup breaks out of this labeled block to the shared error path with id already
    // set.
    missingId: {
      id = R.id.label;
      TextView label = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      return new ItemToolbarSpinnerBinding((LinearLayout) rootView, label);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
