/*
 * Drives a screen that syncs each of the user's stored devices over Bluetooth one at a time, with
 * one row per device in a RecyclerView. On the first resume it builds view models from the user's
 * device list, then starts syncing the first connected device that has not synced yet and asks for
 * connections to the disconnected ones. Bus connection events and the service's sync progress
 * update the rows through the address-to-position map. SyncTracker holds the addresses still to
 * sync and one syncing flag, and finishing or failing a transfer moves on to the next device. The
 * per-address SyncState map stops a device from being synced twice, and a no-Bluetooth fragment
 * pauses the work until Bluetooth is back.
 */
package com.fendador.runscribe.activity.sync;

import io.reactivex.ObservableSource;

import android.bluetooth.BluetoothProfile;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import io.reactivex.android.schedulers.AndroidSchedulers;

import com.fendador.runscribe.R;
import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.activity.ScribeServiceActivity;
import com.fendador.runscribe.activity.UIUtils;
import com.fendador.runscribe.activity.setup.ConnectionException;
import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.databinding.ActivitySyncLayoutBinding;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.runscribe.service.RunscribeService;
import com.fendador.runscribe.service.SyncException;
import com.fendador.scribesdk.Constants;
import com.fendador.scribesdk.CustomFullObserver;
import com.fendador.scribesdk.event.ConnectionTimeoutEvent;
import com.fendador.scribesdk.event.ScribeConnectionEvent;
import com.fendador.scribesdk.model.DeviceState;
import com.fendador.scribesdk.model.ScribeDevice;
import com.fendador.scribesdk.model.SyncProgress;

import io.reactivex.functions.Action;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.squareup.otto.Subscribe;

public class MultiSyncActivity extends ScribeServiceActivity<ActivitySyncLayoutBinding> {

    /**
     * Bundle key under which onSaveInstanceState stores mResumeFromNoBluetooth and onCreate reads
     * it back.
     */
    private static final String BUNDLE_RESUME_FROM_BLUETOOTH = "BUNDLE_RESUME_FROM_BLUETOOTH";
    /**
     * Set whenever the no-Bluetooth fragment is asked to show. onResume clears it and restarts
     * syncing, but only once the device list is already loaded.
     */
    private boolean mResumeFromNoBluetooth;

    private static final Logger LOG = LoggerFactory.getLogger(MultiSyncActivity.class);

    /**
     * The view model that represents all devices being synced.
     */
    private Map<String, Integer> mModelIndex;
    /**
     * Backing list shared with the adapter. mModelIndex maps each address to its position here, so
     * the two must always be rebuilt together, as addDevicesToView does.
     */
    private List<SyncDeviceViewModel> mSyncDeviceViewModels;

    /**
     * The list adapter that handles the layout for each device.
     */
    private DeviceAdapter mDeviceAdapter;

    /**
     * Taken from the layout in onCreate. It is only shown or hidden, never added or removed.
     */
    private NoBluetoothFragment mNoBluetoothFragment;

    /**
     * Tracker to make sure that only one device is synced at a time.
     */
    private SyncTracker mDeviceTracker;

    /**
     * Per-address sync stage. A missing entry is treated as NONE wherever it is read. syncDevice
     * sets SYNCING, updateProgress sets FINISHED, and a retry resets it to NONE. Rebuilding the
     * device list does not clear it.
     */
    private Map<String, SyncState> mSyncState = new HashMap<>();

