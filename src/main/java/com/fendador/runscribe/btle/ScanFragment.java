/*
 * Lists Bluetooth LE devices found by a scan or reported as paired, and lets the user start or
 * stop the scan from a menu item. Scan results from the bound service are filtered to Scribe
 * results and merged into mDevices by address, and the shared DeviceAdapter is notified on the UI
 * thread. Otto bus events for adapter state and scanner state drive the status text, the menu
 * title and the activity's progress indicator. The listener is registered in onResume and
 * unregistered in onPause, which also disposes the scan subscription. Tapping a row disposes the
 * scan subscription when the service is bound and swaps in DeviceInfoFragment with that row's view
 * model.
 */
package com.fendador.runscribe.btle;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.fendador.runscribe.R;
import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.databinding.BluetoothScanBinding;
import com.fendador.scribesdk.event.BluetoothStatusEvent;
import com.fendador.scribesdk.event.LeStateChangedEvent;
import com.fendador.scribesdk.model.ScribeDevice;
import com.fendador.scribesdk.scanner.BaseScanResult;
import com.fendador.scribesdk.scanner.DeviceScanner;
import com.fendador.scribesdk.scanner.ScribeDeviceScanResult;

import io.reactivex.disposables.Disposable;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import io.reactivex.functions.Predicate;

public class ScanFragment extends RunscribeServiceFragment<BluetoothScanBinding> {

	private final static Logger LOG = LoggerFactory.getLogger(ScanFragment.class);

	/**
	 * Set in onAttach and cleared in onDetach; the bus handlers and updateScanState check it so
	 * nothing is posted or changed after the fragment leaves its activity.
	 */
	private BluetoothActivity   mBluetoothActivity  = null;
	private BluetoothAdapter    mBluetoothAdapter   = null;
	/**
	 * Stays null until onCreateOptionsMenu runs, so every method that touches it checks for null
	 * first.
	 */
	private MenuItem            mScanButton         = null;
	private DeviceAdapter       mDeviceAdapter      = null;
	private Bus mBus = null;

	/**
	 * Created in onViewCreated and handed to DeviceAdapter by reference, so each add or clear here
	 * must be followed by an adapter notify call.
	 */
	private List<DeviceViewModel> mDevices          = null;

