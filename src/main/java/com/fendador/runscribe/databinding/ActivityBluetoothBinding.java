/*
 * Binds the activity_bluetooth layout, exposing its fragment frame, progress spinner and scanner
 * toolbar on a LinearLayout root. inflate creates the tree and hands it to bind, which checks the
 * three ids in order and throws, naming the first one missing.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;

public final class ActivityBluetoothBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout fragmentFrame;

  @NonNull
  public final ProgressBar progressSpinner;

  @NonNull
  public final Toolbar scannerToolbar;

  private ActivityBluetoothBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout fragmentFrame, @NonNull ProgressBar progressSpinner,
      @NonNull Toolbar scannerToolbar) {
    this.rootView = rootView;
    this.fragmentFrame = fragmentFrame;
    this.progressSpinner = progressSpinner;
    this.scannerToolbar = scannerToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBluetoothBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBluetoothBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to addView so that bind receives the inflated root. Passing true with a
    // null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_bluetooth, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBluetoothBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.fragment_frame;
      // findChildViewById searches the views below rootView, not rootView itself, and returns null
      // when the id is absent.
      FrameLayout fragmentFrame = ViewBindings.findChildViewById(rootView, id);
      if (fragmentFrame == null) {
        break missingId;
      }

      id = R.id.progress_spinner;
      ProgressBar progressSpinner = ViewBindings.findChildViewById(rootView, id);
      if (progressSpinner == null) {
        break missingId;
      }

      // Checked last, so a layout lacking both the spinner and scanner_toolbar is reported as
      // missing progress_spinner.
      id = R.id.scanner_toolbar;
      Toolbar scannerToolbar = ViewBindings.findChildViewById(rootView, id);
      if (scannerToolbar == null) {
        break missingId;
      }

      return new ActivityBluetoothBinding((LinearLayout) rootView, fragmentFrame, progressSpinner,
          scannerToolbar);
    }
    // Reached only through a break. getResourceName turns the saved id into its package:type/name
    // form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
