/*
 * Wraps the device_control_bar layout as public final fields: a RelativeLayout root containing
 * eight DeviceControlBarButton controls, four TextViews, three inner LinearLayouts, two
 * ProgressBars and a plain divider View. Both inflate overloads end in bind. bind looks up all
 * eighteen children by id in a fixed order and calls the private constructor only when every one
 * is found, so callers can use any field without a null check. The layout must keep each id and
 * the declared view type, because renaming or retyping a view in XML without matching this class
 * makes bind fail at runtime.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;
import com.fendador.runscribe.ui.DeviceControlBarButton;

public final class DeviceControlBarBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the inflated root to RelativeLayout, so the layout's top
   * element must be that class.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView badge;

  /**
   * Eight fields share the DeviceControlBarButton type. The view with each of those ids must be
   * that class or a subclass, since the lookup result in bind is checked only by the implicit cast
   * on assignment, which throws ClassCastException on a mismatch.
   */
  @NonNull
  public final DeviceControlBarButton calibrationButton;

  @NonNull
  public final LinearLayout calibrationButtonLayout;

  /**
   * Typed as plain View, so any widget may carry this id without breaking bind.
   */
  @NonNull
  public final View deviceControlBarDivider;

  @NonNull
  public final DeviceControlBarButton lapButton;

  @NonNull
  public final TextView lapCounterTextView;

  @NonNull
  public final DeviceControlBarButton ledButton;

  @NonNull
  public final LinearLayout mainView;

  @NonNull
  public final DeviceControlBarButton pauseButton;

  @NonNull
  public final DeviceControlBarButton recButton;

  @NonNull
  public final TextView recDevicesNumTv;

  @NonNull
  public final ProgressBar recProgressBar;

  @NonNull
  public final TextView recordingTimerTextView;

  @NonNull
  public final LinearLayout recordingView;

  @NonNull
  public final DeviceControlBarButton stopButton;

  @NonNull
  public final ProgressBar stopProgressBar;

  @NonNull
  public final DeviceControlBarButton syncButton;

  @NonNull
  public final DeviceControlBarButton zzzButton;

  /**
   * The constructor is private, so an instance only comes from bind after every argument has
   * passed the null check. The argument order must match the call in bind: several neighbours
   * share a type, so a swap would still compile.
   */
  private DeviceControlBarBinding(@NonNull RelativeLayout rootView, @NonNull TextView badge,
      @NonNull DeviceControlBarButton calibrationButton,
      @NonNull LinearLayout calibrationButtonLayout, @NonNull View deviceControlBarDivider,
      @NonNull DeviceControlBarButton lapButton, @NonNull TextView lapCounterTextView,
      @NonNull DeviceControlBarButton ledButton, @NonNull LinearLayout mainView,
      @NonNull DeviceControlBarButton pauseButton, @NonNull DeviceControlBarButton recButton,
      @NonNull TextView recDevicesNumTv, @NonNull ProgressBar recProgressBar,
      @NonNull TextView recordingTimerTextView, @NonNull LinearLayout recordingView,
      @NonNull DeviceControlBarButton stopButton, @NonNull ProgressBar stopProgressBar,
      @NonNull DeviceControlBarButton syncButton, @NonNull DeviceControlBarButton zzzButton) {
    this.rootView = rootView;
    this.badge = badge;
    this.calibrationButton = calibrationButton;
    this.calibrationButtonLayout = calibrationButtonLayout;
    this.deviceControlBarDivider = deviceControlBarDivider;
    this.lapButton = lapButton;
    this.lapCounterTextView = lapCounterTextView;
    this.ledButton = ledButton;
    this.mainView = mainView;
    this.pauseButton = pauseButton;
    this.recButton = recButton;
    this.recDevicesNumTv = recDevicesNumTv;
    this.recProgressBar = recProgressBar;
    this.recordingTimerTextView = recordingTimerTextView;
    this.recordingView = recordingView;
    this.stopButton = stopButton;
    this.stopProgressBar = stopProgressBar;
    this.syncButton = syncButton;
    this.zzzButton = zzzButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeviceControlBarBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater generates no layout params for the root. The caller must
    // therefore size the root when adding it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeviceControlBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attach set to false gives the root parent-compatible layout
    // params while leaving attachment to the check below. attachToParent true with a null parent
    // throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.device_control_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeviceControlBarBinding bind(@NonNull View rootView) {
    // The first required child view that is missing is reported by its resource name.
    int id;
    // Each step first writes id, then looks the view up and breaks out on null, so after a break
    // id always names the lookup that failed. With eighteen steps, a layout lacking only
    // zzz_button passes seventeen checks and reports zzz_button.
    missingId: {
      id = R.id.badge;
      TextView badge = ViewBindings.findChildViewById(rootView, id);
      if (badge == null) {
        break missingId;
      }

      id = R.id.calibration_button;
      DeviceControlBarButton calibrationButton = ViewBindings.findChildViewById(rootView, id);
      if (calibrationButton == null) {
        break missingId;
      }

      id = R.id.calibration_button_layout;
      LinearLayout calibrationButtonLayout = ViewBindings.findChildViewById(rootView, id);
      if (calibrationButtonLayout == null) {
        break missingId;
      }

      id = R.id.device_control_bar_divider;
      View deviceControlBarDivider = ViewBindings.findChildViewById(rootView, id);
      if (deviceControlBarDivider == null) {
        break missingId;
      }

      id = R.id.lap_button;
      DeviceControlBarButton lapButton = ViewBindings.findChildViewById(rootView, id);
      if (lapButton == null) {
        break missingId;
      }

      id = R.id.lap_counter_text_view;
      TextView lapCounterTextView = ViewBindings.findChildViewById(rootView, id);
      if (lapCounterTextView == null) {
        break missingId;
      }

      id = R.id.led_button;
      DeviceControlBarButton ledButton = ViewBindings.findChildViewById(rootView, id);
      if (ledButton == null) {
        break missingId;
      }

      id = R.id.main_view;
      LinearLayout mainView = ViewBindings.findChildViewById(rootView, id);
      if (mainView == null) {
        break missingId;
      }

      id = R.id.pause_button;
      DeviceControlBarButton pauseButton = ViewBindings.findChildViewById(rootView, id);
      if (pauseButton == null) {
        break missingId;
      }

      id = R.id.rec_button;
      DeviceControlBarButton recButton = ViewBindings.findChildViewById(rootView, id);
      if (recButton == null) {
        break missingId;
      }

      id = R.id.rec_devices_num_tv;
      TextView recDevicesNumTv = ViewBindings.findChildViewById(rootView, id);
      if (recDevicesNumTv == null) {
        break missingId;
      }

      id = R.id.rec_progress_bar;
      ProgressBar recProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (recProgressBar == null) {
        break missingId;
      }

      id = R.id.recording_timer_text_view;
      TextView recordingTimerTextView = ViewBindings.findChildViewById(rootView, id);
      if (recordingTimerTextView == null) {
        break missingId;
      }

      id = R.id.recording_view;
      LinearLayout recordingView = ViewBindings.findChildViewById(rootView, id);
      if (recordingView == null) {
        break missingId;
      }

      id = R.id.stop_button;
      DeviceControlBarButton stopButton = ViewBindings.findChildViewById(rootView, id);
      if (stopButton == null) {
        break missingId;
      }

      id = R.id.stop_progress_bar;
      ProgressBar stopProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (stopProgressBar == null) {
        break missingId;
      }

      id = R.id.sync_button;
      DeviceControlBarButton syncButton = ViewBindings.findChildViewById(rootView, id);
      if (syncButton == null) {
        break missingId;
      }

      id = R.id.zzz_button;
      DeviceControlBarButton zzzButton = ViewBindings.findChildViewById(rootView, id);
      if (zzzButton == null) {
        break missingId;
      }

      // This line is reached only when all eighteen lookups succeed. The root cast is the last
      // check and throws ClassCastException for a root that is not a RelativeLayout, even though
      // all ids were found.
      return new DeviceControlBarBinding((RelativeLayout) rootView, badge, calibrationButton,
          calibrationButtonLayout, deviceControlBarDivider, lapButton, lapCounterTextView,
          ledButton, mainView, pauseButton, recButton, recDevicesNumTv, recProgressBar,
          recordingTimerTextView, recordingView, stopButton, stopProgressBar, syncButton,
          zzzButton);
    }
    // The message uses the failing id's full resource name, for example
    // com.fendador.runscribe:id/rec_button when that button is absent. This lets the cause be
    // traced to the layout entry rather than to a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
