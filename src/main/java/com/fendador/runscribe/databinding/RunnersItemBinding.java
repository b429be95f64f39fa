/*
 * Binds runners_item, a RelativeLayout row with name and email TextViews. The root is exposed
 * twice, as the private rootView returned by getRoot and as the public rlItem, and both refer to
 * the same object.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;

/**
 * Binding for runners_item. rlItem is the RelativeLayout root itself.
 */
public final class RunnersItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout rlItem;

  @NonNull
  public final TextView tvEmail;

  @NonNull
  public final TextView tvName;

  private RunnersItemBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout rlItem,
      @NonNull TextView tvEmail, @NonNull TextView tvName) {
    this.rootView = rootView;
    this.rlItem = rlItem;
    this.tvEmail = tvEmail;
    this.tvName = tvName;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RunnersItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RunnersItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.runners_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RunnersItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // findChildViewById searches below the root and never matches the root itself, so rlItem is
      // taken by casting rootView. The cast throws ClassCastException before any lookup if the
      // root is not a RelativeLayout.
      RelativeLayout rlItem = (RelativeLayout) rootView;

      id = R.id.tv_email;
      TextView tvEmail = ViewBindings.findChildViewById(rootView, id);
      if (tvEmail == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      // rootView is cast again for the first argument, so rootView and rlItem end up holding the
      // same instance.
      return new RunnersItemBinding((RelativeLayout) rootView, rlItem, tvEmail, tvName);
    }
    // Only a failed tv_email or tv_name lookup reaches here. No break comes before id's first
    // assignment, which keeps id definitely assigned for this line.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
