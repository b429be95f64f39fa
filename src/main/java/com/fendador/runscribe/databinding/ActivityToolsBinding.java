/*
 * Holds typed references to the views of the activity_tools layout, so callers can reach its
 * buttons, layouts and text views without repeated ID lookups. Callers either call an inflate
 * method, which builds the view tree and hands it to bind, or call bind directly on a tree that
 * already exists. bind finds every child by ID and only then calls the private constructor. Once
 * built, the instance does not change: every field is final and set once, and getRoot returns the
 * ScrollView at the top of the tree.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;

/**
 * Implements ViewBinding so generic code can ask for the root through getRoot; the children are
 * exposed directly as public fields with no getters.
 */
public final class ActivityToolsBinding implements ViewBinding {
  /**
   * Top of the inflated tree; it is kept private and exposed through getRoot, whose ScrollView
   * return type narrows the View that ViewBinding promises.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnCalibrateFlat;

  @NonNull
  public final Button btnCalibrateMotion;

  @NonNull
  public final Button btnCalibrateMounting;

  @NonNull
  public final Button btnClearDevice;

  @NonNull
  public final Button btnDfu;

  @NonNull
  public final Button btnDisableFootstepSimulator;

  @NonNull
  public final Button btnDisplayLed;

  @NonNull
  public final Button btnEnableFootstepSimulator;

  @NonNull
  public final Button btnFileList;

  @NonNull
  public final Button btnRawData;

  @NonNull
  public final Button btnReboot;

  @NonNull
  public final Button btnRunDiagnostic;

  @NonNull
  public final Button btnWriteTimestamp;

  @NonNull
  public final LinearLayout calibrateFlatLayout;

  @NonNull
  public final LinearLayout calibrateMotionLayout;

  @NonNull
  public final LinearLayout calibrateMountingLayout;

  @NonNull
  public final LinearLayout debugLayout;

  @NonNull
  public final TextView debugText;

  @NonNull
  public final TextView diagnosticDescription;

  @NonNull
  public final TextView rawDataDescription;

  @NonNull
  public final LinearLayout rawDataLayout;

  @NonNull
  public final TextView rebootDescription;

  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView textView2;

  /**
   * This is the androidx appcompat Toolbar imported above, not the platform
   * android.widget.Toolbar; a view with the toolbar ID of the other class makes bind fail with
   * ClassCastException.
   */
  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so instances come only from bind, which has already checked that none of these
   * arguments is null; the constructor just stores them.
   */
  private ActivityToolsBinding(@NonNull ScrollView rootView, @NonNull Button btnCalibrateFlat,
      @NonNull Button btnCalibrateMotion, @NonNull Button btnCalibrateMounting,
      @NonNull Button btnClearDevice, @NonNull Button btnDfu,
      @NonNull Button btnDisableFootstepSimulator, @NonNull Button btnDisplayLed,
      @NonNull Button btnEnableFootstepSimulator, @NonNull Button btnFileList,
      @NonNull Button btnRawData, @NonNull Button btnReboot, @NonNull Button btnRunDiagnostic,
      @NonNull Button btnWriteTimestamp, @NonNull LinearLayout calibrateFlatLayout,
      @NonNull LinearLayout calibrateMotionLayout, @NonNull LinearLayout calibrateMountingLayout,
      @NonNull LinearLayout debugLayout, @NonNull TextView debugText,
      @NonNull TextView diagnosticDescription, @NonNull TextView rawDataDescription,
      @NonNull LinearLayout rawDataLayout, @NonNull TextView rebootDescription,
      @NonNull TextView textView, @NonNull TextView textView2, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.btnCalibrateFlat = btnCalibrateFlat;
    this.btnCalibrateMotion = btnCalibrateMotion;
    this.btnCalibrateMounting = btnCalibrateMounting;
    this.btnClearDevice = btnClearDevice;
    this.btnDfu = btnDfu;
    this.btnDisableFootstepSimulator = btnDisableFootstepSimulator;
    this.btnDisplayLed = btnDisplayLed;
    this.btnEnableFootstepSimulator = btnEnableFootstepSimulator;
    this.btnFileList = btnFileList;
    this.btnRawData = btnRawData;
    this.btnReboot = btnReboot;
    this.btnRunDiagnostic = btnRunDiagnostic;
    this.btnWriteTimestamp = btnWriteTimestamp;
    this.calibrateFlatLayout = calibrateFlatLayout;
    this.calibrateMotionLayout = calibrateMotionLayout;
    this.calibrateMountingLayout = calibrateMountingLayout;
    this.debugLayout = debugLayout;
    this.debugText = debugText;
    this.diagnosticDescription = diagnosticDescription;
    this.rawDataDescription = rawDataDescription;
    this.rawDataLayout = rawDataLayout;
    this.rebootDescription = rebootDescription;
    this.textView = textView;
    this.textView2 = textView2;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater has no container to derive the root's layout params from, and
   * nothing is attached.
   */
  @NonNull
  public static ActivityToolsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: when attachToParent is true, parent must be non-null, since addView is called on
   * it.
   */
  @NonNull
  public static ActivityToolsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params for the root from it, while passing
    // false makes the inflater return the new root instead of parent; attaching, if wanted, is
    // done by hand on the next lines.
    View root = inflater.inflate(R.layout.activity_tools, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a layout missing a required child throws only after the root
    // has already been added to parent.
    return bind(root);
  }

  /**
   * Works on any tree inflated from activity_tools, not only one built by inflate; rootView must
   * be a ScrollView and must hold every child looked up below, or an exception is thrown and no
   * binding is made.
   */
  @NonNull
  public static ActivityToolsBinding bind(@NonNull View rootView) {
    // Look up each required child; the first one missing is reported by its ID.
    int id;
    // The labeled block lets each failed lookup jump straight to the throw below; because id is
    // assigned before each lookup, it still holds the failing ID when the break lands. Example:
    // with btn_calibrate_flat through btn_clear_device present but btn_dfu absent, the fifth
    // lookup breaks with id equal to R.id.btn_dfu, and later IDs are never checked.
    missingId: {
      id = R.id.btn_calibrate_flat;
      // findChildViewById searches the views under rootView, and its generic result is cast to the
      // declared type; a child with the right ID but another class throws ClassCastException here
      // rather than reaching the missing-ID message.
      Button btnCalibrateFlat = ViewBindings.findChildViewById(rootView, id);
      if (btnCalibrateFlat == null) {
        break missingId;
      }

      id = R.id.btn_calibrate_motion;
      Button btnCalibrateMotion = ViewBindings.findChildViewById(rootView, id);
      if (btnCalibrateMotion == null) {
        break missingId;
      }

      id = R.id.btn_calibrate_mounting;
      Button btnCalibrateMounting = ViewBindings.findChildViewById(rootView, id);
      if (btnCalibrateMounting == null) {
        break missingId;
      }

      id = R.id.btn_clear_device;
      Button btnClearDevice = ViewBindings.findChildViewById(rootView, id);
      if (btnClearDevice == null) {
        break missingId;
      }

      id = R.id.btn_dfu;
      Button btnDfu = ViewBindings.findChildViewById(rootView, id);
      if (btnDfu == null) {
        break missingId;
      }

      id = R.id.btn_disable_footstep_simulator;
      Button btnDisableFootstepSimulator = ViewBindings.findChildViewById(rootView, id);
      if (btnDisableFootstepSimulator == null) {
        break missingId;
      }

      id = R.id.btn_display_led;
      Button btnDisplayLed = ViewBindings.findChildViewById(rootView, id);
      if (btnDisplayLed == null) {
        break missingId;
      }

      id = R.id.btn_enable_footstep_simulator;
      Button btnEnableFootstepSimulator = ViewBindings.findChildViewById(rootView, id);
      if (btnEnableFootstepSimulator == null) {
        break missingId;
      }

      id = R.id.btn_file_list;
      Button btnFileList = ViewBindings.findChildViewById(rootView, id);
      if (btnFileList == null) {
        break missingId;
      }

      id = R.id.btn_raw_data;
      Button btnRawData = ViewBindings.findChildViewById(rootView, id);
      if (btnRawData == null) {
        break missingId;
      }

      id = R.id.btn_reboot;
      Button btnReboot = ViewBindings.findChildViewById(rootView, id);
      if (btnReboot == null) {
        break missingId;
      }

      id = R.id.btn_run_diagnostic;
      Button btnRunDiagnostic = ViewBindings.findChildViewById(rootView, id);
      if (btnRunDiagnostic == null) {
        break missingId;
      }

      id = R.id.btn_write_timestamp;
      Button btnWriteTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (btnWriteTimestamp == null) {
        break missingId;
      }

      id = R.id.calibrate_flat_layout;
      LinearLayout calibrateFlatLayout = ViewBindings.findChildViewById(rootView, id);
      if (calibrateFlatLayout == null) {
        break missingId;
      }

      id = R.id.calibrate_motion_layout;
      LinearLayout calibrateMotionLayout = ViewBindings.findChildViewById(rootView, id);
      if (calibrateMotionLayout == null) {
        break missingId;
      }

      id = R.id.calibrate_mounting_layout;
      LinearLayout calibrateMountingLayout = ViewBindings.findChildViewById(rootView, id);
      if (calibrateMountingLayout == null) {
        break missingId;
      }

      id = R.id.debug_layout;
      LinearLayout debugLayout = ViewBindings.findChildViewById(rootView, id);
      if (debugLayout == null) {
        break missingId;
      }

      id = R.id.debug_text;
      TextView debugText = ViewBindings.findChildViewById(rootView, id);
      if (debugText == null) {
        break missingId;
      }

      id = R.id.diagnostic_description;
      TextView diagnosticDescription = ViewBindings.findChildViewById(rootView, id);
      if (diagnosticDescription == null) {
        break missingId;
      }

      id = R.id.raw_data_description;
      TextView rawDataDescription = ViewBindings.findChildViewById(rootView, id);
      if (rawDataDescription == null) {
        break missingId;
      }

      id = R.id.raw_data_layout;
      LinearLayout rawDataLayout = ViewBindings.findChildViewById(rootView, id);
      if (rawDataLayout == null) {
        break missingId;
      }

      id = R.id.reboot_description;
      TextView rebootDescription = ViewBindings.findChildViewById(rootView, id);
      if (rebootDescription == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.textView2;
      TextView textView2 = ViewBindings.findChildViewById(rootView, id);
      if (textView2 == null) {
        break missingId;
      }

      // Last of the 25 lookups; only the first missing view in this fixed order is reported, so
      // restoring one missing ID can expose the next on a later run.
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast only here, after every child is found, so a root that is not a ScrollView
      // fails with ClassCastException rather than the missing-ID message.
      return new ActivityToolsBinding((ScrollView) rootView, btnCalibrateFlat, btnCalibrateMotion,
          btnCalibrateMounting, btnClearDevice, btnDfu, btnDisableFootstepSimulator, btnDisplayLed,
          btnEnableFootstepSimulator, btnFileList, btnRawData, btnReboot, btnRunDiagnostic,
          btnWriteTimestamp, calibrateFlatLayout, calibrateMotionLayout, calibrateMountingLayout,
          debugLayout, debugText, diagnosticDescription, rawDataDescription, rawDataLayout,
          rebootDescription, textView, textView2, toolbar);
    }
    // Reached only through a break; getResourceName turns the numeric id into a readable name of
    // the form package:type/entry, ending in id/btn_dfu for the example above.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException carrying that name, so a layout that lacks a required child
    // fails at bind time instead of when the field is first used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
