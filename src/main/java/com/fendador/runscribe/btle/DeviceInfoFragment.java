/*
 * Shows the stored details of one scanned Bluetooth device and lets the user connect to it,
 * disconnect it, or, once it is connected, open a command screen for it. The device arrives as a
 * parcelled DeviceViewModel in the arguments and is read in onViewCreated. Every later event match
 * and service call uses its address. Connection state reaches the screen in two ways: through the
 * subscription started by the connect menu item, and through connection events from the app bus,
 * which is registered only between onResume and onPause. The base class's service binding decides
 * whether the menu items are enabled.
 */
package com.fendador.runscribe.btle;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fendador.runscribe.R;
import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.databinding.DeviceInfoBinding;
import com.fendador.scribesdk.CustomFullObserver;
import com.fendador.scribesdk.event.ScribeConnectionEvent;
import com.fendador.scribesdk.model.DeviceState;
import com.fendador.scribesdk.model.ScribeDevice;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.text.DateFormat;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

public class DeviceInfoFragment extends RunscribeServiceFragment<DeviceInfoBinding> {
    private static final Logger LOG = LoggerFactory.getLogger(DeviceInfoFragment.class);
    public static final String ARG_DEVICE_INFO = "DeviceInfoFragment@DeviceInfo";

    private DeviceViewModel mDeviceViewModel;
    private Bus mBus;
    private MenuItem mPairButton;
    private MenuItem mConnectButton;
    private MenuItem mDisconnectButton;
    /**
     * Holds the connect subscription so onDestroyView can dispose it, and no callback touches the
     * binding after the view is gone.
     */
    private final CompositeDisposable mConnectDisposables = new CompositeDisposable();


    /**
     * Receives connection events for every device, but handles only those whose address matches
     * this screen's device, and only while an activity is attached. Menu and view updates are
     * posted to the UI thread.
     */
    private final Object mBusListener = new Object() {
        @Subscribe
        public void onRunScribeConnectedEvent(final ScribeConnectionEvent e) {
            if (e.getDevice().getAddress().equals(mDeviceViewModel.getAddress()) && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any state other than CONNECTED disables the menu items, so a device that
                        // is still connecting is shown the same way as a disconnected one.
                        if (e.getDevice().getState() == DeviceState.CONNECTED) {
                            updateConnectionStatus();
                            setButtonsEnabled(true);
                        } else {
                            updateConnectionStatus();
                            setButtonsEnabled(false);
                        }
                    }
                });
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is never invoked and the three menu fields stay
        // null.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Clearing first drops any items already in the menu, so only this fragment's items
        // appear.
        menu.clear();
        inflater.inflate(R.menu.bluetooth_connect_menu, menu);

