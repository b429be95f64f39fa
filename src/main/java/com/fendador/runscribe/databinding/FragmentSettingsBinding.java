/*
 * Binds the settings screen layout to typed view references. inflate builds the view tree from
 * R.layout.fragment_settings and hands its root to bind. bind looks up twenty-six child views by
 * id and passes them, with the root, to the private constructor. Callers may also call bind
 * directly on a root they inflated themselves. Every field is final and set once, so a binding
 * stays tied to the one view tree it was built from. If any required id is absent, bind throws
 * instead of returning a partly filled binding.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fendador.runscribe.R;

public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * Top-level view of the layout, kept private and exposed through getRoot. bind casts the root to
   * LinearLayout, so the layout's outer element must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * These public fields give direct access to each bound child. They hold views once construction
   * succeeds, because bind throws before construction if any id is not found.
   */
  @NonNull
  public final TextView appVersion;

  @NonNull
  public final ImageView autoImageView;

  @NonNull
  public final RelativeLayout autoStartStopLayout;

  /**
   * Declared as the platform Switch. If the view found under this id is some other class, the
   * assignment in bind fails with ClassCastException rather than the missing-view error.
   */
  @NonNull
  public final Switch autoStartStopSwitch;

  @NonNull
  public final LinearLayout createTroubleTicket;

  @NonNull
  public final Switch deleteRuns;

  @NonNull
  public final LinearLayout deleteRunsRow;

  @NonNull
  public final LinearLayout faq;

  @NonNull
  public final ImageView fastSyncModeImageView;

  @NonNull
  public final RelativeLayout fastSyncModeLayout;

  @NonNull
  public final Switch fastSyncModeSwitch;

  @NonNull
  public final ConstraintLayout fitFileSettings;

  @NonNull
  public final ImageView ivFit;

  @NonNull
  public final ImageView ivFitArrow;

  @NonNull
  public final ImageView nightModeImageView;

  @NonNull
  public final RelativeLayout nightModeLayout;

  @NonNull
  public final Switch nightModeSwitch;

  @NonNull
  public final ConstraintLayout realTimeAveraging;

  @NonNull
  public final ImageView rtIcon;

  @NonNull
  public final LinearLayout sendDatabase;

  @NonNull
  public final LinearLayout server;

  @NonNull
  public final TextView serverText;

  @NonNull
  public final TextView tvFit;

  @NonNull
  public final TextView tvRealTimeValue;

  @NonNull
  public final TextView tvRtTitle;

  @NonNull
  public final LinearLayout versionRow;

  private FragmentSettingsBinding(@NonNull LinearLayout rootView, @NonNull TextView appVersion,
      @NonNull ImageView autoImageView, @NonNull RelativeLayout autoStartStopLayout,
      @NonNull Switch autoStartStopSwitch, @NonNull LinearLayout createTroubleTicket,
      @NonNull Switch deleteRuns, @NonNull LinearLayout deleteRunsRow, @NonNull LinearLayout faq,
      @NonNull ImageView fastSyncModeImageView, @NonNull RelativeLayout fastSyncModeLayout,
      @NonNull Switch fastSyncModeSwitch, @NonNull ConstraintLayout fitFileSettings,
      @NonNull ImageView ivFit, @NonNull ImageView ivFitArrow,
      @NonNull ImageView nightModeImageView, @NonNull RelativeLayout nightModeLayout,
      @NonNull Switch nightModeSwitch, @NonNull ConstraintLayout realTimeAveraging,
      @NonNull ImageView rtIcon, @NonNull LinearLayout sendDatabase, @NonNull LinearLayout server,
      @NonNull TextView serverText, @NonNull TextView tvFit, @NonNull TextView tvRealTimeValue,
      @NonNull TextView tvRtTitle, @NonNull LinearLayout versionRow) {
    this.rootView = rootView;
    this.appVersion = appVersion;
    this.autoImageView = autoImageView;
    this.autoStartStopLayout = autoStartStopLayout;
    this.autoStartStopSwitch = autoStartStopSwitch;
    this.createTroubleTicket = createTroubleTicket;
    this.deleteRuns = deleteRuns;
    this.deleteRunsRow = deleteRunsRow;
    this.faq = faq;
    this.fastSyncModeImageView = fastSyncModeImageView;
    this.fastSyncModeLayout = fastSyncModeLayout;
    this.fastSyncModeSwitch = fastSyncModeSwitch;
    this.fitFileSettings = fitFileSettings;
    this.ivFit = ivFit;
    this.ivFitArrow = ivFitArrow;
    this.nightModeImageView = nightModeImageView;
    this.nightModeLayout = nightModeLayout;
    this.nightModeSwitch = nightModeSwitch;
    this.realTimeAveraging = realTimeAveraging;
    this.rtIcon = rtIcon;
    this.sendDatabase = sendDatabase;
    this.server = server;
    this.serverText = serverText;
    this.tvFit = tvFit;
    this.tvRealTimeValue = tvRealTimeValue;
    this.tvRtTitle = tvRtTitle;
    this.versionRow = versionRow;
  }

  /**
   * Returns the same LinearLayout passed at construction, typed narrowly so callers need no cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Form with no parent: the root gets no layout params from a parent and is not attached
   * anywhere, so the caller must add it to a hierarchy.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false even when attaching, so LayoutInflater returns the layout's
   * own root rather than the parent. Passing parent still lets the inflater build layout params
   * for that root.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    // Attachment is done by hand after inflation. When attachToParent is true, parent must be
    // non-null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind both validates the tree and builds the binding, so inflate and direct bind calls share
    // one checking path.
    return bind(root);
  }

  /**
   * Works on a view tree inflated elsewhere, as long as it carries this layout's ids and root
   * type.
   */
  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first one missing is reported by its id.
    int id;
    // Any failed lookup breaks out of this labeled block, skips the return and reaches the throw
    // with id still holding the id that was not found. For example, if night_mode_switch is
    // absent, the sixteen earlier lookups succeed, id is set to R.id.night_mode_switch, and that
    // id is reported.
    missingId: {
      id = R.id.app_version;
      // ViewBindings.findChildViewById returns null when no view under rootView has the id, and
      // each null check below relies on that. Lookups run in alphabetical order of id, so when
      // several ids are missing only the first in this order is reported.
      TextView appVersion = ViewBindings.findChildViewById(rootView, id);
      if (appVersion == null) {
        break missingId;
      }

      id = R.id.auto_image_view;
      ImageView autoImageView = ViewBindings.findChildViewById(rootView, id);
      if (autoImageView == null) {
        break missingId;
      }

      id = R.id.auto_start_stop_layout;
      RelativeLayout autoStartStopLayout = ViewBindings.findChildViewById(rootView, id);
      if (autoStartStopLayout == null) {
        break missingId;
      }

      id = R.id.auto_start_stop_switch;
      Switch autoStartStopSwitch = ViewBindings.findChildViewById(rootView, id);
      if (autoStartStopSwitch == null) {
        break missingId;
      }

      id = R.id.create_trouble_ticket;
      LinearLayout createTroubleTicket = ViewBindings.findChildViewById(rootView, id);
      if (createTroubleTicket == null) {
        break missingId;
      }

      id = R.id.delete_runs;
      Switch deleteRuns = ViewBindings.findChildViewById(rootView, id);
      if (deleteRuns == null) {
        break missingId;
      }

      id = R.id.delete_runs_row;
      LinearLayout deleteRunsRow = ViewBindings.findChildViewById(rootView, id);
      if (deleteRunsRow == null) {
        break missingId;
      }

      id = R.id.faq;
      LinearLayout faq = ViewBindings.findChildViewById(rootView, id);
      if (faq == null) {
        break missingId;
      }

      id = R.id.fast_sync_mode_image_view;
      ImageView fastSyncModeImageView = ViewBindings.findChildViewById(rootView, id);
      if (fastSyncModeImageView == null) {
        break missingId;
      }

      id = R.id.fast_sync_mode_layout;
      RelativeLayout fastSyncModeLayout = ViewBindings.findChildViewById(rootView, id);
      if (fastSyncModeLayout == null) {
        break missingId;
      }

      id = R.id.fast_sync_mode_switch;
      Switch fastSyncModeSwitch = ViewBindings.findChildViewById(rootView, id);
      if (fastSyncModeSwitch == null) {
        break missingId;
      }

      id = R.id.fit_file_settings;
      ConstraintLayout fitFileSettings = ViewBindings.findChildViewById(rootView, id);
      if (fitFileSettings == null) {
        break missingId;
      }

      id = R.id.iv_fit;
      ImageView ivFit = ViewBindings.findChildViewById(rootView, id);
      if (ivFit == null) {
        break missingId;
      }

      id = R.id.iv_fit_arrow;
      ImageView ivFitArrow = ViewBindings.findChildViewById(rootView, id);
      if (ivFitArrow == null) {
        break missingId;
      }

      id = R.id.night_mode_image_view;
      ImageView nightModeImageView = ViewBindings.findChildViewById(rootView, id);
      if (nightModeImageView == null) {
        break missingId;
      }

      id = R.id.night_mode_layout;
      RelativeLayout nightModeLayout = ViewBindings.findChildViewById(rootView, id);
      if (nightModeLayout == null) {
        break missingId;
      }

      id = R.id.night_mode_switch;
      Switch nightModeSwitch = ViewBindings.findChildViewById(rootView, id);
      if (nightModeSwitch == null) {
        break missingId;
      }

      id = R.id.real_time_averaging;
      ConstraintLayout realTimeAveraging = ViewBindings.findChildViewById(rootView, id);
      if (realTimeAveraging == null) {
        break missingId;
      }

      id = R.id.rt_icon;
      ImageView rtIcon = ViewBindings.findChildViewById(rootView, id);
      if (rtIcon == null) {
        break missingId;
      }

      id = R.id.send_database;
      LinearLayout sendDatabase = ViewBindings.findChildViewById(rootView, id);
      if (sendDatabase == null) {
        break missingId;
      }

      id = R.id.server;
      LinearLayout server = ViewBindings.findChildViewById(rootView, id);
      if (server == null) {
        break missingId;
      }

      id = R.id.server_text;
      TextView serverText = ViewBindings.findChildViewById(rootView, id);
      if (serverText == null) {
        break missingId;
      }

      id = R.id.tv_fit;
      TextView tvFit = ViewBindings.findChildViewById(rootView, id);
      if (tvFit == null) {
        break missingId;
      }

      id = R.id.tv_real_time_value;
      TextView tvRealTimeValue = ViewBindings.findChildViewById(rootView, id);
      if (tvRealTimeValue == null) {
        break missingId;
      }

      id = R.id.tv_rt_title;
      TextView tvRtTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvRtTitle == null) {
        break missingId;
      }

      id = R.id.version_row;
      LinearLayout versionRow = ViewBindings.findChildViewById(rootView, id);
      if (versionRow == null) {
        break missingId;
      }

      // Reached only when all twenty-six lookups returned views. The cast throws
      // ClassCastException if the root element is not a LinearLayout.
      return new FragmentSettingsBinding((LinearLayout) rootView, appVersion, autoImageView,
          autoStartStopLayout, autoStartStopSwitch, createTroubleTicket, deleteRuns, deleteRunsRow,
          faq, fastSyncModeImageView, fastSyncModeLayout, fastSyncModeSwitch, fitFileSettings,
          ivFit, ivFitArrow, nightModeImageView, nightModeLayout, nightModeSwitch,
          realTimeAveraging, rtIcon, sendDatabase, server, serverText, tvFit, tvRealTimeValue,
          tvRtTitle, versionRow);
    }
    // getResourceName turns the int id into its full name, e.g.
    // "com.fendador.runscribe:id/app_version", so the message names the view rather than a
    // number.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception propagates to the caller of bind or inflate and nothing is returned, so no
    // binding exists with an unfilled field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