	/**
	 * Bus events may be delivered off the main thread, so both handlers post their view updates
	 * through runOnUiThread.
	 */
	private final Object mBusListener = new Object() {
	    @Subscribe
		public void onBluetoothStatusEvent(BluetoothStatusEvent e) {
		    if(mBluetoothActivity != null) {
		        mBluetoothActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
                        // Only these four adapter states change the label; any other value leaves
                        // it as is but still refreshes the scan button.
                        switch (e.getStatus()) {
                            case BluetoothAdapter.STATE_OFF:
                                binding.btleStatus.setText("Bluetooth off");
                                break;
                            case BluetoothAdapter.STATE_TURNING_OFF:
                                binding.btleStatus.setText("Bluetooth turning off...");
                                break;
                            case BluetoothAdapter.STATE_ON:
                                binding.btleStatus.setText("Bluetooth on");
                                break;
                            case BluetoothAdapter.STATE_TURNING_ON:
                                binding.btleStatus.setText("Bluetooth turning on...");
                                break;
                        }
                        updateScanButton();
                    }
                });
            }
		}

		@Subscribe
		public void onLeStateChangedEvent(final LeStateChangedEvent e) {
		    if(mBluetoothActivity != null) {
		        mBluetoothActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateScanState(e.getState());
                    }
                });
            }
		}
	};

	/**
	 * A no-op placeholder, so dispose() can be called before any scan has started without a null
	 * check.
	 */
	private Disposable mScanSubscription = new Disposable() {
		@Override public void dispose() {}
		@Override public boolean isDisposed() { return false; }
	};

	/**
	 * Both timestamps are set to the moment of creation, and the RSSI given here is the first
	 * entry added through addRssi.
	 */
	private DeviceViewModel createViewModel(ScribeDevice device, int rssi, byte[] record) {
		final DeviceViewModel viewModel = new DeviceViewModel();
		viewModel.setName(device.getName());
		viewModel.setAddress(device.getAddress());
		viewModel.addRssi(rssi);
		viewModel.setLastUpdated(new Date());
		viewModel.setOnClickListener(new DeviceClickListener(viewModel));
		viewModel.setScanRecord(record);
		viewModel.setFirstTimestamp(new Date());
		viewModel.setScanRecord(record);

		return viewModel;
	}

	/**
	 * Linear search over mDevices, returning -1 when no entry has the address; it needs mDevices,
	 * so it only works after onViewCreated.
	 */
	private int findIndexOfDeviceByAddress(String address) {

		for(int i = 0; i < mDevices.size(); i++) {
			if(mDevices.get(i).getAddress().equals(address))
				return i;
		}

		return -1;
	}

	/**
	 * SCANNING shows the stop title and the progress indicator; every other state restores the
	 * scan title and hides the indicator.
	 */
	private void updateScanState(DeviceScanner.State state) {
		if(mScanButton != null && mBluetoothActivity != null) {
			if(state == DeviceScanner.State.SCANNING) {
				mScanButton.setTitle(R.string.stop);
				mBluetoothActivity.setProgressVisible(true);
			}
			else {
				mScanButton.setTitle(R.string.scan);
				mBluetoothActivity.setProgressVisible(false);
			}
		}
	}

	private void updateServiceStatus() {
		if(isServiceBound())
			binding.runscribeServiceStatus.setText("Connected");
		else
			binding.runscribeServiceStatus.setText("Not Connected");
	}

    @Override
	protected void initOnClickListeners() {

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mBluetoothActivity = (BluetoothActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        mBus = RunscribeApp.getBus();

		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.bluetooth_scan_menu, menu);

		// Kept so later state events can retitle and enable it; its starting title comes from the
		// service's scanner state, or IDLE when no service is bound.
		mScanButton = menu.findItem(R.id.bt_scan_button);

		if(getService() != null)
			updateScanState(getService().getScannerState());
		else
			updateScanState(DeviceScanner.State.IDLE);

		updateScanButton();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mBluetoothActivity = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch(item.getItemId()) {
			case R.id.bt_scan_button:
				// Calls getService() without a null check; updateScanButton enables this item only
				// while the service is bound.
				if(getService().getScannerState() == DeviceScanner.State.SCANNING)
					mScanSubscription.dispose();
				else {
					binding.noPairedDevices.setVisibility(View.GONE);
					// Non-Scribe results are dropped by the filter, and errors are only logged;
					// the new subscription is stored so pause, paired view and row taps can
					// dispose it.
					mScanSubscription = getService().scanForDevices()
							.filter(new Predicate<BaseScanResult>() {
								@Override
								public boolean test(BaseScanResult baseScanResult) throws Exception {
									return baseScanResult instanceof ScribeDeviceScanResult;
								}
							})
							.subscribe(new Consumer<BaseScanResult>() {
								@Override
								public void accept(BaseScanResult baseScanResult) throws Exception {
		                            ScribeDeviceScanResult scanResult = (ScribeDeviceScanResult) baseScanResult;
		                            updateScannedDevices(scanResult.getDevice(), scanResult.getRssi(), scanResult.getAdvertisingPacket());
								}}, new Consumer<Throwable>() {
								@Override
								public void accept(Throwable throwable) throws Exception {
									LOG.error("Scan failed", throwable);
								}});
				}

				return true;
			case R.id.bt_show_paired_devices:
				// Disposes the scan subscription before replacing the list; with no service the
				// list is left unchanged.
				mScanSubscription.dispose();
				if(getService() != null)
					showPairedDevices(getService().getPairedDevices());
				return true;
			default:
				return false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with the register call in onResume so the listener is registered at most once
		// while the fragment is resumed.
		mScanSubscription.dispose();
		mBus.unregister(mBusListener);
	}

	@Override
	public void onResume() {
        super.onResume();

        // Bus events only report changes, so the current adapter state is read here to set the
        // label the user first sees.
        if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
            binding.btleStatus.setText("Bluetooth on");
        else
            binding.btleStatus.setText("Bluetooth off");

        updateServiceStatus();
		updateScanButton();

        mBus.register(mBusListener);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

        binding.recyleView.setHasFixedSize(true);
		// Created before the adapter so both hold the same list.
		mDevices = new ArrayList<DeviceViewModel>();

		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        binding.recyleView.setLayoutManager(layoutManager);

		mDeviceAdapter = new DeviceAdapter(mDevices);
        binding.recyleView.setAdapter(mDeviceAdapter);

		if(getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            binding.btleSupported.setText("Supported");
		else
            binding.btleSupported.setText("Not Supported");
		
		// The adapter is kept only to check whether Bluetooth is enabled in onResume and
		// updateScanButton.
		BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
	}
	
	@Override
	public void serviceConnected() {
		// The service can connect before or after the menu exists; updateScanState and
		// updateScanButton ignore the call until mScanButton is set.
		updateScanState(getService().getScannerState());
		updateServiceStatus();
		updateScanButton();
	}

	@Override
	public void serviceDisconnected() {
		updateScanState(DeviceScanner.State.IDLE);
		updateServiceStatus();
		updateScanButton();
	}

	/**
	 * Replaces the whole list, so a full notifyDataSetChanged is used. Paired entries get RSSI 0
	 * and an empty scan record, and an empty collection shows the no-devices placeholder.
	 */
	public void showPairedDevices(Collection<ScribeDevice> devices) {
		mScanSubscription.dispose();
		mDevices.clear();

		if(devices.size() > 0) {
            binding.noPairedDevices.setVisibility(View.GONE);

			for(ScribeDevice device : devices)
				mDevices.add(createViewModel(
				        device,
                        0,
                        new byte[]{ }
                ));
		}
		else
            binding.noPairedDevices.setVisibility(View.VISIBLE);

		mDeviceAdapter.notifyDataSetChanged();
	}

	public void updateScanButton() {
		if(mScanButton != null) {
			// The button is enabled only when all three hold, so a missing service or Bluetooth
			// turned off both disable it.
			if(isServiceBound() && mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
				mScanButton.setEnabled(true);
			else
				mScanButton.setEnabled(false);
		}
	}
	
	/**
	 * Merges one scan result by address. The first result for an address is appended, and the
	 * adapter is told about position size-1. A later result for the same address updates the
	 * existing model at its index: it adds the RSSI, sets the name to "Unknown" when the device
	 * reports none, refreshes the time and replaces the scan record. Results with a null address,
	 * or that arrive while no activity is attached, are not stored.
	 */
	public void updateScannedDevices(final ScribeDevice device, final int rssi, byte[] scanRecord) {
		final String address = device.getAddress();
	    binding.noPairedDevices.setVisibility(View.GONE);

        LOG.info("Found device: {} {}", device.getAddress(), rssi);

		final Activity activity = getActivity();
		
		if (activity != null && address != null) {
			final int index = findIndexOfDeviceByAddress(address);
			
			if(index == -1) {			
				LOG.info("Found device: {} rssi:{}", address, rssi);
				mDevices.add(createViewModel(device, rssi, scanRecord));
				
				// The list is changed on the calling thread; only the adapter notification is
				// posted to the UI thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mDeviceAdapter.notifyItemInserted(mDevices.size() - 1);
					}});
			}
			else {
				final DeviceViewModel model = mDevices.get(index);
				model.addRssi(rssi);
				model.setName(device.getName() == null ? "Unknown" : device.getName());
				model.setLastUpdated(new Date());
		        model.setScanRecord(scanRecord);

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mDeviceAdapter.notifyItemChanged(index);
					}});
			}
		}
	}


	/**
	 * Each row gets its own listener holding that row's view model, which is passed on to the
	 * detail screen.
	 */
	private class DeviceClickListener implements View.OnClickListener {
		
		private DeviceViewModel model;

		public DeviceClickListener(DeviceViewModel model) {
			this.model = model;
		}
		
		@Override
		public void onClick(View v) {
			// Disposes the scan subscription when the service is bound, before leaving the list.
			if(isServiceBound())
				mScanSubscription.dispose();

			Fragment deviceInfoFragment = new DeviceInfoFragment();
			Bundle args = new Bundle();
			// The view model goes in the arguments bundle as a Parcelable under this key.
			args.putParcelable("DeviceInfoFragment@DeviceInfo", model);
			deviceInfoFragment.setArguments(args);
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.fragment_frame, deviceInfoFragment, DeviceInfoFragment.class.getSimpleName());
			// Added to the back stack so Back returns to this scan list.
			transaction.addToBackStack(DeviceInfoFragment.class.getSimpleName());
			transaction.commit();
		}
	}

	@Override
	protected BluetoothScanBinding getViewBinding() {
		// Supplies the binding that the base class uses; the binding fields used throughout this
		// class come from this layout.
		return BluetoothScanBinding.inflate(getLayoutInflater());
	}
}
