/*
 * Binds the firmware-failed screen. inflate builds the tree from
 * R.layout.fragment_firmware_failed, and bind looks up each required child by id before storing
 * them in final fields through the private constructor. A missing id stops bind with a
 * NullPointerException naming that id, so any binding that is returned has every field set.
 * getRoot gives the outer RelativeLayout.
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

public final class FragmentFirmwareFailedBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView installLater;

  @NonNull
  public final LinearLayout navContainer;

  @NonNull
  public final LinearLayout oobeHeaderContainer;

  @NonNull
  public final ImageView scribe;

  @NonNull
  public final TextView tryAgain;

  private FragmentFirmwareFailedBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView installLater, @NonNull LinearLayout navContainer,
      @NonNull LinearLayout oobeHeaderContainer, @NonNull ImageView scribe,
      @NonNull TextView tryAgain) {
    this.rootView = rootView;
    this.installLater = installLater;
    this.navContainer = navContainer;
    this.oobeHeaderContainer = oobeHeaderContainer;
    this.scribe = scribe;
    this.tryAgain = tryAgain;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFirmwareFailedBinding inflate(@NonNull LayoutInflater inflater) {
    // Overload for callers with no container; the root gets no parent layout params and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFirmwareFailedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used here only for layout params, and attachToParent decides attachment
    // separately. Passing true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_firmware_failed, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFirmwareFailedBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    // Lookups run in the order install_later, nav_container, oobe_header_container, scribe,
    // try_again. The first one that returns null sets id for the error below.
    missingId: {
      id = R.id.install_later;
      TextView installLater = ViewBindings.findChildViewById(rootView, id);
      if (installLater == null) {
        break missingId;
      }

      id = R.id.nav_container;
      LinearLayout navContainer = ViewBindings.findChildViewById(rootView, id);
      if (navContainer == null) {
        break missingId;
      }

      id = R.id.oobe_header_container;
      LinearLayout oobeHeaderContainer = ViewBindings.findChildViewById(rootView, id);
      if (oobeHeaderContainer == null) {
        break missingId;
      }

      id = R.id.scribe;
      ImageView scribe = ViewBindings.findChildViewById(rootView, id);
      if (scribe == null) {
        break missingId;
      }

      id = R.id.try_again;
      TextView tryAgain = ViewBindings.findChildViewById(rootView, id);
      if (tryAgain == null) {
        break missingId;
      }

      // Reached only when all five lookups succeeded; the cast requires the supplied root to be a
      // RelativeLayout.
      return new FragmentFirmwareFailedBinding((RelativeLayout) rootView, installLater, navContainer,
          oobeHeaderContainer, scribe, tryAgain);
    }
    // Converts the failed id to its resource name, so the exception text points at a name such as
    // id/try_again rather than a bare int.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
