/*
 * Binds the navigation_drawer layout, exposing the drawer_options RecyclerView and the
 * RelativeLayout root. inflate always inflates without attaching, adds the root to parent when
 * asked, and calls bind. bind returns the binding or throws a NullPointerException naming
 * drawer_options if that view is missing.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.fendador.runscribe.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class NavigationDrawerBinding implements ViewBinding {
  private final RelativeLayout rootView;

  public final RecyclerView drawerOptions;

  private NavigationDrawerBinding(RelativeLayout rootView,
      RecyclerView drawerOptions) {
    this.rootView = rootView;
    this.drawerOptions = drawerOptions;
  }

  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  public static NavigationDrawerBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static NavigationDrawerBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // parent gives layout params but is not attached to here. addView below does the attaching and
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.navigation_drawer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static NavigationDrawerBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.drawer_options;
      // A null result, meaning no matching child was found, triggers the break to the shared error
      // path with id already set.
      RecyclerView drawerOptions = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (drawerOptions == null) {
        break missingId;
      }

      return new NavigationDrawerBinding((RelativeLayout) rootView, drawerOptions);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // concat joins the fixed prefix with the resource name resolved on the line above.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
