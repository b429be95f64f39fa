/*
 * Fills one row of the scanned-device list from a DeviceViewModel. It routes taps on the row to
 * the model's listener and shows the name, the address, the last and average RSSI, and the last
 * update time.
 */
package com.fendador.runscribe.btle;

import com.fendador.runscribe.activity.BindableViewHolder;
import com.fendador.runscribe.databinding.BluetoothDeviceBinding;

import java.text.DateFormat;

public class DeviceViewHolder extends BindableViewHolder<DeviceViewModel> {
    private final BluetoothDeviceBinding binding;

    public DeviceViewHolder(BluetoothDeviceBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }

    @Override
    public void bind(DeviceViewModel viewModel) {
        this.binding.getRoot().setOnClickListener(viewModel.getOnClickListener());
        this.binding.name.setText(viewModel.getName());
        this.binding.address.setText(viewModel.getAddress());
        // Shown as "last / average", for example -62 / -60. The average is computed from the live
        // RSSI history.
        this.binding.rssi.setText(viewModel.getLastRssi() + " / " + viewModel.calculateAverageRssi());

        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        this.binding.lastUpdated.setText(dateFormat.format(viewModel.getLastUpdated()));
    }
}
