/*
 * Binds the activity_wizard tree: a LinearLayout root holding one FrameLayout child with ID
 * current_spell. inflate builds the tree and passes it to bind, which looks the child up once and,
 * if it is absent, throws with the ID's resource name.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;

public final class ActivityWizardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Found among the views under the root, never the root itself; it must be a FrameLayout or a
   * subclass, or bind throws ClassCastException.
   */
  @NonNull
  public final FrameLayout currentSpell;

  private ActivityWizardBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout currentSpell) {
    this.rootView = rootView;
    this.currentSpell = currentSpell;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWizardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWizardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_wizard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWizardBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.current_spell;
      FrameLayout currentSpell = ViewBindings.findChildViewById(rootView, id);
      if (currentSpell == null) {
        break missingId;
      }

      // The root cast is reached only after the child is found, so a root that is not a
      // LinearLayout surfaces here.
      return new ActivityWizardBinding((LinearLayout) rootView, currentSpell);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
