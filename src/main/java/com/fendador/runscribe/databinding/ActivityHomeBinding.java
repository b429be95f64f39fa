/*
 * Binds activity_home, whose root is a DrawerLayout. bind finds content_frame, takes the root
 * itself as drawerLayout, then finds the navigation_drawer and toolbar subtrees and wraps each in
 * its own binding. drawerLayout and getRoot therefore return the same object. The lookups run in
 * that order, and the first missing id ends in a NullPointerException that names it. The root is
 * never looked up by id, so it can never be the missing one.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;

/**
 * Binding for activity_home. drawerLayout is the DrawerLayout root itself.
 */
public final class ActivityHomeBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final FrameLayout contentFrame;

  /**
   * This is the same instance as rootView, exposed under its own name.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final NavigationDrawerBinding navigationDrawer;

  @NonNull
  public final ToolbarBinding toolbar;

  private ActivityHomeBinding(@NonNull DrawerLayout rootView, @NonNull FrameLayout contentFrame,
      @NonNull DrawerLayout drawerLayout, @NonNull NavigationDrawerBinding navigationDrawer,
      @NonNull ToolbarBinding toolbar) {
    this.rootView = rootView;
    this.contentFrame = contentFrame;
    this.drawerLayout = drawerLayout;
    this.navigationDrawer = navigationDrawer;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent requires a non-null parent, or the addView call below throws.
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.content_frame;
      FrameLayout contentFrame = ViewBindings.findChildViewById(rootView, id);
      if (contentFrame == null) {
        break missingId;
      }

      // The drawer is not looked up. The root is cast directly, and a root that is not a
      // DrawerLayout throws ClassCastException here, before the remaining lookups run.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.navigation_drawer;
      // navigation_drawer and toolbar are found as plain Views, then passed to their own bind
      // methods, which build the nested bindings.
      View navigationDrawer = ViewBindings.findChildViewById(rootView, id);
      if (navigationDrawer == null) {
        break missingId;
      }
      NavigationDrawerBinding binding_navigationDrawer =
          NavigationDrawerBinding.bind(navigationDrawer);

      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      ToolbarBinding binding_toolbar = ToolbarBinding.bind(toolbar);

      return new ActivityHomeBinding((DrawerLayout) rootView, contentFrame, drawerLayout,
          binding_navigationDrawer, binding_toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