    /**
     * Clears the models, the index and the tracker, then waits for the first service the subject
     * emits before listing devices. The action runs only from onComplete, after the rows exist. If
     * the listing fails, the action never runs.
     */
    private void addDevicesToView(final Action action) {
        mSyncDeviceViewModels.clear();
        mModelIndex.clear();
        mDeviceTracker.clear();

        // Create a model and holder view for running each device
        mRunscribeServiceSubject.firstElement()
                .toObservable()
                .subscribe(service -> {
        new UserDeviceDAO().listUserDevices()
                .filter(scribeDevice -> scribeDevice.getAddress() != null)
                .map(device -> {
                    // Registering the address with the tracker is what counts the device as still
                    // to sync.
                    mDeviceTracker.addDevice(device.getAddress());
                    SyncDeviceViewModel svm = SyncDeviceViewModel.create(device);

                    // A device that is already connected shows CONNECTED at once, instead of the
                    // state SyncDeviceViewModel.create gives it.
                    if(service.isConnected(device.getAddress())) {
                        svm.deviceState = DeviceState.CONNECTED;
                    }
                    // The retry listener is bound to this address, so the row's retry resets and
                    // resyncs only this device.
                    svm.setOnRetry(new OnClickRetry(device.getAddress()));
                    return svm;
                })
                .toMap(sdvm -> sdvm.address) // build maps
                .toObservable()
                .subscribe(new CustomFullObserver<Map<String, SyncDeviceViewModel>>() {
                    @Override
                    public void onNext(Map<String, SyncDeviceViewModel> devices) {
                        // Positions follow the map's iteration order, not the DAO's order. Each
                        // index matches the list position because both are filled in the same
                        // loop.
                        int index = 0;
                        for(Map.Entry<String, SyncDeviceViewModel> entry: devices.entrySet()) {
                            mSyncDeviceViewModels.add(entry.getValue());
                            mModelIndex.put(entry.getKey(), index++);
                        }
                        mDeviceAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(final Throwable throwable) {
                        LOG.error("Error listing devices.", throwable);
                    }

                    @Override
                    public void onComplete() {
                        try {
                            // Any exception thrown by the action is logged and not passed on.
                            action.run();
                        } catch (Exception e) {
                            LOG.error("Error : ", e);
                        }

                    }
                });
                });
    }

    /**
     * Tells every connected device to cancel its sync, then closes the activity whether the cancel
     * stream completes or fails. Either way the keep-screen-on flag is cleared first.
     */
    private void cancelTransferAndFinish() {
        mRunscribeServiceSubject.firstElement().toObservable()
                .flatMap(new Function<RunscribeService, ObservableSource<ScribeDevice>>() {
                    @Override
                    public ObservableSource<ScribeDevice> apply(RunscribeService service)
                            throws Exception {
                        return service.listConnectedDevices();
                    }
                })
                .observeOn(Schedulers.newThread())
                .subscribe(
                        new CustomFullObserver<ScribeDevice>() {

                            @Override
                            public void onNext(final ScribeDevice scribeDevice) {
                                scribeDevice.cancelSync();
                            }

                            private void finishAfterCancel() {
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                MultiSyncActivity.this.finish();
                            }

                            @Override
                            public void onComplete() {
                                // Called once every connected device emitted has been told to
                                // cancel. If none are emitted, the activity closes right away.
                                runOnUiThread(this::finishAfterCancel);
                            }

                            private void finishAfterError() {
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                MultiSyncActivity.this.finish();
                            }

                            @Override
                            public void onError(final Throwable throwable) {
                                LOG.warn("Can't cancel sync of devices.", throwable);
                                runOnUiThread(this::finishAfterError);
                            }
                        });
    }

    /**
     * Starts a separate connection attempt on a new thread for each address. The observer ignores
     * the emitted device, so no sync is started here; syncing a newly connected device is left to
     * onRunscribeConnectionEvent.
     */
    private void connectDevices(List<String> fakeDevices) {
        for (String name : fakeDevices) {
                LOG.info("Connecting to device: {}",name);
                connect(name)
                        .subscribeOn(Schedulers.newThread())
                        .subscribe(new CustomFullObserver<ScribeDevice>() {

                            @Override
                            public void onError(final Throwable throwable) {
                                // A ConnectionException is left unlogged here. Any other throwable
                                // is logged as an error.
                                if (!(throwable instanceof ConnectionException)) {
                                    LOG.error("Could not connect to device", throwable);
                                }

                            }
                        });
            }
        }

    /**
     * blockingFirst waits until the service subject emits. The null default is returned only if
     * the subject completes without emitting, and then nothing is connected.
     */
    private void connectDisconnectedDevices() {
        RunscribeService service = mRunscribeServiceSubject.blockingFirst(null);
        if(service == null) {
            return;
        }

        // Each device is emitted one second late. The filter keeps a device only if it has an
        // address, its sync state is NONE or missing, the service does not report it connected,
        // and its Bluetooth state is DISCONNECTED or DISCONNECTING. A device in STATE_CONNECTING
        // is therefore left alone.
        new UserDeviceDAO().listUserDevices().delay(1L, TimeUnit.SECONDS)
                .filter(userDevice -> {
                    if(userDevice.getAddress() == null) {
                        return false;
                    }
                    boolean result = false;
                    int connectionState = service.getConnectionState(userDevice.getAddress());
                    SyncState state = mSyncState.get(userDevice.getAddress());
                    if(state == null) {
                        state = SyncState.NONE;
                    }
                    LOG.info("{} {} state: {}, sync state: {}", userDevice.getName(),
                            userDevice.getAddress(), connectionState, state.toString());

                    if (state == SyncState.NONE && !service.isConnected(userDevice.getAddress())) {
                        result = connectionState == BluetoothProfile.STATE_DISCONNECTED || connectionState == BluetoothProfile.STATE_DISCONNECTING;
                    }
                    return result;
                })
                .map(UserDevice::getAddress)
                .toList()
                .toObservable()
                .subscribe(new CustomFullObserver<List<String>>() {
                    @Override
                    public void onError(Throwable e) {
                        LOG.error("Error looking up user's devices", e);
                    }

                    @Override
                    public void onNext(List<String> addresses) {
                        connectDevices(addresses);
                    }
                });
    }

    /**
     * Registered in onResume and unregistered in onPause, so bus events are handled only while the
     * activity is resumed.
     */
    @SuppressWarnings("unused")
    private final Object mBusListener = new Object() {

        @SuppressWarnings("unused")
        @Subscribe
        public void onConnectionTimeoutEvent(final ConnectionTimeoutEvent connectionTimeoutEvent) {
            // A timeout marks the row failed only before syncing has begun. A device that is
            // SYNCING or FINISHED ignores it.
            SyncState state = mSyncState.get(connectionTimeoutEvent.getDeviceAddress());
            if (state == null || state == SyncState.NONE) {
                LOG.error("Timeout connecting to device {}. Show sync error.",
                        connectionTimeoutEvent.getDeviceAddress());
                showError(connectionTimeoutEvent.getDeviceAddress());
            }
        }

        @SuppressWarnings("unused")
        @Subscribe
        public void onRunscribeConnectionEvent(final ScribeConnectionEvent connectionEvent) {
            final ScribeDevice device = connectionEvent.getDevice();

            // check if the device belongs to the user
            if(!mModelIndex.containsKey(device.getAddress())) {
                LOG.warn("Connected/disconnected device is not found in the sync model");
                return;
            }

            if (device.getState() == DeviceState.CONNECTED) {

                SyncState state = mSyncState.get(device.getAddress());
                // A device that reconnects after starting or finishing its sync is only logged; it
                // is not synced again.
                if(state != null && state != SyncState.NONE) {
                    LOG.info("Device {} has just connected. Sync state is {}", device.getName(),
                            state.toString());
                } else {
                    // either add it to queue or sync it  immediately
                    boolean isSyncing = mDeviceTracker.isSyncing();
                    LOG.info("Device {} has just connected. {}", device.getName(),
                            isSyncing?"Add it to queue":"Start syncing it");
                    showDeviceState(DeviceState.CONNECTED, device.getAddress());
                    if(isSyncing) {
                        return;
                    }

                    syncDevice(device);
                }

            } else if (device.getState() == DeviceState.DISCONNECTED) {
                LOG.info("Device {} has just disconnected", device.getName());
                SyncState state = mSyncState.get(device.getAddress());
                // A disconnect marks the row FAILED only if the device never started syncing. A
                // row that is syncing or finished is left as it is.
                if(state == null || state == SyncState.NONE) {
                    showDeviceState(DeviceState.FAILED, device.getAddress());
                }
            }
        }

    };

    private NoBluetoothFragment.OnBluetoothEnabledListener mOnNoBluetoothResult =
            new NoBluetoothFragment.OnBluetoothEnabledListener() {

                @Override
                public void bluetoothEnabled() {
                    // Fragment transactions touch views, so the hide is posted to the UI thread.
                    // Syncing is not restarted here; onResume does that by reading
                    // mResumeFromNoBluetooth.
                    MultiSyncActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showHideNoBluetoothFragment(false);
                        }
                    });
                }
            };


    /**
     * Can be called from any thread. The index lookup and model change run inside the posted
     * runnable. An unknown address is only logged.
     */
    private void showDeviceState(final DeviceState state, final String address) {
        LOG.info("Device {} switch state to {}", address, state.toString());
        if(mModelIndex.containsKey(address)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int modelIndex = mModelIndex.get(address);
                    SyncDeviceViewModel sdvm = mSyncDeviceViewModels.get(modelIndex);
                    sdvm.deviceState = state;
                    // Only this row is rebound. onCreate turns off change animations, so frequent
                    // updates do not cross-fade the row.
                    mDeviceAdapter.notifyItemChanged(modelIndex);
                }
            });
        } else {
            LOG.warn("Sync model does not contain {}", address);
        }
    }

    /**
     * With Bluetooth off, the no-Bluetooth fragment is shown instead of marking the row failed.
     * Showing it also sets mResumeFromNoBluetooth.
     */
    private void showError(String address) {
        if(!UIUtils.isBluetoothEnabled()) {
            showHideNoBluetoothFragment(true);
        }
        else {
            showDeviceState(DeviceState.FAILED, address);
        }
    }

    /**
     * The fragment changes only when its visibility differs from the request; otherwise an empty
     * transaction is committed. The resume flag is set on every show request, even if the fragment
     * is already visible.
     */
    private void showHideNoBluetoothFragment(boolean show) {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

        if(show) {
            // resume syncing once the user comes back with bluetooth enabled
            mResumeFromNoBluetooth = true;
        }

        if (mNoBluetoothFragment.isHidden() && show) {
            ft.show(mNoBluetoothFragment);
            LOG.info("Showing no bluetooth fragment");

        } else if (!mNoBluetoothFragment.isHidden() && !show) {
            ft.hide(mNoBluetoothFragment);
            LOG.info("Hiding no bluetooth fragment");
        }

        ft.commit();
    }

    @Override
    protected ActivitySyncLayoutBinding getViewBinding() {
        return ActivitySyncLayoutBinding.inflate(getLayoutInflater());
    }

    /**
     * Base-activity hook that receives the address being connected; it shows that row as
     * CONNECTING.
     */
    @Override
    protected void showConnecting(final String deviceAddress) {
        showDeviceState(DeviceState.CONNECTING, deviceAddress);
    }

    /**
     * Enforces one sync at a time. It refuses if this device is past NONE or the tracker is
     * already syncing. It sets the tracker flag and SYNCING before subscribing, so the bus
     * handler, retry and syncFirstAvailableDevice all see the slot as taken.
     */
    private void syncDevice(final ScribeDevice device) {
        SyncState state = mSyncState.get(device.getAddress());
        if(state != null && state != SyncState.NONE) {
            LOG.error("Not Syncing state: {}", state);
            return;
        }
        if(mDeviceTracker.isSyncing()) {
            LOG.error("Attempt to start syncing a device {} when there is already active sync with another device",
                    device.getName());
            return;
        }
        mDeviceTracker.setSyncing(true);
        mSyncState.put(device.getAddress(), SyncState.SYNCING);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                binding.finishedButton.setVisibility(View.GONE);
                binding.cancel.setVisibility(View.VISIBLE);
            }
        });
        if(!mModelIndex.containsKey(device.getAddress())) {
            LOG.warn("Sync model does not contain {}", device.getAddress());
            return;
        }

        // A stale index from an earlier list is checked against the current list size before the
        // row is used.
        int modelIndex = mModelIndex.get(device.getAddress());
        if(modelIndex >= mSyncDeviceViewModels.size()) {
            return;
        }
        // Keeps the screen on during the transfer. The flag is cleared when the tracker empties or
        // the activity closes.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The sync stream runs on a new thread and its progress arrives on the main thread, so
        // updateProgress and finishSync can touch the adapter and views directly.
        mRunscribeServiceSubject.subscribeOn(Schedulers.newThread()).flatMap(new Function<RunscribeService, ObservableSource<SyncProgress>>() {
            @Override
            public ObservableSource<SyncProgress> apply(RunscribeService service)
                    throws Exception {
                return service.sync(device);
            }
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<SyncProgress>() {

                    @Override
                    public void onNext(final SyncProgress syncProgress) {
                        LOG.info("Sync {} - {}% - state: {}, totalBytesTransferred: {} / {}, "
                                        + "currentFileBytesTransferred: {}", device.getName(), syncProgress.getPercent(),
                                syncProgress.getState(), syncProgress.getTotalBytesTransferred(),
                                syncProgress.getTotalBytesToTransfer());
                        updateProgress(syncProgress, device.getAddress());
                        // updateProgress has already run for this event, so the tracker has moved
                        // on and may have started the next device before the time is saved.
                        if(syncProgress.getState() == SyncProgress.State.FILE_TRANSFER_COMPLETE) {
                            LOG.info("Sync completed for device {}", device.getName());
                            // The key embeds the serial number. For serial "L1" it is
                            // "scribe.prefs.last_sync_time_L1", holding epoch milliseconds.
                            String key = String.format("scribe.prefs.last_sync_time_%s",
                                    device.getSerialNumber());
                            RunscribeApp.getGlobalPreferences(MultiSyncActivity.this).
                                    edit().putLong(key, System.currentTimeMillis()).apply();
                        }
                    }

                    @Override
                    public void onError(final Throwable throwable) {
                        // Clearing the flag lets the next device start. This device's state stays
                        // SYNCING, so syncFirstAvailableDevice skips it until a retry resets it to
                        // NONE.
                        mDeviceTracker.setSyncing(false);

                        if(throwable instanceof SyncException) {
                            ScribeDevice device = ((SyncException)throwable).getRunscribeDevice();
                            showError(device.getAddress());
                        }
                        if(throwable instanceof ConnectionException) {
                            String address = ((ConnectionException)throwable).getAddress();
                            showError(address);
                        }
                        if(!UIUtils.isBluetoothEnabled()) {
                            LOG.error("Error syncing device.", throwable);
                        } else{
                            LOG.error("Error syncing device.", throwable);
                        }
                        // Moves on to the next connected device that has not synced.
                        syncFirstAvailableDevice();
                    }
                });

     }

    /**
     * Back cancels every transfer and closes the screen instead of running the default back
     * handling.
     */
    @Override
    public void onBackPressed() {
        LOG.info(Constants.LoggingMarker.USER_ACTION, "Back button pressed. Stopping the sync.");
        cancelTransferAndFinish();
    }

    /**
     * Initialize on click listeners for the finish and cancel buttons.
     */
    @Override
    protected void initOnClickListeners() {
        // Both buttons lead to the same cancel-and-finish path. syncDevice and finishSync swap
        // their visibility so only one shows at a time.
        binding.finishedButton.setOnClickListener(
                v -> {
                    LOG.info(Constants.LoggingMarker.USER_ACTION, "Finish sync button pressed");
                    cancelTransferAndFinish();
                });

        binding.cancel.setOnClickListener(v -> {
                    LOG.info(Constants.LoggingMarker.USER_ACTION, "Cancel sync button pressed.");
                    cancelTransferAndFinish();
                });
    }



    /**
     * Retry for one row. It resets the row's model and the device's SyncState to NONE, then syncs
     * right away if the service holds a connected device for the address, and otherwise starts a
     * new connection.
     */
    public class OnClickRetry implements View.OnClickListener {

        private final String mAddress;

        private OnClickRetry(String address) {
            mAddress = address;
        }

        @Override
        public void onClick(View v) {
            int modelIndex = mModelIndex.get(mAddress);
            SyncDeviceViewModel sdvm = mSyncDeviceViewModels.get(modelIndex);
            // Blocks the click handler until the service subject has emitted a service.
            RunscribeService service = mRunscribeServiceSubject.firstElement().toObservable().blockingFirst();
            if(service.isConnected(mAddress)) {
                sdvm.deviceState = DeviceState.CONNECTED;
            } else {
                sdvm.deviceState = DeviceState.DISCONNECTED;
            }
            sdvm.error = false;
            sdvm.progress = 0;
            sdvm.uploading = false;
            // Setting NONE is what lets syncDevice and the connection handlers treat the device as
            // new again.
            mSyncState.put(mAddress, SyncState.NONE);
            mDeviceAdapter.notifyItemChanged(modelIndex);

            // If the service reports a connection but returns no device object, the code falls
            // back to connecting.
            boolean connect = true;
            if(service.isConnected(mAddress)) {
                ScribeDevice device = service.getConnectedDevice(mAddress);
                if(device != null) {
                    syncDevice(device);
                    connect = false;
                }
            }
            if (connect) {
                connectDevices(Collections.singletonList(mAddress));
            }
        }
    }

    /**
     * Restores the resume flag, builds the tracker, fragment listener, list and adapter, and keeps
     * the screen on from the start. It also resets three session flags to false each time the
     * activity is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.info("onCreate");
        if (savedInstanceState != null) {
            mResumeFromNoBluetooth =
                    savedInstanceState.getBoolean(BUNDLE_RESUME_FROM_BLUETOOTH, false);
        }
        mDeviceTracker = new SyncTracker();
        // The layout must contain a NoBluetoothFragment under R.id.no_bluetooth; the cast and
        // listener call both depend on it.
        mNoBluetoothFragment = (NoBluetoothFragment) getSupportFragmentManager().findFragmentById(R.id.no_bluetooth);
        mNoBluetoothFragment.setOnBluetoothEnabledListener(mOnNoBluetoothResult);
        mModelIndex = new HashMap<>();
        mSyncDeviceViewModels = new ArrayList<>();
        LinearLayoutManager llm = new LinearLayoutManager(this);
        binding.recyclerView.setLayoutManager(llm);
        // The adapter gets the same list instance, so later adds and clears on
        // mSyncDeviceViewModels show up after the notify calls.
        mDeviceAdapter = new DeviceAdapter(mSyncDeviceViewModels);
        binding.recyclerView.setAdapter(mDeviceAdapter);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        RecyclerView.ItemAnimator itemAnimator = binding.recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        SharedPreferences.Editor editor = RunscribeApp.getSessionPreferences(this).edit();
        editor.putBoolean("scribe.prefs.premature_error_detected", false);
        editor.putBoolean("scribe.prefs.premature_error_seen", false);
        editor.putBoolean("scribe.prefs.low_battery_devices_warn_seen", false);
        editor.apply();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LOG.debug("onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LOG.debug("onPause");
        // Pairs with the register call in onResume, so the listener is never registered twice.
        mBus.unregister(mBusListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LOG.info("onResume");
        mBus.register(mBusListener);
        // add devices to the recycler view
        if (mModelIndex.size() <= 0) {
            addDevicesToView(new Action() {
                @Override
                public void run() throws Exception {
                    if (UIUtils.isBluetoothEnabled()) {
                        syncFirstAvailableDevice();
                        connectDisconnectedDevices();
                    } else {
                        showHideNoBluetoothFragment(true);
                    }
                }
            });
        } else if (UIUtils.isBluetoothEnabled()) {
            if (mResumeFromNoBluetooth) {
                mResumeFromNoBluetooth = false;
                syncFirstAvailableDevice();
            }
            connectDisconnectedDevices();
        } else {
            LOG.info("Bluetooth not enabled, not syncing devices.");
            showHideNoBluetoothFragment(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(BUNDLE_RESUME_FROM_BLUETOOTH, mResumeFromNoBluetooth);
    }

    /**
     * Helper class that tracks the devices left to sync and whether a sync is running.
     */
    private class SyncTracker {

        /**
         * Addresses still to sync. addDevicesToView fills it and finishSync shrinks it, and its
         * size is the remaining count. Being a set, an address added twice counts once.
         */
        private Set<String> addresses = new HashSet<>();

        public void addDevice(String device) {
            addresses.add(device);
            LOG.info("Sync scribe {}. Total count: {}", device, addresses.size());
        }

        /**
         * The single gate for one sync at a time. syncDevice sets it; finishSync or a sync error
         * clears it.
         */
        private boolean syncing;

        /**
         * Runs on the main thread from updateProgress, so it changes views directly. Example: with
         * three addresses, the first completion leaves two, the cancel button stays, and the next
         * connected device starts. If none is connected, nothing starts until a connection event
         * arrives. At zero the finished button shows and keep-screen-on is cleared.
         */
        public void finishSync(String address) {
            syncing = false;
            addresses.remove(address);
            LOG.info("Sync finished for scribe {}. Remains to sync {} devices", address,
                    addresses.size());

            if(addresses.size() == 0) {
                MultiSyncActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                binding.finishedButton.setVisibility(View.VISIBLE);
                binding.cancel.setVisibility(View.GONE);

            } else {
                binding.finishedButton.setVisibility(View.GONE);
                binding.cancel.setVisibility(View.VISIBLE);
                MultiSyncActivity.this.syncFirstAvailableDevice();
            }
        }

        /**
         * Returns the live set, not a copy; syncFirstAvailableDevice iterates it directly.
         */
        public Set<String> getAddresses() {
            return addresses;
        }

        public boolean isSyncing() {
            return syncing;
        }

        /**
         * Only the addresses are cleared; the syncing flag keeps its value.
         */
        public void clear() {
            addresses.clear();
            LOG.info("Clear set of sync device addresses");
        }

        public void setSyncing(boolean syncing) {
            this.syncing = syncing;
        }

    }

    /**
     * Walks the remaining addresses in the set's order and syncs the first one that has a
     * connected device object and a NONE or missing state. The search stops at the first match, so
     * at most one sync is started per call.
     */
    private void syncFirstAvailableDevice() {
        mRunscribeServiceSubject.firstElement()
                .toObservable()
                .subscribe(service -> {
                    boolean found = false;
                    for(String address: mDeviceTracker.getAddresses()) {
                        ScribeDevice device = service.isConnected(address) ? service.getConnectedDevice(address) : null;
                        SyncState state = mSyncState.get(address);
                        if(device != null && (state == null || state == SyncState.NONE)){
                            found = true;
                            syncDevice(device);
                            break;
                        } else {
                            LOG.info("Skip sync on device {} because it is disconnected", address);
                        }
                    }
                    if(!found) {
                        LOG.info("No devices for syncing");
                    }
                });
    }

    private void updateProgress(SyncProgress syncProgress, String address) {

        // The position comes from mModelIndex, so the address must be in the current list.
        int modelIndex = mModelIndex.get(address);
        SyncDeviceViewModel svm = mSyncDeviceViewModels.get(modelIndex);
        switch(syncProgress.getState()) {
            // Only PROGRESS updates the percentage. The file stages only switch the row to
            // SYNCING, and any other state leaves the model unchanged, though the row is still
            // rebound.
            case PROGRESS:
                svm.progress = syncProgress.getPercent();
                svm.deviceState = DeviceState.SYNCING;
                break;
            case FILE_INFO:
            case FILE_LIST:
            case FILE_TRANSFERRED:
                svm.deviceState = DeviceState.SYNCING;
                break;
            case FILE_TRANSFER_COMPLETE:
                svm.deviceState = DeviceState.TRANSFER_COMPLETE;
                // finishSync runs before this address becomes FINISHED. It removes this address
                // first, so the next device it picks is always a different one.
                mDeviceTracker.finishSync(address);
                mSyncState.put(address, SyncState.FINISHED);
                break;
        }
        mDeviceAdapter.notifyItemChanged(modelIndex);
    }
}
