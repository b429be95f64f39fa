/*
 * Binds the configuration dialog layout: a ScrollView root holding fourteen EditText fields, each
 * paired with a TextView label, plus a heading TextView and cancel and submit Buttons. The inflate
 * overloads build the view tree detached, optionally add it to a parent, and pass it to bind,
 * which can also wrap a view inflated elsewhere. bind resolves all thirty-one ids in alphabetical
 * order and builds the binding only when every lookup succeeds; otherwise it throws a
 * NullPointerException naming the first missing id. Reading or setting field values is left to
 * callers.
 */
package com.fendador.runscribe.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fendador.runscribe.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class BtUtilConfigurationDialogBinding implements ViewBinding {
  /**
   * Exposed through getRoot, which narrows the ViewBinding return type to ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button cancel;

  /**
   * Each EditText field from here on has a matching TextView field whose name adds Label, e.g.
   * date and dateLabel; both halves of each pair are required by bind.
   */
  @NonNull
  public final EditText date;

  @NonNull
  public final TextView dateLabel;

  @NonNull
  public final EditText deviceFilter;

  @NonNull
  public final TextView deviceFilterLabel;

  /**
   * foot is an EditText here, while the blank device layout binds R.id.foot as a TextView; the
   * shared id is resolved separately inside each layout's root.
   */
  @NonNull
  public final EditText foot;

  @NonNull
  public final TextView footLabel;

  /**
   * heading is the only TextView without an EditText partner.
   */
  @NonNull
  public final TextView heading;

  @NonNull
  public final EditText led;

  @NonNull
  public final TextView ledLabel;

  @NonNull
  public final EditText maxConnInterval;

  @NonNull
  public final TextView maxConnIntervalLabel;

  @NonNull
  public final EditText minConnInterval;

  @NonNull
  public final TextView minConnIntervalLabel;

  @NonNull
  public final EditText packetDelay;

  @NonNull
  public final TextView packetDelayLabel;

  @NonNull
  public final EditText placement;

  @NonNull
  public final TextView placementLabel;

  @NonNull
  public final EditText sampleRate;

  @NonNull
  public final TextView sampleRateLabel;

  @NonNull
  public final EditText sensitivity;

  @NonNull
  public final TextView sensitivityLabel;

  @NonNull
  public final EditText slaveLatency;

  @NonNull
  public final TextView slaveLatencyLabel;

  @NonNull
  public final EditText strideRate;

  @NonNull
  public final TextView strideRateLabel;

  /**
   * submit and cancel are the only Buttons; this class sets no listeners on them.
   */
  @NonNull
  public final Button submit;

  @NonNull
  public final EditText time;

  @NonNull
  public final TextView timeLabel;

  @NonNull
  public final EditText timeout;

  @NonNull
  public final TextView timeoutLabel;

  /**
   * Takes the root and then all thirty-one views in alphabetical id order; fourteen arguments
   * share the EditText type and fifteen share TextView, so a swapped pair compiles yet wires the
   * wrong field.
   */
  private BtUtilConfigurationDialogBinding(@NonNull ScrollView rootView, @NonNull Button cancel,
      @NonNull EditText date, @NonNull TextView dateLabel, @NonNull EditText deviceFilter,
      @NonNull TextView deviceFilterLabel, @NonNull EditText foot, @NonNull TextView footLabel,
      @NonNull TextView heading, @NonNull EditText led, @NonNull TextView ledLabel,
      @NonNull EditText maxConnInterval, @NonNull TextView maxConnIntervalLabel,
      @NonNull EditText minConnInterval, @NonNull TextView minConnIntervalLabel,
      @NonNull EditText packetDelay, @NonNull TextView packetDelayLabel,
      @NonNull EditText placement, @NonNull TextView placementLabel, @NonNull EditText sampleRate,
      @NonNull TextView sampleRateLabel, @NonNull EditText sensitivity,
      @NonNull TextView sensitivityLabel, @NonNull EditText slaveLatency,
      @NonNull TextView slaveLatencyLabel, @NonNull EditText strideRate,
      @NonNull TextView strideRateLabel, @NonNull Button submit, @NonNull EditText time,
      @NonNull TextView timeLabel, @NonNull EditText timeout, @NonNull TextView timeoutLabel) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.date = date;
    this.dateLabel = dateLabel;
    this.deviceFilter = deviceFilter;
    this.deviceFilterLabel = deviceFilterLabel;
    this.foot = foot;
    this.footLabel = footLabel;
    this.heading = heading;
    this.led = led;
    this.ledLabel = ledLabel;
    this.maxConnInterval = maxConnInterval;
    this.maxConnIntervalLabel = maxConnIntervalLabel;
    this.minConnInterval = minConnInterval;
    this.minConnIntervalLabel = minConnIntervalLabel;
    this.packetDelay = packetDelay;
    this.packetDelayLabel = packetDelayLabel;
    this.placement = placement;
    this.placementLabel = placementLabel;
    this.sampleRate = sampleRate;
    this.sampleRateLabel = sampleRateLabel;
    this.sensitivity = sensitivity;
    this.sensitivityLabel = sensitivityLabel;
    this.slaveLatency = slaveLatency;
    this.slaveLatencyLabel = slaveLatencyLabel;
    this.strideRate = strideRate;
    this.strideRateLabel = strideRateLabel;
    this.submit = submit;
    this.time = time;
    this.timeLabel = timeLabel;
    this.timeout = timeout;
    this.timeoutLabel = timeoutLabel;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the same ScrollView that bind was given, whether it was inflated here or passed in
    // by the caller.
    return rootView;
  }

  @NonNull
  public static BtUtilConfigurationDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attachment: the root gets no container layout parameters, and placing it is
    // left to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BtUtilConfigurationDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is always false in this call, so the inflater returns the ScrollView root
    // rather than the parent, and bind can cast it.
    View root = inflater.inflate(R.layout.bt_util_configuration_dialog, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent fails here, since the view is added only in this
      // step.
      parent.addView(root);
    }
    // Attached or not, the same root goes to bind, so both paths check the views identically.
    return bind(root);
  }

  @NonNull
  public static BtUtilConfigurationDialogBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its resource name.
    int id;
    // A break at any check below skips the constructor and falls through to the throw, with id
    // left at the id that failed.
    missingId: {
      // Checks run in alphabetical id order; with both date and time missing, only date would be
      // reported.
      id = R.id.cancel;
      Button cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.date;
      EditText date = ViewBindings.findChildViewById(rootView, id);
      if (date == null) {
        break missingId;
      }

      id = R.id.date_label;
      TextView dateLabel = ViewBindings.findChildViewById(rootView, id);
      if (dateLabel == null) {
        break missingId;
      }

      // findChildViewById searches the root's descendants; an id present elsewhere in the window
      // but not under this root still counts as missing.
      id = R.id.device_filter;
      EditText deviceFilter = ViewBindings.findChildViewById(rootView, id);
      if (deviceFilter == null) {
        break missingId;
      }

      id = R.id.device_filter_label;
      TextView deviceFilterLabel = ViewBindings.findChildViewById(rootView, id);
      if (deviceFilterLabel == null) {
        break missingId;
      }

      id = R.id.foot;
      EditText foot = ViewBindings.findChildViewById(rootView, id);
      if (foot == null) {
        break missingId;
      }

      id = R.id.foot_label;
      TextView footLabel = ViewBindings.findChildViewById(rootView, id);
      if (footLabel == null) {
        break missingId;
      }

      id = R.id.heading;
      TextView heading = ViewBindings.findChildViewById(rootView, id);
      if (heading == null) {
        break missingId;
      }

      id = R.id.led;
      EditText led = ViewBindings.findChildViewById(rootView, id);
      if (led == null) {
        break missingId;
      }

      id = R.id.led_label;
      TextView ledLabel = ViewBindings.findChildViewById(rootView, id);
      if (ledLabel == null) {
        break missingId;
      }

      // maxConnInterval and minConnInterval are checked independently; each of the fourteen
      // EditText lookups is followed by its own label lookup.
      id = R.id.max_conn_interval;
      EditText maxConnInterval = ViewBindings.findChildViewById(rootView, id);
      if (maxConnInterval == null) {
        break missingId;
      }

      id = R.id.max_conn_interval_label;
      TextView maxConnIntervalLabel = ViewBindings.findChildViewById(rootView, id);
      if (maxConnIntervalLabel == null) {
        break missingId;
      }

      id = R.id.min_conn_interval;
      EditText minConnInterval = ViewBindings.findChildViewById(rootView, id);
      if (minConnInterval == null) {
        break missingId;
      }

      id = R.id.min_conn_interval_label;
      TextView minConnIntervalLabel = ViewBindings.findChildViewById(rootView, id);
      if (minConnIntervalLabel == null) {
        break missingId;
      }

      id = R.id.packet_delay;
      EditText packetDelay = ViewBindings.findChildViewById(rootView, id);
      if (packetDelay == null) {
        break missingId;
      }

      id = R.id.packet_delay_label;
      TextView packetDelayLabel = ViewBindings.findChildViewById(rootView, id);
      if (packetDelayLabel == null) {
        break missingId;
      }

      id = R.id.placement;
      EditText placement = ViewBindings.findChildViewById(rootView, id);
      if (placement == null) {
        break missingId;
      }

      id = R.id.placement_label;
      TextView placementLabel = ViewBindings.findChildViewById(rootView, id);
      if (placementLabel == null) {
        break missingId;
      }

      // Each lookup's result is cast to the declared type on assignment, so a view of another type
      // under sample_rate throws ClassCastException instead of reaching the missing-id path.
      id = R.id.sample_rate;
      EditText sampleRate = ViewBindings.findChildViewById(rootView, id);
      if (sampleRate == null) {
        break missingId;
      }

      id = R.id.sample_rate_label;
      TextView sampleRateLabel = ViewBindings.findChildViewById(rootView, id);
      if (sampleRateLabel == null) {
        break missingId;
      }

      id = R.id.sensitivity;
      EditText sensitivity = ViewBindings.findChildViewById(rootView, id);
      if (sensitivity == null) {
        break missingId;
      }

      id = R.id.sensitivity_label;
      TextView sensitivityLabel = ViewBindings.findChildViewById(rootView, id);
      if (sensitivityLabel == null) {
        break missingId;
      }

      id = R.id.slave_latency;
      EditText slaveLatency = ViewBindings.findChildViewById(rootView, id);
      if (slaveLatency == null) {
        break missingId;
      }

      id = R.id.slave_latency_label;
      TextView slaveLatencyLabel = ViewBindings.findChildViewById(rootView, id);
      if (slaveLatencyLabel == null) {
        break missingId;
      }

      id = R.id.stride_rate;
      EditText strideRate = ViewBindings.findChildViewById(rootView, id);
      if (strideRate == null) {
        break missingId;
      }

      id = R.id.stride_rate_label;
      TextView strideRateLabel = ViewBindings.findChildViewById(rootView, id);
      if (strideRateLabel == null) {
        break missingId;
      }

      // submit is looked up between the stride_rate pair and the time pair, keeping the
      // alphabetical sequence rather than grouping the buttons.
      id = R.id.submit;
      Button submit = ViewBindings.findChildViewById(rootView, id);
      if (submit == null) {
        break missingId;
      }

      id = R.id.time;
      EditText time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      id = R.id.time_label;
      TextView timeLabel = ViewBindings.findChildViewById(rootView, id);
      if (timeLabel == null) {
        break missingId;
      }

      id = R.id.timeout;
      EditText timeout = ViewBindings.findChildViewById(rootView, id);
      if (timeout == null) {
        break missingId;
      }

      id = R.id.timeout_label;
      TextView timeoutLabel = ViewBindings.findChildViewById(rootView, id);
      if (timeoutLabel == null) {
        break missingId;
      }

      // Reached only when all thirty-one lookups succeed; the cast requires the layout root to be
      // a ScrollView.
      return new BtUtilConfigurationDialogBinding((ScrollView) rootView, cancel, date, dateLabel,
          deviceFilter, deviceFilterLabel, foot, footLabel, heading, led, ledLabel, maxConnInterval,
          maxConnIntervalLabel, minConnInterval, minConnIntervalLabel, packetDelay,
          packetDelayLabel, placement, placementLabel, sampleRate, sampleRateLabel, sensitivity,
          sensitivityLabel, slaveLatency, slaveLatencyLabel, strideRate, strideRateLabel, submit,
          time, timeLabel, timeout, timeoutLabel);
    }
    // A root missing only timeout_label passes thirty lookups, breaks on the thirty-first, and
    // reports package:id/timeout_label.
    String missingId = rootView.getResources().getResourceName(id);
    // Callers that guard against a missing view must catch NullPointerException, the type thrown
    // here.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
