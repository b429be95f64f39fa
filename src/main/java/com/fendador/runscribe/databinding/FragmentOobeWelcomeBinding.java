/*
 * Binds the fragment_oobe_welcome layout: a RelativeLayout root with get-started and skip text
 * views, body text, a button row and a header container. Both inflate overloads end in bind, which
 * walks the five required ids in order and only then calls the private constructor. The public
 * fields are therefore never null on a returned instance. bind can also wrap a view inflated
 * elsewhere, provided it contains all five ids.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;

public final class FragmentOobeWelcomeBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView getStarted;

  @NonNull
  public final TextView oobeBodyText;

  @NonNull
  public final LinearLayout oobeButtons;

  @NonNull
  public final LinearLayout oobeHeaderContainer;

  @NonNull
  public final TextView skip;

  private FragmentOobeWelcomeBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView getStarted, @NonNull TextView oobeBodyText,
      @NonNull LinearLayout oobeButtons, @NonNull LinearLayout oobeHeaderContainer,
      @NonNull TextView skip) {
    this.rootView = rootView;
    this.getStarted = getStarted;
    this.oobeBodyText = oobeBodyText;
    this.oobeButtons = oobeButtons;
    this.oobeHeaderContainer = oobeHeaderContainer;
    this.skip = skip;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOobeWelcomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): a detached root with no parent-derived layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOobeWelcomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_oobe_welcome, parent, false);
    if (attachToParent) {
      // Only reached with attachToParent true, which therefore needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOobeWelcomeBinding bind(@NonNull View rootView) {
    // Look up each required child; the first one missing is reported by its id.
    int id;
    // get_started is checked first and skip last; when several are absent, only the earliest in
    // this sequence is named.
    missingId: {
      id = R.id.get_started;
      TextView getStarted = ViewBindings.findChildViewById(rootView, id);
      if (getStarted == null) {
        break missingId;
      }

      id = R.id.oobe_body_text;
      TextView oobeBodyText = ViewBindings.findChildViewById(rootView, id);
      if (oobeBodyText == null) {
        break missingId;
      }

      id = R.id.oobe_buttons;
      LinearLayout oobeButtons = ViewBindings.findChildViewById(rootView, id);
      if (oobeButtons == null) {
        break missingId;
      }

      id = R.id.oobe_header_container;
      LinearLayout oobeHeaderContainer = ViewBindings.findChildViewById(rootView, id);
      if (oobeHeaderContainer == null) {
        break missingId;
      }

      id = R.id.skip;
      TextView skip = ViewBindings.findChildViewById(rootView, id);
      if (skip == null) {
        break missingId;
      }

      // Every child exists at this point; the remaining way to fail is the cast to RelativeLayout.
      return new FragmentOobeWelcomeBinding((RelativeLayout) rootView, getStarted, oobeBodyText,
          oobeButtons, oobeHeaderContainer, skip);
    }
    // id holds the failed lookup's value; e.g. a layout lacking oobe_buttons yields a message
    // ending in oobe_buttons.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
