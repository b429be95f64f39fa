/*
 * Binds the fragment_oobe_searching layout: a RelativeLayout root with body and header text views,
 * the header container, a RadarView and an ImageView named scribe. inflate loads the layout
 * detached, optionally adds it to the parent, then hands it to bind. bind resolves the five
 * children in declaration order and constructs the binding only when all exist. The first absent
 * id is reported in a NullPointerException.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;
import com.fendador.runscribe.ui.RadarView;

public final class FragmentOobeSearchingBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView oobeBodyText;

  @NonNull
  public final TextView oobeHeader;

  @NonNull
  public final LinearLayout oobeHeaderContainer;

  @NonNull
  public final RadarView radarView;

  @NonNull
  public final ImageView scribe;

  private FragmentOobeSearchingBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView oobeBodyText, @NonNull TextView oobeHeader,
      @NonNull LinearLayout oobeHeaderContainer, @NonNull RadarView radarView,
      @NonNull ImageView scribe) {
    this.rootView = rootView;
    this.oobeBodyText = oobeBodyText;
    this.oobeHeader = oobeHeader;
    this.oobeHeaderContainer = oobeHeaderContainer;
    this.radarView = radarView;
    this.scribe = scribe;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOobeSearchingBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root is neither attached nor given parent-based layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOobeSearchingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_oobe_searching, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOobeSearchingBinding bind(@NonNull View rootView) {
    // Look up each required child; the first one missing is reported by its id.
    int id;
    // Each step overwrites id before its lookup; leaving the block by break skips the constructor
    // and lands on the error path.
    missingId: {
      id = R.id.oobe_body_text;
      TextView oobeBodyText = ViewBindings.findChildViewById(rootView, id);
      if (oobeBodyText == null) {
        break missingId;
      }

      id = R.id.oobe_header;
      TextView oobeHeader = ViewBindings.findChildViewById(rootView, id);
      if (oobeHeader == null) {
        break missingId;
      }

      id = R.id.oobe_header_container;
      LinearLayout oobeHeaderContainer = ViewBindings.findChildViewById(rootView, id);
      if (oobeHeaderContainer == null) {
        break missingId;
      }

      id = R.id.radar_view;
      // The generic lookup is checked against RadarView on assignment, so a view with this id of
      // another class throws ClassCastException here rather than reaching the null check.
      RadarView radarView = ViewBindings.findChildViewById(rootView, id);
      if (radarView == null) {
        break missingId;
      }

      id = R.id.scribe;
      ImageView scribe = ViewBindings.findChildViewById(rootView, id);
      if (scribe == null) {
        break missingId;
      }

      return new FragmentOobeSearchingBinding((RelativeLayout) rootView, oobeBodyText, oobeHeader,
          oobeHeaderContainer, radarView, scribe);
    }
    // E.g. with oobe_body_text, oobe_header and oobe_header_container present but radar_view
    // absent, the exception names radar_view and scribe is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
