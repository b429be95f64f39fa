/*
 * Binds item_runscribe_device: a LinearLayout root, also exposed as row, and five children (badge,
 * row_icon, row_label, row_subtitle, star_icon). Both inflate overloads inflate without attaching,
 * add the view to the parent when asked, and call bind. bind searches for each child in order
 * within a labeled block. A null result breaks out with id naming that view, and the common tail
 * throws a NullPointerException with its resource name. The binding, with final fields, is built
 * only once every lookup succeeds.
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

public final class ItemRunscribeDeviceBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final TextView badge;

  /**
   * Same object as rootView and the value getRoot returns.
   */
  public final LinearLayout row;

  public final ImageView rowIcon;

  public final TextView rowLabel;

  public final TextView rowSubtitle;

  public final ImageView starIcon;

  private ItemRunscribeDeviceBinding(LinearLayout rootView, TextView badge,
      LinearLayout row, ImageView rowIcon, TextView rowLabel,
      TextView rowSubtitle, ImageView starIcon) {
    this.rootView = rootView;
    this.badge = badge;
    this.row = row;
    this.rowIcon = rowIcon;
    this.rowLabel = rowLabel;
    this.rowSubtitle = rowSubtitle;
    this.starIcon = starIcon;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ItemRunscribeDeviceBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemRunscribeDeviceBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Passing false keeps attachment under this method's control through addView below. parent
    // must be non-null if attachToParent is true.
    View root = inflater.inflate(R.layout.item_runscribe_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemRunscribeDeviceBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.badge;
      TextView badge = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (badge == null) {
        break missingId;
      }

      // row is the root cast to LinearLayout, so this step needs no lookup and can fail only at
      // the cast.
      LinearLayout row = (LinearLayout) rootView;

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

      id = R.id.row_subtitle;
      TextView rowSubtitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (rowSubtitle == null) {
        break missingId;
      }

      // Checked last, so an error naming star_icon means the four earlier lookups all succeeded.
      id = R.id.star_icon;
      ImageView starIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (starIcon == null) {
        break missingId;
      }

      return new ItemRunscribeDeviceBinding((LinearLayout) rootView, badge, row, rowIcon, rowLabel,
          rowSubtitle, starIcon);
    }
    // Resolves the integer ID left by the failed lookup into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
