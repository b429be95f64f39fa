/*
 * Renders one device row of the sync list from a SyncDeviceViewModel. bind sets the name and the
 * retry click handler, then switches on deviceState to pick the icon, status text and colour,
 * progress bar visibility and retry button visibility. Each listed state sets all five of these,
 * so a recycled row keeps nothing from the item it showed before. The retry button is visible only
 * in the FAILED state.
 */
package com.fendador.runscribe.activity.sync;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.fendador.runscribe.R;
import com.fendador.runscribe.activity.BindableViewHolder;
import com.fendador.runscribe.databinding.ActivitySyncDeviceItemBinding;
import com.fendador.runscribe.util.LedColorUtils;
import com.fendador.scribesdk.model.DeviceState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncDeviceViewHolder extends BindableViewHolder<SyncDeviceViewModel> {

  private static final Logger LOG = LoggerFactory.getLogger(SyncDeviceViewHolder.class);
  /**
   * Inflated row views; every write in bind goes through this binding.
   */
  private final ActivitySyncDeviceItemBinding binding;

  public SyncDeviceViewHolder(ActivitySyncDeviceItemBinding binding) {
    super(binding.getRoot());
    this.binding = binding;
  }

  @Override
  public void bind(SyncDeviceViewModel item) {
    final Context cxt = binding.getRoot().getContext();
    binding.name.setText(item.deviceName);
    // The handler is attached on every bind even though the button is shown only for FAILED, so a
    // recycled row's button always calls the current item's handler.
    binding.retry.setOnClickListener(item.getOnRetry());
    switch (item.deviceState) {
      // Before the connection is made, the row has no LED colour to show, so it uses the empty
      // device icon and a fixed "Connecting" label.
      case CONNECTING:
        LOG.info("{}: device state: {}", item.deviceName, DeviceState.CONNECTING);
        binding.icon.setImageResource(R.drawable.ic_runscribe_empty);
        binding.status.setText("Connecting");
        binding.status.setTextColor(cxt.getResources().getColor(R.color.lightGray));
        binding.progress.setVisibility(View.INVISIBLE);
        binding.retry.setVisibility(View.GONE);
        break;
      // INITIALIZING falls through to CONNECTED: both show the icon tinted by ledColorCode and
      // hardwareVersion with the connected label.
      case INITIALIZING:
      case CONNECTED:
        LOG.info("{}: device state: {}", item.deviceName, item.deviceState);
        binding.icon.setImageDrawable(
            LedColorUtils.getRunScribeIconDrawable(
                cxt, item.ledColorCode, item.hardwareVersion));
        binding.status.setTextColor(cxt.getResources().getColor(R.color.lightGray));
        binding.status.setText(cxt.getString(R.string.connected));
        binding.progress.setVisibility(View.INVISIBLE);
        binding.retry.setVisibility(View.GONE);
        break;
      // SYNCING puts item.progress into the status text and the bar alike, so progress 40 shows as
      // 40 in sync_progress and on the bar.
      case SYNCING:
        binding.icon.setImageDrawable(
            LedColorUtils.getRunScribeIconDrawable(
                cxt, item.ledColorCode, item.hardwareVersion));
        binding.status.setText(cxt.getString(R.string.sync_progress, item.progress));
        binding.status.setTextColor(cxt.getResources().getColor(R.color.lightGray));
        // Visibility is changed only when the bar is not already visible, so repeated binds during
        // a sync leave it untouched.
        if (binding.progress.getVisibility() != View.VISIBLE) {
          binding.progress.setVisibility(View.VISIBLE);
        }
        binding.progress.setProgress(item.progress);
        binding.retry.setVisibility(View.GONE);
        break;
      // Uses the green check and green text; the bar is hidden because the transfer is over.
      case TRANSFER_COMPLETE:
        LOG.info("{}: device state: {}", item.deviceName, DeviceState.TRANSFER_COMPLETE);
        binding.icon.setImageResource(R.drawable.ic_green_check);
        binding.status.setText(cxt.getString(R.string.sync_progress, item.progress));
        binding.status.setTextColor(cxt.getResources().getColor(R.color.green));
        binding.progress.setVisibility(View.INVISIBLE);
        binding.retry.setVisibility(View.GONE);
        // This second setText replaces the one above, so a finished row always reads 100 in
        // sync_progress, whatever item.progress holds.
        binding.status.setText(cxt.getString(R.string.sync_progress, 100));
        break;
      case DISCONNECTED:
        LOG.info("{}: device state: {}", item.deviceName, DeviceState.DISCONNECTED);
        binding.icon.setImageResource(R.drawable.ic_runscribe_empty);
        binding.status.setText(cxt.getString(R.string.disconnected));
        binding.status.setTextColor(cxt.getResources().getColor(R.color.lightGray));
        binding.progress.setVisibility(View.INVISIBLE);
        binding.retry.setVisibility(View.GONE);
        break;
      // FAILED is the only state that shows the retry button, and it uses red text and the red
      // fail icon.
      case FAILED:
        LOG.info("{}: device state: {}", item.deviceName, DeviceState.FAILED);
        binding.icon.setImageResource(R.drawable.ic_fail_red);
        binding.status.setText(cxt.getString(R.string.sync_failed));
        binding.status.setTextColor(Color.RED);
        binding.progress.setVisibility(View.INVISIBLE);
        binding.retry.setVisibility(View.VISIBLE);
        break;
    }
  }
}
