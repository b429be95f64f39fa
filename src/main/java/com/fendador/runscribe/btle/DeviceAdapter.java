/*
 * A RecyclerView adapter that shows one row per DeviceViewModel, keeping the list it is given by
 * reference rather than copying it. Each row is inflated from BluetoothDeviceBinding into a
 * DeviceViewHolder and filled by its bind method.
 */
package com.fendador.runscribe.btle;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.fendador.runscribe.databinding.BluetoothDeviceBinding;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceViewHolder> {

    private static final Logger LOG = LoggerFactory.getLogger(DeviceAdapter.class);

    private final List<DeviceViewModel> mDevices;

    public DeviceAdapter(List<DeviceViewModel> devices) {
        mDevices = devices;
    }

    @Override
    public int getItemCount() {
        return mDevices.size();
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        // An out-of-range position is logged and the holder is left unbound instead of throwing
        // IndexOutOfBoundsException.
        if (position < mDevices.size()) {
            holder.bind(mDevices.get(position));
        } else {
            LOG.error("Somehow trying to bind a viewholder data that doesn't exist at position: {}", position);
        }
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies layout parameters, but attachToParent is false because RecyclerView
        // adds the row view itself.
        BluetoothDeviceBinding binding = BluetoothDeviceBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new DeviceViewHolder(binding);
    }

}
