/*
 * Binds the drawer header layout. inflate builds R.layout.item_drawer_header, then bind finds five
 * children under the RelativeLayout root: a CircleImageView, two TextViews, a Button and a
 * LinearLayout container. Callers use the public fields to reach those views once bind has
 * confirmed that all five exist.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;

import de.hdodenhof.circleimageview.CircleImageView;

public final class ItemDrawerHeaderBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed as the library's CircleImageView. A view of a different class under R.id.circleView
   * fails the assignment in bind with ClassCastException.
   */
  @NonNull
  public final CircleImageView circleView;

  @NonNull
  public final TextView email;

  @NonNull
  public final Button logout;

  @NonNull
  public final TextView name;

  @NonNull
  public final LinearLayout userInfoContainer;

  /**
   * Called only from bind, after all five lookups have succeeded.
   */
  private ItemDrawerHeaderBinding(@NonNull RelativeLayout rootView,
      @NonNull CircleImageView circleView, @NonNull TextView email, @NonNull Button logout,
      @NonNull TextView name, @NonNull LinearLayout userInfoContainer) {
    this.rootView = rootView;
    this.circleView = circleView;
    this.email = email;
    this.logout = logout;
    this.name = name;
    this.userInfoContainer = userInfoContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDrawerHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates without attaching so the header's root, not the parent, is returned. parent must be
   * non-null when attachToParent is true, because addView is then called on it.
   */
  @NonNull
  public static ItemDrawerHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_drawer_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDrawerHeaderBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing is reported by its id.
    int id;
    // Lookups run in the order circleView, email, logout, name, user_info_container. A break jumps
    // to the throw with id set to the lookup that failed, so with both email and name missing the
    // message names email.
    missingId: {
      id = R.id.circleView;
      CircleImageView circleView = ViewBindings.findChildViewById(rootView, id);
      if (circleView == null) {
        break missingId;
      }

      id = R.id.email;
      TextView email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.logout;
      Button logout = ViewBindings.findChildViewById(rootView, id);
      if (logout == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.user_info_container;
      LinearLayout userInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (userInfoContainer == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless the root element is a RelativeLayout.
      return new ItemDrawerHeaderBinding((RelativeLayout) rootView, circleView, email, logout, name,
          userInfoContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