        mPairButton = menu.findItem(R.id.bt_pair_button);
        mConnectButton = menu.findItem(R.id.bt_connect_button);
        mDisconnectButton = menu.findItem(R.id.bt_disconnect_button);
        updatePairStatus();
        // The menu can be built before or after the service binds. This sets the state for
        // whichever happens first, and serviceConnected enables the items if binding finishes
        // later.
        setButtonsEnabled(getService() != null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.bt_connect_button:
                final String address = mDeviceViewModel.getAddress();
                // When the device is already connected, this item carries the "Commands" title set
                // by setButtonsEnabled and opens the command screen instead of connecting again.
                if (getService().isConnected(mDeviceViewModel.getAddress())) {
                    showDeviceFragment();
                } else {
                    updateConnectionStatus();
                    // Emissions before the device reaches CONNECTED are dropped, so onNext runs
                    // only for connected states. Results are observed on the main thread because
                    // they update the view or show a toast.
                    getService().connect(address)
                            .filter(device -> {
                                LOG.debug("Device is : {}", device.getState().name());
                                return device.getState() == DeviceState.CONNECTED;
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnSubscribe(mConnectDisposables::add)
                            .subscribe(new CustomFullObserver<ScribeDevice>() {
                                @Override
                                public void onNext(ScribeDevice device) {
                                    updateConnectionStatus();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    Toast.makeText(getActivity(), "Connection error.", Toast.LENGTH_SHORT).show();
                                }
                            });
                }
                return true;
            case R.id.bt_disconnect_button:
                if (getService().isConnected(mDeviceViewModel.getAddress())) {
                    // Does nothing when the device is not connected. The status label is not
                    // refreshed here.
                    getService().getConnectedDevice(mDeviceViewModel.getAddress()).disconnect();
                }
                return true;

        }
        // Items not handled here are left for the activity or other fragments.
        return false;
    }

    private void updatePairStatus() {

    }

    /**
     * Sets the enabled state of the menu items. Once the service is bound, it also shows
     * "Commands" with a visible disconnect item when the device is connected, or "Connect" with
     * the disconnect item hidden when it is not. The disconnect item is touched only inside the
     * connect-item check, which relies on all three items being found together in
     * onCreateOptionsMenu.
     */
    private void setButtonsEnabled(boolean enabled) {
        if (mPairButton != null) {
            mPairButton.setEnabled(enabled);
        }
        if (mConnectButton != null) {
            mConnectButton.setEnabled(enabled);
            // If we can already determine the current state of this button
            if (isServiceBound()) {
                // Set the title accordingly
                if (getService().isConnected(mDeviceViewModel.getAddress())) {
                    mConnectButton.setTitle("Commands");
                    mDisconnectButton.setVisible(true);
                } else {
                    mConnectButton.setTitle("Connect");
                    mDisconnectButton.setVisible(false);
                }
            }
        }
    }

    private void showDeviceFragment() {
        Fragment fragment = new DeviceFragment();
        Bundle bundle = new Bundle();
        // The address is passed under a literal key, so DeviceFragment has to read that same
        // string.
        bundle.putString("ARG_DEVICE_ADDRESS", this.mDeviceViewModel.getAddress());
        fragment.setArguments(bundle);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_frame, fragment, DeviceFragment.class.getSimpleName());
        // Adding the transaction to the back stack lets Back return to this details screen.
        ft.addToBackStack(DeviceFragment.class.getSimpleName());
        ft.commit();
    }

    private void updateConnectionStatus() {

        // An unbound service is shown as Not Connected, so this can run before serviceConnected.
        if (isServiceBound() && getService().isConnected(mDeviceViewModel.getAddress())) {
            binding.connectionStatus.setText("Connected");
            binding.connectionStatus.setTextColor(getResources().getColor(android.R.color.holo_green_light));
        } else {
            binding.connectionStatus.setText("Not Connected");
            binding.connectionStatus.setTextColor(getResources().getColor(android.R.color.holo_red_light));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so each resume registers the listener once and
        // no events arrive while the fragment is paused.
        mBus.unregister(mBusListener);
    }

    @Override
    public void onDestroyView() {
        // clear disposes the pending connect subscription but keeps the container usable for a
        // view created later.
        mConnectDisposables.clear();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        mBus.register(mBusListener); // listen for connected/disconnected events
        updateConnectionStatus(); // initial connection status
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The device must be present in the arguments under ARG_DEVICE_INFO. The bus listener,
        // menu and status updates all read it.
        mDeviceViewModel = getArguments().getParcelable(ARG_DEVICE_INFO);
        mBus = RunscribeApp.getBus();
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        binding.name.setText(mDeviceViewModel.getName());
        binding.address.setText(mDeviceViewModel.getAddress());
        binding.firstTimestamp.setText(dateFormat.format(mDeviceViewModel.getFirstTimestamp()));
        binding.firstRssi.setText(Integer.toString(mDeviceViewModel.getFirstRssi()));
        binding.lastTimestamp.setText(dateFormat.format(mDeviceViewModel.getLastUpdated()));
        binding.lastRssi.setText(Integer.toString(mDeviceViewModel.getLastRssi()));
        // Shows the average stored when the model was parcelled, because the RSSI history itself
        // is not parcelled.
        binding.avgRssi.setText(Integer.toString(mDeviceViewModel.getAvgRssiValue()));
        binding.scanRecord.setText(Arrays.toString(mDeviceViewModel.getScanRecord()));
    }

    @Override
    protected void initOnClickListeners() {

    }

    @Override
    protected void serviceConnected() {
        updatePairStatus();
        // Runs once binding completes. It enables the items and replaces the Not Connected status
        // shown while the service was unbound.
        setButtonsEnabled(true);
        updateConnectionStatus();
    }

    @Override
    protected void serviceDisconnected() {
        // Only the menu changes here. The status label keeps its last text.
        setButtonsEnabled(false);
    }

    @Override
    protected DeviceInfoBinding getViewBinding() {
        return DeviceInfoBinding.inflate(getLayoutInflater());
    }
}
