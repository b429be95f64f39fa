/*
 * Binds activity_edit_led, whose only required child is personalize_led_layout. bind finds it
 * under the root and hands it to ViewPersonalizeLedBinding.bind, so callers reach the nested views
 * through personalizeLedLayout. Both inflate paths end in bind. A missing child stops bind with a
 * NullPointerException that carries the child's resource name.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;

/**
 * Binding for activity_edit_led.
 */
public final class ActivityEditLedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ViewPersonalizeLedBinding personalizeLedLayout;

  private ActivityEditLedBinding(@NonNull LinearLayout rootView,
      @NonNull ViewPersonalizeLedBinding personalizeLedLayout) {
    this.rootView = rootView;
    this.personalizeLedLayout = personalizeLedLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEditLedBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attachment, the view comes back detached, for the caller to place,
    // for example as activity content.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEditLedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_edit_led, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEditLedBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.personalize_led_layout;
      View personalizeLedLayout = ViewBindings.findChildViewById(rootView, id);
      if (personalizeLedLayout == null) {
        break missingId;
      }
      ViewPersonalizeLedBinding binding_personalizeLedLayout =
          ViewPersonalizeLedBinding.bind(personalizeLedLayout);

      return new ActivityEditLedBinding((LinearLayout) rootView, binding_personalizeLedLayout);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message. This
    // code runs only after a break in the block above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
