/*
 * Binds the activity_web_layout tree, exposing its LinearLayout root and the WebView beneath it
 * through getRoot and the public fields. The inflate methods build the tree and pass it to bind,
 * which checks for the WebView before creating the instance.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;

public final class ActivityWebLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as rootView, held under a second name; bind assigns both from the one root view.
   */
  @NonNull
  public final LinearLayout groot;

  @NonNull
  public final WebView webView;

  private ActivityWebLayoutBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout groot,
      @NonNull WebView webView) {
    this.rootView = rootView;
    this.groot = groot;
    this.webView = webView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWebLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWebLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_web_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a LinearLayout; the cast to groot runs first, so a wrong root type fails with
   * ClassCastException before the WebView is looked for, and the root is taken directly because
   * findChildViewById searches only below it.
   */
  @NonNull
  public static ActivityWebLayoutBinding bind(@NonNull View rootView) {
    // The root layout itself is the "groot" view.
    LinearLayout groot = (LinearLayout) rootView;

    int id;
    missingId: {
      id = R.id.web_view;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      // If web_view is absent, id still holds R.id.web_view, and its resource name goes into the
      // exception message.
      if (webView == null) {
        break missingId;
      }

      return new ActivityWebLayoutBinding((LinearLayout) rootView, groot, webView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
