/*
 * Gives typed access to the fragment_oobe_setup_complete layout: a RelativeLayout root, header and
 * body text, a body image, the header container, primary and secondary text views and a
 * CircularProgressBar. inflate produces the root and passes it to bind. bind looks up the seven
 * children in a fixed sequence and calls the private constructor only after all are found. Any
 * missing child aborts with a NullPointerException naming the first missing id, and a
 * non-RelativeLayout root aborts at the cast.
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

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

public final class FragmentOobeSetupCompleteBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView body;

  @NonNull
  public final ImageView bodyImage;

  @NonNull
  public final TextView header;

  @NonNull
  public final LinearLayout oobeHeaderContainer;

  @NonNull
  public final TextView primaryText;

  /**
   * This type comes from an imported library rather than android.widget, so the view with id
   * progress_bar must be of that class or a subclass for bind's typed lookup to succeed.
   */
  @NonNull
  public final CircularProgressBar progressBar;

  @NonNull
  public final TextView secondaryText;

  private FragmentOobeSetupCompleteBinding(@NonNull RelativeLayout rootView, @NonNull TextView body,
      @NonNull ImageView bodyImage, @NonNull TextView header,
      @NonNull LinearLayout oobeHeaderContainer, @NonNull TextView primaryText,
      @NonNull CircularProgressBar progressBar, @NonNull TextView secondaryText) {
    this.rootView = rootView;
    this.body = body;
    this.bodyImage = bodyImage;
    this.header = header;
    this.oobeHeaderContainer = oobeHeaderContainer;
    this.primaryText = primaryText;
    this.progressBar = progressBar;
    this.secondaryText = secondaryText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOobeSetupCompleteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOobeSetupCompleteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the call returns the inflated root itself rather than parent, which
    // is what bind must receive.
    View root = inflater.inflate(R.layout.fragment_oobe_setup_complete, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOobeSetupCompleteBinding bind(@NonNull View rootView) {
    // Look up each required child; the first one missing is reported by its id.
    int id;
    // Seven lookups share one exit: any null breaks to the code after the block, which skips the
    // return.
    missingId: {
      id = R.id.body;
      TextView body = ViewBindings.findChildViewById(rootView, id);
      if (body == null) {
        break missingId;
      }

      id = R.id.body_image;
      ImageView bodyImage = ViewBindings.findChildViewById(rootView, id);
      if (bodyImage == null) {
        break missingId;
      }

      id = R.id.header;
      TextView header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.oobe_header_container;
      LinearLayout oobeHeaderContainer = ViewBindings.findChildViewById(rootView, id);
      if (oobeHeaderContainer == null) {
        break missingId;
      }

      id = R.id.primary_text;
      TextView primaryText = ViewBindings.findChildViewById(rootView, id);
      if (primaryText == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      CircularProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.secondary_text;
      TextView secondaryText = ViewBindings.findChildViewById(rootView, id);
      if (secondaryText == null) {
        break missingId;
      }

      return new FragmentOobeSetupCompleteBinding((RelativeLayout) rootView, body, bodyImage,
          header, oobeHeaderContainer, primaryText, progressBar, secondaryText);
    }
    // Only reached by break; e.g. if body through primary_text resolve but progress_bar is absent,
    // id is R.id.progress_bar and secondary_text is never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
