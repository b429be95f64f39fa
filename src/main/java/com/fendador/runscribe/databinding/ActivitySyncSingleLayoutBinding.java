/*
 * Finds six views of activity_sync_single_layout and keeps them as public final fields beside the
 * RelativeLayout root: the cancel and finished buttons, a ProgressBar, an ImageView and two
 * TextViews. inflate(inflater) delegates with no parent, and the three-argument inflate can attach
 * the result. Both end in bind, where the first missing view stops construction with an exception.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;

/**
 * Binding for activity_sync_single_layout.
 */
public final class ActivitySyncSingleLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button cancel;

  @NonNull
  public final Button finishedButton;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final ImageView scribe;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView subTitle;

  private ActivitySyncSingleLayoutBinding(@NonNull RelativeLayout rootView, @NonNull Button cancel,
      @NonNull Button finishedButton, @NonNull ProgressBar progress, @NonNull ImageView scribe,
      @NonNull TextView status, @NonNull TextView subTitle) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.finishedButton = finishedButton;
    this.progress = progress;
    this.scribe = scribe;
    this.status = status;
    this.subTitle = subTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySyncSingleLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySyncSingleLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_sync_single_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySyncSingleLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in a fixed order, cancel first and sub_title last, and stop at the first
    // failure. If both progress and status are absent, only progress is reported.
    missingId: {
      id = R.id.cancel;
      Button cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.finished_button;
      Button finishedButton = ViewBindings.findChildViewById(rootView, id);
      if (finishedButton == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.scribe;
      ImageView scribe = ViewBindings.findChildViewById(rootView, id);
      if (scribe == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.sub_title;
      TextView subTitle = ViewBindings.findChildViewById(rootView, id);
      if (subTitle == null) {
        break missingId;
      }

      // The cast assumes the layout root is a RelativeLayout. Any other root type throws
      // ClassCastException here, after all six lookups have succeeded.
      return new ActivitySyncSingleLayoutBinding((RelativeLayout) rootView, cancel, finishedButton,
          progress, scribe, status, subTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown instead of returning a partial binding, which keeps every
    // @NonNull field non-null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
