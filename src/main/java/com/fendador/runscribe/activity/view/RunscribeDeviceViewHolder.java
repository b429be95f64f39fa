/*
 * Fills one navigation-drawer row for a sensor device from a RunscribeNavigationDrawerItem,
 * showing its name, a status badge, a status subtitle, an icon and a primary-device star. bindTo
 * keeps the device so that a click can post a RunscribeSelectedEvent with its address, name,
 * hardware version and serial number, after the base class updates the SelectionModel. A long
 * press posts a RequestDeleteRunscribeEvent for its address. Badge and subtitle are chosen by two
 * priority chains over the same device flags, most of which only count while the device state is
 * CONNECTED.
 */
package com.fendador.runscribe.activity.view;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import com.fendador.runscribe.R;
import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.activity.event.RequestDeleteRunscribeEvent;
import com.fendador.runscribe.activity.event.RunscribeSelectedEvent;
import com.fendador.runscribe.databinding.ItemRunscribeDeviceBinding;
import com.fendador.runscribe.model.MenuDevice;
import com.fendador.runscribe.service.RunscribeService;
import com.fendador.runscribe.util.DateUtils;
import com.fendador.runscribe.util.LedColorUtils;
import com.fendador.scribesdk.model.DeviceState;

import java.util.Date;

/*
 * ViewHolder for RunScribe devices
 */
public class RunscribeDeviceViewHolder extends SelectableViewHolder {
    private final ItemRunscribeDeviceBinding binding;
    /**
     * Null until the first bindTo; both listeners check it, so presses on an unbound row post
     * nothing.
     */
    private MenuDevice mDevice;

    public RunscribeDeviceViewHolder(ItemRunscribeDeviceBinding binding, SelectionModel selectionModel) {
        super(binding.getRoot(), selectionModel);
        this.binding = binding;
        initOnClickListeners();
    }

    private void initOnClickListeners() {
        // Returning true consumes the long press so the regular click handler does not also run;
        // with no device bound it returns false.
        binding.row.setOnLongClickListener(v -> {
            if (mDevice != null) {
                RunscribeApp.getBus().post(new RequestDeleteRunscribeEvent(mDevice.getAddress()));
                return true;
            }
            return false;
        });
    }

    @Override
    public void bindTo(Object model) {
        RunscribeNavigationDrawerItem drawerItem = (RunscribeNavigationDrawerItem) model;
        MenuDevice device = drawerItem.getDevice();
        mDevice = device;

        binding.rowLabel.setText(device.getName());

        int badgePaddingVal = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 14, binding.badge.getResources().getDisplayMetrics());

