/*
 * Inflates or wraps the stat summary bar layout, a LinearLayout root with one required TextView,
 * dayOfWeek. bind looks that child up and throws NullPointerException with its resource name when
 * it is absent.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fendador.runscribe.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ViewStatSummaryBarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView dayOfWeek;

  private ViewStatSummaryBarBinding(@NonNull LinearLayout rootView, @NonNull TextView dayOfWeek) {
    this.rootView = rootView;
    this.dayOfWeek = dayOfWeek;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewStatSummaryBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewStatSummaryBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here. attachToParent true makes addView do it and requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.view_stat_summary_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewStatSummaryBarBinding bind(@NonNull View rootView) {
    int id;
    // With a single lookup, a break can only mean dayOfWeek is missing, and id then still holds
    // R.id.dayOfWeek for the message.
    missingId: {
      id = R.id.dayOfWeek;
      TextView dayOfWeek = ViewBindings.findChildViewById(rootView, id);
      if (dayOfWeek == null) {
        break missingId;
      }

      // The cast is the only check on the root's type; a root of another type throws
      // ClassCastException.
      return new ViewStatSummaryBarBinding((LinearLayout) rootView, dayOfWeek);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
