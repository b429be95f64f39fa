/*
 * Binds item_run_header, exposing the label text view and the LinearLayout root, which appears
 * both through getRoot and as the main field. The inflate overloads inflate detached, attach when
 * asked, and delegate to bind. bind throws a NullPointerException naming the ID if label cannot be
 * found.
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

public final class ItemRunHeaderBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final TextView label;

  /**
   * Same instance as rootView, since bind assigns the cast root to both.
   */
  public final LinearLayout main;

  private ItemRunHeaderBinding(LinearLayout rootView, TextView label,
      LinearLayout main) {
    this.rootView = rootView;
    this.label = label;
    this.main = main;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ItemRunHeaderBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ItemRunHeaderBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_run_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemRunHeaderBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.label;
      TextView label = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      // Taken from the root rather than looked up, so only label can make bind fail.
      LinearLayout main = (LinearLayout) rootView;

      return new ItemRunHeaderBinding((LinearLayout) rootView, label, main);
    }
    // Only label can trigger this path, so the message always names that ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
