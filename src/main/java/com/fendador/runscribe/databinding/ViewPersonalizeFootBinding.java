/*
 * Inflates or wraps the foot personalization layout. Its RelativeLayout root holds left and right
 * foot images and a header container with its text. bind looks up those four children in a fixed
 * order and uses the root itself for personalizeFoot. It throws NullPointerException naming the
 * first required view it cannot find.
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

import com.fendador.runscribe.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ViewPersonalizeFootBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView leftFoot;

  @NonNull
  public final LinearLayout oobeHeaderContainer;

  @NonNull
  public final TextView oobeHeaderText;

  /**
   * The same object as rootView, filled by casting the root in bind.
   */
  @NonNull
  public final RelativeLayout personalizeFoot;

  @NonNull
  public final ImageView rightFoot;

  private ViewPersonalizeFootBinding(@NonNull RelativeLayout rootView, @NonNull ImageView leftFoot,
      @NonNull LinearLayout oobeHeaderContainer, @NonNull TextView oobeHeaderText,
      @NonNull RelativeLayout personalizeFoot, @NonNull ImageView rightFoot) {
    this.rootView = rootView;
    this.leftFoot = leftFoot;
    this.oobeHeaderContainer = oobeHeaderContainer;
    this.oobeHeaderText = oobeHeaderText;
    this.personalizeFoot = personalizeFoot;
    this.rightFoot = rightFoot;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPersonalizeFootBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPersonalizeFootBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout parameters; the view is attached by addView below, and
    // only when attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.view_personalize_foot, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPersonalizeFootBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the lookup in progress, and a failed lookup breaks out with id still naming that
    // view. If left_foot is absent, no later view is searched and the message names left_foot.
    missingId: {
      id = R.id.left_foot;
      ImageView leftFoot = ViewBindings.findChildViewById(rootView, id);
      if (leftFoot == null) {
        break missingId;
      }

      id = R.id.oobe_header_container;
      LinearLayout oobeHeaderContainer = ViewBindings.findChildViewById(rootView, id);
      if (oobeHeaderContainer == null) {
        break missingId;
      }

      id = R.id.oobe_header_text;
      TextView oobeHeaderText = ViewBindings.findChildViewById(rootView, id);
      if (oobeHeaderText == null) {
        break missingId;
      }

      // No lookup is needed for the root. The cast leaves id unchanged and throws
      // ClassCastException if the root is not a RelativeLayout.
      RelativeLayout personalizeFoot = (RelativeLayout) rootView;

      id = R.id.right_foot;
      ImageView rightFoot = ViewBindings.findChildViewById(rootView, id);
      if (rightFoot == null) {
        break missingId;
      }

      return new ViewPersonalizeFootBinding((RelativeLayout) rootView, leftFoot, oobeHeaderContainer,
          oobeHeaderText, personalizeFoot, rightFoot);
    }
    // Reached only by a break; it converts the stored ID to its resource name for the exception
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
