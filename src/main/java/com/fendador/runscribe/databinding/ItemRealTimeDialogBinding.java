/*
 * Binds item_real_time_dialog: its RelativeLayout root, which doubles as the llItem field, plus
 * the tv_option text view found inside it. inflate always inflates unattached, optionally adds the
 * root to parent, and passes it to bind. bind throws a NullPointerException naming the ID if
 * tv_option is missing.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fendador.runscribe.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ItemRealTimeDialogBinding implements ViewBinding {
  private final RelativeLayout rootView;

  /**
   * Same object as rootView, since bind assigns the cast root to both.
   */
  public final RelativeLayout llItem;

  public final TextView tvOption;

  private ItemRealTimeDialogBinding(RelativeLayout rootView,
      RelativeLayout llItem, TextView tvOption) {
    this.rootView = rootView;
    this.llItem = llItem;
    this.tvOption = tvOption;
  }

  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  public static ItemRealTimeDialogBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemRealTimeDialogBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_real_time_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemRealTimeDialogBinding bind(View rootView) {
    int id;
    missingId: {
      // llItem needs no lookup because it is the root itself. This step cannot break out of the
      // block, and id is set only afterward.
      RelativeLayout llItem = (RelativeLayout) rootView;

      id = R.id.tv_option;
      TextView tvOption = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvOption == null) {
        break missingId;
      }

      return new ItemRealTimeDialogBinding((RelativeLayout) rootView, llItem, tvOption);
    }
    // Reached only through the break for tv_option, so id always holds R.id.tv_option here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
