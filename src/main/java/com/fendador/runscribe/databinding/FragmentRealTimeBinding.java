/*
 * Wraps the real-time layout, whose root is a LinearLayout, and gives typed access to seventeen
 * required children: ImageViews and TextViews named for the left and right side, plus one
 * RecyclerView. Both inflate overloads create the view tree and pass it to bind. bind looks up
 * every child by id in a fixed order and throws on the first one that is absent. Only bind calls
 * the private constructor, so a returned binding holds a non-null reference in every field. The
 * root itself is cast, never looked up by id.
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
import androidx.recyclerview.widget.RecyclerView;

import com.fendador.runscribe.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FragmentRealTimeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivLeftFootCircle;

  @NonNull
  public final ImageView ivRightFootCircle;

  /**
   * Left and right fields come in mirrored sets: each left field here has a right counterpart of
   * the same view type further down.
   */
  @NonNull
  public final ImageView leftFootstrike;

  @NonNull
  public final TextView leftFootstrikeLabel;

  @NonNull
  public final ImageView leftPronationImg;

  @NonNull
  public final TextView leftPronationLabel;

  @NonNull
  public final TextView leftTitle;

  @NonNull
  public final TextView leftVelocityLabel;

  @NonNull
  public final ImageView rightFootstrike;

  @NonNull
  public final TextView rightFootstrikeLabel;

  @NonNull
  public final ImageView rightPronationImg;

  @NonNull
  public final TextView rightPronationLabel;

  @NonNull
  public final TextView rightTitle;

  @NonNull
  public final TextView rightVelocityLabel;

  @NonNull
  public final RecyclerView rvRealTime;

  @NonNull
  public final TextView tvLeftFootStrike;

  @NonNull
  public final TextView tvRightFootStrike;

  /**
   * Private and unchecked. Its non-null guarantees come only from bind, which must succeed on all
   * seventeen lookups before calling it.
   */
  private FragmentRealTimeBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView ivLeftFootCircle, @NonNull ImageView ivRightFootCircle,
      @NonNull ImageView leftFootstrike, @NonNull TextView leftFootstrikeLabel,
      @NonNull ImageView leftPronationImg, @NonNull TextView leftPronationLabel,
      @NonNull TextView leftTitle, @NonNull TextView leftVelocityLabel,
      @NonNull ImageView rightFootstrike, @NonNull TextView rightFootstrikeLabel,
      @NonNull ImageView rightPronationImg, @NonNull TextView rightPronationLabel,
      @NonNull TextView rightTitle, @NonNull TextView rightVelocityLabel,
      @NonNull RecyclerView rvRealTime, @NonNull TextView tvLeftFootStrike,
      @NonNull TextView tvRightFootStrike) {
    this.rootView = rootView;
    this.ivLeftFootCircle = ivLeftFootCircle;
    this.ivRightFootCircle = ivRightFootCircle;
    this.leftFootstrike = leftFootstrike;
    this.leftFootstrikeLabel = leftFootstrikeLabel;
    this.leftPronationImg = leftPronationImg;
    this.leftPronationLabel = leftPronationLabel;
    this.leftTitle = leftTitle;
    this.leftVelocityLabel = leftVelocityLabel;
    this.rightFootstrike = rightFootstrike;
    this.rightFootstrikeLabel = rightFootstrikeLabel;
    this.rightPronationImg = rightPronationImg;
    this.rightPronationLabel = rightPronationLabel;
    this.rightTitle = rightTitle;
    this.rightVelocityLabel = rightVelocityLabel;
    this.rvRealTime = rvRealTime;
    this.tvLeftFootStrike = tvLeftFootStrike;
    this.tvRightFootStrike = tvRightFootStrike;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRealTimeBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload: no parent, so the root is neither given container layout params nor
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRealTimeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach. The parent, when given, only supplies layout
    // params, and attaching happens on the next line. A true attachToParent with a null parent
    // calls addView on null, so callers must pass a parent in that case.
    View root = inflater.inflate(R.layout.fragment_real_time, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind is the single place where lookups happen, so freshly inflated views and externally
    // supplied views get the same checks.
    return bind(root);
  }

  @NonNull
  public static FragmentRealTimeBinding bind(@NonNull View rootView) {
    // On the first missing child view, breaks out with its id for the error message.
    int id;
    // Lookups run in field order and stop at the first miss. If rv_real_time and
    // tv_right_foot_strike were both missing, only rv_real_time would be named.
    missingId: {
      id = R.id.iv_left_foot_circle;
      // Each cast assumes the layout declares the matching view type. A mismatch throws
      // ClassCastException, not the missing-view exception.
      ImageView ivLeftFootCircle = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivLeftFootCircle == null) {
        break missingId;
      }

      id = R.id.iv_right_foot_circle;
      ImageView ivRightFootCircle = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (ivRightFootCircle == null) {
        break missingId;
      }

      id = R.id.left_footstrike;
      ImageView leftFootstrike = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (leftFootstrike == null) {
        break missingId;
      }

      id = R.id.left_footstrike_label;
      TextView leftFootstrikeLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (leftFootstrikeLabel == null) {
        break missingId;
      }

      id = R.id.left_pronation_img;
      ImageView leftPronationImg = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (leftPronationImg == null) {
        break missingId;
      }

      id = R.id.left_pronation_label;
      TextView leftPronationLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (leftPronationLabel == null) {
        break missingId;
      }

      id = R.id.left_title;
      TextView leftTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (leftTitle == null) {
        break missingId;
      }

      id = R.id.left_velocity_label;
      TextView leftVelocityLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (leftVelocityLabel == null) {
        break missingId;
      }

      id = R.id.right_footstrike;
      ImageView rightFootstrike = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (rightFootstrike == null) {
        break missingId;
      }

      id = R.id.right_footstrike_label;
      TextView rightFootstrikeLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (rightFootstrikeLabel == null) {
        break missingId;
      }

      id = R.id.right_pronation_img;
      ImageView rightPronationImg = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (rightPronationImg == null) {
        break missingId;
      }

      id = R.id.right_pronation_label;
      TextView rightPronationLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (rightPronationLabel == null) {
        break missingId;
      }

      id = R.id.right_title;
      TextView rightTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (rightTitle == null) {
        break missingId;
      }

      id = R.id.right_velocity_label;
      TextView rightVelocityLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (rightVelocityLabel == null) {
        break missingId;
      }

      id = R.id.rv_real_time;
      // The cast accepts RecyclerView or any subclass declared in the layout.
      RecyclerView rvRealTime = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (rvRealTime == null) {
        break missingId;
      }

      id = R.id.tv_left_foot_strike;
      TextView tvLeftFootStrike = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvLeftFootStrike == null) {
        break missingId;
      }

      id = R.id.tv_right_foot_strike;
      TextView tvRightFootStrike = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tvRightFootStrike == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all lookups succeed. So a wrong root type
      // surfaces as a ClassCastException, and only when no child is missing.
      return new FragmentRealTimeBinding((LinearLayout) rootView, ivLeftFootCircle,
          ivRightFootCircle, leftFootstrike, leftFootstrikeLabel, leftPronationImg,
          leftPronationLabel, leftTitle, leftVelocityLabel, rightFootstrike, rightFootstrikeLabel,
          rightPronationImg, rightPronationLabel, rightTitle, rightVelocityLabel, rvRealTime,
          tvLeftFootStrike, tvRightFootStrike);
    }
    // Converts the id of the first missing child into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
