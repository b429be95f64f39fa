/*
 * RecyclerView adapter that shows one row per SyncDeviceViewModel. It inflates the sync-device
 * item layout for each new holder and lets the holder fill the row from the model at the bound
 * position.
 */
package com.fendador.runscribe.activity.sync;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.fendador.runscribe.databinding.ActivitySyncDeviceItemBinding;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceAdapter extends RecyclerView.Adapter< SyncDeviceViewHolder > {

	private static final Logger LOG = LoggerFactory.getLogger(DeviceAdapter.class);

	private final List<SyncDeviceViewModel> mDevices;

	public DeviceAdapter(List<SyncDeviceViewModel> devices) {
		// The caller's list is kept by reference, so the caller's later changes show up in the
		// count and binds once the adapter is notified.
		mDevices = devices;
	}

	@Override
	public int getItemCount() {
		return mDevices.size();
	}

	@Override
	public void onBindViewHolder(SyncDeviceViewHolder holder, int position) {
		if (position < mDevices.size()) {
			holder.bind(mDevices.get(position));
		} else {
			LOG.error("Somehow trying to bind a viewholder data that doesn't exist at position: {}", position);
		}
	}

	@Override
	public SyncDeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToParent is false because RecyclerView attaches the row itself.
		final ActivitySyncDeviceItemBinding binding = ActivitySyncDeviceItemBinding.inflate(
				LayoutInflater.from(parent.getContext()), parent, false);
		return new SyncDeviceViewHolder(binding);
	}
}
