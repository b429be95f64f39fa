/*
 * Wraps the file_list layout, whose only tracked view is its LinearLayout root. There are no id
 * lookups, so bind just checks for null and casts.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.fendador.runscribe.R;

public final class FileListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private FileListBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FileListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FileListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.file_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FileListBinding bind(@NonNull View rootView) {
    // With no child to look up, the only failures are a null argument, reported as
    // NullPointerException with the message rootView, and a root that is not a LinearLayout, which
    // fails the cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new FileListBinding((LinearLayout) rootView);
  }
}