       // True when the address or the hardware version is null. Such a device gets no badge and
       // the not-available subtitle, ahead of every other check.
       boolean isAvailable = mDevice.getAddress() == null || mDevice.getHardwareVersion() == null;
        if (isAvailable) {
            binding.badge.setVisibility(View.GONE);
        } else if ((mDevice.isBatteryLow() ||
                mDevice.isFirmwareUpdateRequired() ||
                mDevice.isNeedDMPCalibration()) &&
                mDevice.getState() == DeviceState.CONNECTED) {
            // Show "required" information color
            binding.badge.setText("!");
            // The red badge covers low battery, a required firmware update or needed calibration,
            // but only while connected. A disconnected device with these flags falls through to
            // the travel-mode or hidden branches.
            binding.badge.setBackground(binding.badge.getResources().getDrawable(R.drawable.circle_red));
            binding.badge.setVisibility(View.VISIBLE);
            binding.badge.setTextColor(Color.WHITE);

        } else if (mDevice.isFirmwareUpdateAvailable() && mDevice.getState() == DeviceState.CONNECTED)  {
            // Show "warning" information color
            binding.badge.setText("!");
            // The yellow badge for an optional firmware update uses black text, unlike the other
            // badges.
            binding.badge.setBackground(binding.badge.getResources().getDrawable(R.drawable.circle_yellow));
            binding.badge.setVisibility(View.VISIBLE);
            binding.badge.setTextColor(Color.BLACK);
            binding.rowSubtitle.setText(mDevice.getState().name());
        } else if (mDevice.isTravelModeEnabled()) {
            // Show blue!
            badgePaddingVal = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 20, binding.badge.getResources().getDisplayMetrics());
            // Travel mode needs no connection, and this branch widens the badge to 20dp to fit its
            // text.
            binding.badge.setText(R.string.zzz);
            binding.badge.setBackground(binding.badge.getResources().getDrawable(R.drawable.circle_blue));
            binding.badge.setVisibility(View.VISIBLE);
            binding.badge.setTextColor(Color.WHITE);
        } else {
            // Don't show the badge anymore!
            binding.badge.setVisibility(View.GONE);
            binding.rowSubtitle.setText(mDevice.getState().name());
        }
        // The width is 14dp unless the travel-mode branch replaced it, e.g. 28 px or 40 px at
        // density 2.0.
        binding.badge.getLayoutParams().width = badgePaddingVal;
        binding.badge.requestLayout();

        int textColor = binding.rowLabel.getResources().getColor(android.R.color.white);

        // Follows the same priority order as the badge, testing each connected-only reason
        // separately, so the text names the first match. For example, a connected device with both
        // low battery and a required update reads battery low.
        if (isAvailable) {
            binding.rowSubtitle.setText(binding.badge.getResources().getText(R.string.not_available));
        } else if (mDevice.isBatteryLow() && mDevice.getState() == DeviceState.CONNECTED) {
            binding.rowSubtitle.setText(binding.badge.getResources().getText(R.string.battery_level_low));
        } else if (mDevice.isFirmwareUpdateRequired() && mDevice.getState() == DeviceState.CONNECTED) {
            binding.rowSubtitle.setText(binding.badge.getResources().getText(R.string.firmware_update_required));
        } else if (mDevice.isNeedDMPCalibration() && mDevice.getState() == DeviceState.CONNECTED) {
            binding.rowSubtitle.setText(binding.badge.getResources().getText(R.string.calibration_required));
        } else if (mDevice.isFirmwareUpdateAvailable() && mDevice.getState() == DeviceState.CONNECTED) {
            binding.rowSubtitle.setText(binding.badge.getResources().getText(R.string.firmware_update_available));
        } else if (mDevice.isTravelModeEnabled()) {
            binding.rowSubtitle.setText(binding.badge.getResources().getText(R.string.travel_mode_enabled));
        }
        else {
            // Show when this device was last synced
            String spKey = String.format("scribe.prefs.last_sync_time_%s", mDevice.getSerialNumber());
            // The key is built from the serial number, and a missing key reads as 0, which is
            // passed on as Date(0).
            long lastTime = RunscribeApp.getGlobalPreferences(binding.rowIcon.getContext()).getLong(spKey, 0);
            String lastRunScribeTime = DateUtils.relativeTime(new Date(lastTime));

            // Falls back to the connection state when relativeTime gives null or an empty string.
            if (lastRunScribeTime != null && !lastRunScribeTime.equals("")) {
                binding.rowSubtitle.setText(lastRunScribeTime);
            } else {
                // connected and disconnected
                if (mDevice.getState() == DeviceState.CONNECTED) {
                    binding.rowSubtitle.setText(binding.badge.getResources().getText(R.string.connected));
                } else {
                    binding.rowSubtitle.setText(binding.badge.getResources().getText(R.string.disconnected));
                }
            }
        }


        // Only a connected device gets the LED-coloured icon, built from its LED colour and
        // hardware version; others show the empty icon.
        if(mDevice.getState() == DeviceState.CONNECTED) {
            Drawable runScribeIconDrawable = LedColorUtils.getRunScribeIconDrawable(binding.badge.getContext(), mDevice.getLedColor(), mDevice.getHardwareVersion());
            binding.rowIcon.setImageDrawable(runScribeIconDrawable);
        } else {
            binding.rowIcon.setImageResource(R.drawable.ic_runscribe_empty);
        }

        binding.rowLabel.setTextColor(textColor);
        binding.rowSubtitle.setTextColor(textColor);

        // The star is visible only for a primary device while the service reports that stars are
        // needed. In every other case it stays INVISIBLE, keeping its layout space.
        if (RunscribeService.needDisplayingStarsForPrimaryDevices()) {
            binding.starIcon.setVisibility(mDevice.isPrimary() ? View.VISIBLE : View.INVISIBLE);
        } else if (mDevice.isPrimary()) {
            binding.starIcon.setVisibility(View.INVISIBLE);
        } else {
            binding.starIcon.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (mDevice != null) {
            // Posted after super.onClick has stored the new selected position.
            RunscribeApp.getBus().post(new RunscribeSelectedEvent(mDevice.getAddress(), mDevice.getName(), mDevice.getHardwareVersion(), mDevice.getSerialNumber()));
        }
    }
}
