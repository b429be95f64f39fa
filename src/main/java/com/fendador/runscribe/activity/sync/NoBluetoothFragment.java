/*
 * Screen shown while Bluetooth is off. Its button asks the system to enable Bluetooth, and while
 * resumed it listens for adapter state-change broadcasts, calling the registered listener once
 * Bluetooth reads as enabled. onResume checks first and registers the receiver only if Bluetooth
 * is still off; onPause unregisters it, so the receiver is live only between the two.
 */
package com.fendador.runscribe.activity.sync;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fendador.runscribe.activity.RunscribeFragment;
import com.fendador.runscribe.activity.UIUtils;
import com.fendador.runscribe.databinding.FragmentNoBluetoothBinding;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoBluetoothFragment extends RunscribeFragment<FragmentNoBluetoothBinding> {

	private static final Logger LOG = LoggerFactory.getLogger(NoBluetoothFragment.class);
	private static final String BLUETOOTH_STATE_CHANGED = "android.bluetooth.adapter.action.STATE_CHANGED";
	private static final int REQUEST_ENABLE_BT = 21;
	/**
	 * Every state-change broadcast re-runs the check, but the listener fires only once Bluetooth
	 * reads as enabled.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			checkMoveForward();
		}
	};
	private OnBluetoothEnabledListener mOnBluetoothEnabledListener;

	/**
	 * Tracks registration so that onPause unregisters only what onResume registered, because
	 * unregistering a receiver that is not registered throws.
	 */
	private boolean mReceiverRegistered;

	/**
	 * Returns whether Bluetooth is on. The listener is optional, so with none set this still
	 * returns true and does nothing else.
	 */
	private boolean checkMoveForward() {
		if (UIUtils.isBluetoothEnabled()) {
			LOG.info("Bluetooth check says it's enabled. Calling listener.");
			if (mOnBluetoothEnabledListener != null) {
				mOnBluetoothEnabledListener.bluetoothEnabled();
			}

			return true;
		}

		return false;
	}

	@Override
	protected void initOnClickListeners() {
		binding.btnEnableBle.setOnClickListener(view -> startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_ENABLE_BT) {
			// An OK result is only logged; moving on comes from the broadcast receiver or the
			// check in the next onResume.
			if (resultCode == Activity.RESULT_OK) {
				LOG.info("RESULT_OK.  Moving forward");
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mReceiverRegistered) {
			mActivity.getApplicationContext().unregisterReceiver(mReceiver);
			mReceiverRegistered = false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!checkMoveForward()) {
			IntentFilter filter = new IntentFilter(BLUETOOTH_STATE_CHANGED);
			mActivity.getApplicationContext().registerReceiver(mReceiver, filter);
			mReceiverRegistered = true;
		}
	}

	public void setOnBluetoothEnabledListener(OnBluetoothEnabledListener listener) {
		mOnBluetoothEnabledListener = listener;
	}

	@Override
	protected FragmentNoBluetoothBinding getViewBinding() {
		return FragmentNoBluetoothBinding.inflate(getLayoutInflater());
	}

	public interface OnBluetoothEnabledListener {
		void bluetoothEnabled();
	}
}
