/*
 * Binds the item_drawer_subheader layout, exposing its single row_label text view next to the
 * LinearLayout root. inflate always inflates detached and then optionally adds the root to the
 * parent. Both overloads end in bind, which throws a NullPointerException naming the ID when
 * row_label is absent.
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

public final class ItemDrawerSubheaderBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final TextView rowLabel;

  private ItemDrawerSubheaderBinding(LinearLayout rootView, TextView rowLabel) {
    this.rootView = rootView;
    this.rowLabel = rowLabel;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ItemDrawerSubheaderBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemDrawerSubheaderBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Passing false here and calling addView below keeps the parent's layout params during
    // inflation while leaving attachment to the flag. parent may be null only when attachToParent
    // is false.
    View root = inflater.inflate(R.layout.item_drawer_subheader, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemDrawerSubheaderBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.row_label;
      TextView rowLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (rowLabel == null) {
        break missingId;
      }

      return new ItemDrawerSubheaderBinding((LinearLayout) rootView, rowLabel);
    }
    // Reached only through the break, when row_label was not found; the thrown message carries the
    // resolved resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
