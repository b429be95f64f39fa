/*
 * Binds one drawer menu row from R.layout.item_drawer_option: an icon and two labels under a
 * LinearLayout root. inflate builds the row, and bind looks up the three children, throwing with
 * the missing id if any is absent.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;

public final class ItemDrawerOptionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView rowIcon;

  @NonNull
  public final TextView rowLabel;

  @NonNull
  public final TextView rowLabelSubtitle;

  /**
   * Called only from bind, after the icon and both labels have been found.
   */
  private ItemDrawerOptionBinding(@NonNull LinearLayout rootView, @NonNull ImageView rowIcon,
      @NonNull TextView rowLabel, @NonNull TextView rowLabelSubtitle) {
    this.rootView = rootView;
    this.rowIcon = rowIcon;
    this.rowLabel = rowLabel;
    this.rowLabelSubtitle = rowLabelSubtitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDrawerOptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false so the row's own root is returned for binding. When
   * attachToParent is true, parent must be non-null, because addView is called on it.
   */
  @NonNull
  public static ItemDrawerOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_drawer_option, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDrawerOptionBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing is reported by its id.
    int id;
    // A failed lookup breaks to the throw with id still set to that lookup's id. For example, if
    // only row_label_subtitle is missing, row_icon and row_label are found first, and the message
    // names row_label_subtitle.
    missingId: {
      id = R.id.row_icon;
      ImageView rowIcon = ViewBindings.findChildViewById(rootView, id);
      if (rowIcon == null) {
        break missingId;
      }

      id = R.id.row_label;
      TextView rowLabel = ViewBindings.findChildViewById(rootView, id);
      if (rowLabel == null) {
        break missingId;
      }

      id = R.id.row_label_subtitle;
      TextView rowLabelSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (rowLabelSubtitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ItemDrawerOptionBinding((LinearLayout) rootView, rowIcon, rowLabel,
          rowLabelSubtitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
