/*
 * Wraps the device_info_warning_banner layout, a LinearLayout root holding a chevron ImageView and
 * a warning TextView. Both inflate overloads delegate to bind. bind finds the two children by id
 * and reuses the root as the warningBanner field, so the returned binding holds no null view.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;

public final class DeviceInfoWarningBannerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView chevron;

  /**
   * This is the same object as rootView and getRoot: bind assigns the root here instead of
   * searching for a warning_banner id.
   */
  @NonNull
  public final LinearLayout warningBanner;

  @NonNull
  public final TextView warningBannerText;

  private DeviceInfoWarningBannerBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView chevron, @NonNull LinearLayout warningBanner,
      @NonNull TextView warningBannerText) {
    this.rootView = rootView;
    this.chevron = chevron;
    this.warningBanner = warningBanner;
    this.warningBannerText = warningBannerText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeviceInfoWarningBannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeviceInfoWarningBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is left to the addView below, and attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.device_info_warning_banner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeviceInfoWarningBannerBinding bind(@NonNull View rootView) {
    // The first required child view that is missing is reported by its resource name.
    int id;
    // Only two ids are searched. Whichever is missing first, checking chevron before
    // warning_banner_text, is the one named in the thrown message.
    missingId: {
      id = R.id.chevron;
      ImageView chevron = ViewBindings.findChildViewById(rootView, id);
      if (chevron == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails this cast with ClassCastException before
      // warning_banner_text is looked up.
      LinearLayout warningBanner = (LinearLayout) rootView;

      id = R.id.warning_banner_text;
      TextView warningBannerText = ViewBindings.findChildViewById(rootView, id);
      if (warningBannerText == null) {
        break missingId;
      }

      return new DeviceInfoWarningBannerBinding((LinearLayout) rootView, chevron, warningBanner,
          warningBannerText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
