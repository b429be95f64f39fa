/*
 * Holds direct references to the views of the item_drawer_profile layout so callers avoid repeated
 * lookups. Both inflate overloads lead to bind. bind looks up four required children by ID and
 * builds a binding with final fields, or throws a NullPointerException naming the first ID it
 * could not find. The inflated root must be a LinearLayout, because bind casts it.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendador.runscribe.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ItemDrawerProfileBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final TextView badge;

  public final ImageView rowIcon;

  public final TextView rowLabel;

  public final TextView rowLabelSubtitle;

  private ItemDrawerProfileBinding(LinearLayout rootView, TextView badge,
      ImageView rowIcon, TextView rowLabel,
      TextView rowLabelSubtitle) {
    this.rootView = rootView;
    this.badge = badge;
    this.rowIcon = rowIcon;
    this.rowLabel = rowLabel;
    this.rowLabelSubtitle = rowLabelSubtitle;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ItemDrawerProfileBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemDrawerProfileBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false even when attaching, so the parent still supplies layout
    // params, then adds the view itself. With attachToParent true, a null parent would throw at
    // addView.
    View root = inflater.inflate(R.layout.item_drawer_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemDrawerProfileBinding bind(View rootView) {
    int id;
    // The labeled block lets each failed lookup break out with id set to the missing view's ID, so
    // one throw site reports whichever lookup failed first. Checks run in the order badge,
    // row_icon, row_label, row_label_subtitle.
    missingId: {
      id = R.id.badge;
      TextView badge = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (badge == null) {
        break missingId;
      }

      id = R.id.row_icon;
      ImageView rowIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (rowIcon == null) {
        break missingId;
      }

      id = R.id.row_label;
      TextView rowLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (rowLabel == null) {
        break missingId;
      }

      id = R.id.row_label_subtitle;
      TextView rowLabelSubtitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (rowLabelSubtitle == null) {
        break missingId;
      }

      return new ItemDrawerProfileBinding((LinearLayout) rootView, badge, rowIcon, rowLabel,
          rowLabelSubtitle);
    }
    // getResourceName turns the integer ID left by the failed lookup into its full resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
