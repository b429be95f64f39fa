/*
 * Keeps scribe devices connected while the app is in the foreground and keeps their local records
 * in step with the server. It runs as a bound Android service. Bluetooth-on broadcasts and Otto
 * bus events drive it: a connection event copies the device's state into its stored record and
 * then writes configuration back to the device. Timeouts and firmware-upgrade states fill the
 * outdated and unavailable address sets, and processBrokenDevices turns those sets into
 * firmware-update requests or a short recovery scan. A move to the foreground refreshes the
 * profile, scribes and runners from the server before reconnecting every stored device, and a move
 * to the background disconnects them and stops any scan. Many steps block on the DAO observables,
 * so the thread each public method runs on is the caller's choice.
 */
package com.fendador.runscribe.service;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;

import retrofit2.Response;

import com.fendador.runscribe.ConfigurationManager;
import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.Session;
import com.fendador.runscribe.activity.DetectedServerDevicesActivity;
import com.fendador.runscribe.activity.UIUtils;
import com.fendador.runscribe.activity.event.AppFocusEvent;
import com.fendador.runscribe.activity.event.FirmwareUpdateRequestEvent;
import com.fendador.runscribe.activity.event.ProfilePermissionsUpdatedEvent;
import com.fendador.runscribe.dao.DeviceTimeDAO;
import com.fendador.runscribe.dao.RealmSetup;
import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.dao.UserProfileDAO;
import com.fendador.runscribe.dao.realm.RealmDeviceTime;
import com.fendador.runscribe.exceptions.NotAuthenticatedException;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.runscribe.rest.RunscribeApiManager;
import com.fendador.runscribe.rest.RunscribeApiService;
import com.fendador.runscribe.rest.model.Account;
import com.fendador.runscribe.rest.model.ApiResult;
import com.fendador.runscribe.rest.model.EndUserLicenseAgreement;
import com.fendador.runscribe.rest.model.RunnersResponse;
import com.fendador.runscribe.rest.model.ScribeConfigResponse;
import com.fendador.runscribe.rest.model.ScribesResponse;
import com.fendador.runscribe.rest.model.ServerDevice;
import com.fendador.runscribe.rest.model.UserProfile;
import com.fendador.runscribe.service.event.DeviceDeletedEvent;
import com.fendador.runscribe.service.event.SelectedUserProfileWasDeleted;
import com.fendador.runscribe.service.event.UserDeviceUpdatedEvent;
import com.fendador.runscribe.service.event.UserProfileUpdatedEvent;
import com.fendador.runscribe.util.Fraction;
import com.fendador.runscribe.util.LedColorUtils;
import com.fendador.scribesdk.Constants;
import com.fendador.scribesdk.CustomFullObserver;
import com.fendador.scribesdk.ScribeDeviceManager;
import com.fendador.scribesdk.VersionUtil;
import com.fendador.scribesdk.command.ReadTimeResponse;
import com.fendador.scribesdk.command.WriteConfigurationCommand;
import com.fendador.scribesdk.command.WriteConfigurationResponse;
import com.fendador.scribesdk.event.ChipEraseEvent;
import com.fendador.scribesdk.event.ConnectionTimeoutEvent;
import com.fendador.scribesdk.event.DeviceConnectTimeEvent;
import com.fendador.scribesdk.event.DeviceSetTimeEvent;
import com.fendador.scribesdk.event.ScribeConnectionEvent;
import com.fendador.scribesdk.maintenance.DfuHelper;
import com.fendador.scribesdk.model.Configuration;
import com.fendador.scribesdk.model.DeviceState;
import com.fendador.scribesdk.model.Foot;
import com.fendador.scribesdk.model.HardwareVersion;
import com.fendador.scribesdk.model.Placement;
import com.fendador.scribesdk.model.ScribeDevice;
import com.fendador.scribesdk.model.StatusMode;
import com.fendador.scribesdk.model.SyncProgress;
import com.fendador.scribesdk.model.protocol.MinProtocolKeeper;
import com.fendador.scribesdk.model.protocol.Protocol;
import com.fendador.scribesdk.scanner.BaseScanResult;
import com.fendador.scribesdk.scanner.DeviceScanner;
import com.fendador.scribesdk.scanner.DfuDeviceScanResult;
import com.fendador.scribesdk.scanner.ScribeDeviceScanResult;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service that manages the connections to the scribe devices and keeps their info in sync with the server.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class RunscribeService extends JobIntentService {

    // Stops scanning after 30 seconds.
    private static final long SCAN_TIMEOUT = 30000;
    /**
     * Default timeout for connect(address), connectNewDevice and the reconnect after a reboot.
     * connectAllRunscribes passes a shorter 20000 ms instead.
     */
    private static final long CONNECT_TIMEOUT_MS = 30000;

    private static final Logger LOG = LoggerFactory.getLogger(RunscribeService.class);

    /**
     * Package-level accessor, so other classes in this package can log through the same logger as
     * the service.
     */
    static Logger getLogger() {
        return LOG;
    }

    /**
     * Fetched once in onCreate and used by getRunners, updateUserProfile and
     * sendScribeConfigToServer. Other methods ask RunscribeApiManager for the service on every
     * call.
     */
    private RunscribeApiService mApiService;
    /**
     * Created in onCreate with the app bus, so the connection, timeout and time events it posts
     * arrive at busListener. handleForegroundChange checks it for null before acting.
     */
    private ScribeDeviceManager mScribeDeviceManager;
    /**
     * Time of the last server profile request. updateUserProfile answers from the local store when
     * it is called again within 2000 ms of this time.
     */
    private Date lastUpdateUserProfile;

    /**
     * Subscription of the recovery scan started by processUnavailableDevices. While it is
     * non-null, processBrokenDevices does not start a second scan, so each path that ends the scan
     * must also reset it to null.
     */
    private Disposable scanSubscription;

    /**
     * Changed only through onAppFocusChanged. It gates the reconnect after Bluetooth turns on and
     * decides whether processBrokenDevices acts or clears everything.
     */
    private boolean mAppForegrounded = false;

    private final IBinder mBinder = new LocalBinder();

    /**
     * Addresses whose protocol is below the minimum for their hardware. Connection events and
     * connectAllRunscribes add to it. forgetOutdatedDevice removes an address, and a background
     * call of processBrokenDevices empties the set.
     */
    private Set<String> outdatedDevices = new HashSet<>();
    /**
     * Addresses of stored devices that timed out while connecting. processUnavailableDevices scans
     * for them and removes an address once the device shows up again in normal mode.
     */
    private Set<String> unavailableDevices = new HashSet<>();

    /**
     * {@link java.util.Map} where key is the last four characters of RunScribe's serial number (lower case) and
     * value is a RunScribe's serial number.
     * Used to find the full RunScribe's serial number based on the name of a scan result.
     * */
    private Map<String, String> noBTAddressDevices = new HashMap<>();

    /**
     * Returned from onBind, so clients in the same process get the service instance itself and
     * call its public methods directly.
     */
    public class LocalBinder extends Binder {

        public RunscribeService getService() {
            return RunscribeService.this;
        }

    }

    /**
     * The bus listener is registered before the device manager is created, so events the manager
     * posts are never missed. The Bluetooth receiver registered here is paired with the unregister
     * call in onDestroy.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        RunscribeApp.getBus().register(busListener);
        mScribeDeviceManager = new ScribeDeviceManager(this, RunscribeApp.getBus());
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBroadcastReceiver, filter);
        mApiService = RunscribeApiManager.getApiService();
    }

    /**
     * Rebuilds the suffix map with a blocking read of every stored device that has no Bluetooth
     * address. A serial ending in "A1B2" becomes key "a1b2", the same form
     * processUnavailableDevices and scanForDevices derive from a scan result's name. If two
     * serials share the last four characters, toMap keeps the later one.
     */
    private void addNoBTAddressDevices() {
        noBTAddressDevices.clear();
        noBTAddressDevices = new UserDeviceDAO()
                .listUserDevices()
                .filter(userDevice -> userDevice.getAddress() == null)
                .toMap(userDevice -> {
                    String sn = userDevice.getSerialNumber();
                    String lastDigits = sn.substring(sn.length() - 4);
                    return lastDigits.toLowerCase();
                }, UserDevice::getSerialNumber)
                .toObservable()
                .blockingFirst();
    }

    /**
     * Undoes both registrations made in onCreate, so the bus and the Bluetooth receiver no longer
     * hold the destroyed service.
     */
    @Override
    public void onDestroy() {
        RunscribeApp.getBus().unregister(busListener);
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

    }

    /**
     * Acts only on the STATE_ON transition, and only when the app is foregrounded. doFinally runs
     * connectAll whether the profile refresh succeeds or fails, so devices are reconnected even if
     * the server cannot be reached.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        // Adapter that lets doFinally take a method reference from inside this anonymous receiver.
        private void connectAll() throws Exception {
            connectAllRunscribes();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A broadcast without the state extra yields ERROR, which matches no case and is
                // ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        LOG.info("Bluetooth turned on, connecting devices.");

                        if (mAppForegrounded) {
                            updateUserProfile()
                                    .doFinally(this::connectAll)
                                    .subscribe(new CustomFullObserver<UserProfile>() {
                                        @Override
                                        public void onError(Throwable e) {
                                            LOG.error("Error updating user profile.", e);
                                        }
                                    });
                        }
                        break;
                }
            }
        }
    };

    private final Object busListener = new Object() {

        @Subscribe
        public void onAppFocusEvent(AppFocusEvent event) {
            onAppFocusChanged(event.isForegrounded());
        }

        @Subscribe
        public void onChipEraseEvent(ChipEraseEvent event) {
            // A chip erase wipes the device's stored time records, because boot times recorded
            // earlier no longer describe the erased chip.
            clearDeviceTimes(event.getChipId());
        }

        @Subscribe
        public void onConnectionTimeoutEvent(ConnectionTimeoutEvent e) {
            // The address is looked up first, so only devices that are stored locally get marked
            // unavailable before the broken devices are processed.
            new UserDeviceDAO()
                    .findUserDevice(e.getDeviceAddress())
                    .subscribe(new CustomFullObserver<UserDevice>() {
                        @Override
                        public void onNext(UserDevice userDevice) {
                            LOG.warn("Timeout connecting to device {} with address {}",
                                    userDevice.getName(), e.getDeviceAddress());

                            unavailableDevices.add(e.getDeviceAddress());
                            processBrokenDevices();
                        }

                        @Override
                        public void onError(Throwable e) {
                            LOG.error("Error while finding user device in the realm.", e);
                        }
                    });
        }

        @Subscribe
        public void onDeviceConnectTimeEvent(DeviceConnectTimeEvent event) {
            saveDeviceBootTime(event.getDeviceAddress(), event.getReadTimeResponse());
        }

        @Subscribe
        public void onDeviceConnectionEvent(ScribeConnectionEvent e) {
            // Configuration is written only after the record update emits, because
            // updateDeviceConfig reads placement, foot and color back from the stored record.
            // Devices that need a firmware upgrade go to the outdated set instead. Any other state
            // is ignored.
            if (e.getDevice().getState() == DeviceState.CONNECTED) {
                LOG.info("Connected scribe with address {}. Going to update its info in the realm",
                        e.getDevice().getAddress());

                updateDeviceInfo(e.getDevice()).subscribe(new CustomFullObserver<UserDevice>() {
                    @Override
                    public void onNext(UserDevice userDevice) {
                        updateDeviceConfig(e.getDevice());
                    }

                    @Override
                    public void onError(Throwable e) {
                        LOG.error("Error occurred while updating device info in the realm");
                    }
                });
            } else if (e.getDevice().getState() == DeviceState.FIRMWARE_UPGRADE_REQUIRED) {
                LOG.warn("Connected scribe with address {} requiring the firmware upgrade",
                        e.getDevice().getAddress());

                outdatedDevices.add(e.getDevice().getAddress());
                processBrokenDevices();
            }
        }

        @Subscribe
        public void onDeviceSetTimeEvent(DeviceSetTimeEvent event) {
            saveUpdatedDeviceTime(event.getDeviceAddress(), event.getTime());
        }

    };

    /**
     * Resolves the address to the device's remote id, because time records are keyed by remote id
     * and not by address.
     */
    private void clearDeviceTimes(String address) {
        new UserDeviceDAO().findUserDevice(address).flatMap(new Function<UserDevice, ObservableSource<Boolean>>() {
            @Override
            public ObservableSource<Boolean> apply(UserDevice userDevice) throws Exception {
                return new DeviceTimeDAO().deleteAll(userDevice.getRemoteId());
            }
        }).subscribe(new CustomFullObserver<Boolean>() {
            @Override
            public void onError(Throwable e) {
                LOG.error("There was a clearing the device times database.", e);
            }
        });
    }

    /**
     * Same as connect with a configuration, without pairing and with reconnect enabled. The int
     * timeout widens to long.
     */
    private Observable<ScribeDevice> connectAndConfigure(String address, int timeoutMs, Configuration configuration) {
        return connect(address, timeoutMs, false, configuration, true);
    }

    /**
     * In the foreground, the profile is refreshed on the io scheduler and then the EULA is checked
     * and devices are connected. updateUserProfile falls back to the local profile on server
     * errors, so onNext still arrives in that case. In the background, every device is
     * disconnected and the recovery scan is disposed and nulled, so a later foreground can start a
     * new one.
     */
    private void handleForegroundChange() {
        if (mScribeDeviceManager != null) {
            if (mAppForegrounded) {
                LOG.info("Foreground application! Version = {} ({})", "2.4.7", 315);
                // userLoggedIn also sets up the Realm for the admin user and refreshes
                // permissions, so it must run before any DAO access in this path.
                if (userLoggedIn()) {
                    updateUserProfile().subscribeOn(Schedulers.io()).subscribe(new CustomFullObserver<UserProfile>() {
                        @Override
                        public void onError(Throwable e) {
                            LOG.error("Error updating user profile.", e);
                        }

                        @Override
                        public void onNext(UserProfile profile) {
                            checkEULA();
                            connectAllRunscribes();
                        }
                    });
                } else {
                    LOG.info("Not connecting devices, the user is not logged in.");
                }
            } else {
                LOG.info("Background application! Disconnect all devices.");
                mScribeDeviceManager.disconnectAll();
                if (scanSubscription != null && !scanSubscription.isDisposed()) {
                    LOG.info("Stop scanning");
                    scanSubscription.dispose();
                    scanSubscription = null;
                }
            }
        }
    }

    /**
     * Blocking read of all stored devices. It returns true as soon as one device is not primary,
     * and false for an empty list.
     */
    public static boolean needDisplayingStarsForPrimaryDevices() {
        List<UserDevice> userDevices = new UserDeviceDAO().listUserDevices().toList().blockingGet();
        for (UserDevice userDevice : userDevices) {
            if (!userDevice.isPrimaryPod()) {
                return true;
            }
        }
        return false;
    }

    // Admin pods are copied only when they form a full set: left and right, optionally with a sacral pod
    private boolean needToCopyDevices(List<UserDevice> devices) {
        boolean hasLeft = false;
        boolean hasRight = false;
        boolean hasSacral = false;
        for (UserDevice userDevice : devices) {
            if (userDevice.getMountLocation() == Placement.SACRAL.getValue()) {
                hasSacral = true;
                continue;
            }
            if (userDevice.getMountFoot() == Foot.LEFT.getCode()) {
                hasLeft = true;
                continue;
            }
            if (userDevice.getMountFoot() == Foot.RIGHT.getCode()) {
                hasRight = true;
            }
        }
        if (devices.size() == 3 && hasLeft && hasRight && hasSacral) {
            return true;
        }
        return devices.size() == 2 && hasLeft && hasRight;
    }

    /**
     * The parameter shadows the field. The service reacts only to a real change, so repeated focus
     * events with the same value do not reconnect or disconnect again.
     */
    private void onAppFocusChanged(boolean mAppForegrounded) {
        if (this.mAppForegrounded != mAppForegrounded) {
            this.mAppForegrounded = mAppForegrounded;
            handleForegroundChange();
        }
    }

    /**
     * Fire-and-forget connect with the default timeout. A failure is logged and not passed on.
     */
    private void passiveConnect(String address) {
        connect(address).subscribe(new CustomFullObserver<ScribeDevice>() {
            @Override
            public void onError(Throwable e) {
                LOG.error("Error connecting to scribe with address {}", address);
            }
        });
    }

    /**
     * Fire-and-forget upload of one device's configuration. A failure, including the error for a
     * missing serial, is only logged.
     */
    private void passiveSendScribeConfigToServer(ServerDevice serverDevice) {
        sendScribeConfigToServer(serverDevice).subscribe(new CustomFullObserver<Response<ScribeConfigResponse>>() {
            @Override
            public void onError(Throwable e) {
                LOG.error("Error sending scribe config to server - {}. Error: {}", serverDevice.serial, e);
            }
        });
    }

    /**
     * Runs a 5000 ms scan that is neither filtered nor continuous. For each result it checks, in
     * this order, a serial-suffix match for a device with no address, then the DFU address of an
     * unavailable device, then the unavailable address itself. Disposing the scan stops it early.
     * Letting it time out reaches onComplete.
     */
    private void processUnavailableDevices() {
        LOG.info("Processing the unavailable devices");
        // Snapshot of the set, so the DFU addresses are fixed even though the scan callback
        // removes entries from the live set.
        Set<String> unavailable = new HashSet<>(unavailableDevices);
        Set<String> dfuAddresses = new HashSet<>();
        for (String address : unavailable) {
            dfuAddresses.add(DfuHelper.incrementAddress(address));
        }
        UserDeviceDAO dao = new UserDeviceDAO();
        // Both hooks reset the field, so after the scan is disposed or ends, processBrokenDevices
        // sees no running scan and can start another.
        scanSubscription = scanForDevices(5000L, false, false)
                .doOnDispose(() -> {
                    scanSubscription = null;
                })
                .doOnTerminate(() -> {
                    scanSubscription = null;
                })
                .subscribe(result -> {
                    String name = result.getDeviceName();
                    // The last four characters, lowercased, in the same form as the keys of
                    // noBTAddressDevices.
                    String serialSuffix = name.substring(name.length() - 4).toLowerCase();
                    boolean stopScan = false;
                    if (noBTAddressDevices.keySet().contains(serialSuffix)) {
                        String serialNumber = noBTAddressDevices.get(serialSuffix);
                        // The entry is removed at once, so the same device is not handled twice
                        // within this scan.
                        noBTAddressDevices.remove(serialSuffix);
                        // A normal-mode result gives the device its address. The record is saved
                        // and the new address is uploaded with the configuration before the
                        // connect, so the server learns the address even if the connection fails.
                        if (result instanceof ScribeDeviceScanResult) {
                            LOG.info("Found device that doesn't have BT address: {}. Save address {} and connect to it.",
                                    serialNumber, result.getDeviceAddress());
                            dao.findUserDeviceBySerialNumber(serialNumber)
                                    .flatMap(userDevice -> {
                                        if (userDevice != null) {
                                            userDevice.setAddress(result.getDeviceAddress());
                                            return dao.insertOrUpdateUserDevice(userDevice);
                                        }
                                        return Observable.error(new Throwable(
                                                "User device has not been found by serial number " + serialNumber));
                                    })
                                    .subscribe(new CustomFullObserver<UserDevice>() {
                                        @Override
                                        public void onNext(UserDevice userDevice) {
                                            if (userDevice.getAddress() != null) {
                                                LOG.info("Update device address on the server for scribe {}", serialNumber);
                                                ServerDevice serverDevice = DeviceConfigurationService.createScribeConfig(
                                                        userDevice, RunscribeService.this);
                                                passiveSendScribeConfigToServer(serverDevice);
                                            }
                                            passiveConnect(userDevice.getAddress());
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            LOG.error("Error updating user device by serial number {}. Error: {}",
                                                    serialNumber, e);
                                        }
                                    });
                        } else if (result instanceof DfuDeviceScanResult) {
                            LOG.info("Found device that doesn't have BT address: {}. Notify it requires FW update",
                                    serialNumber);
                            String[] nameParts = name.split("-");
                            HardwareVersion hardwareVersion;
                            if (nameParts[0].equals("DFU4")) {
                                hardwareVersion = HardwareVersion.SCRIBE_HW_V4_0;
                            } else if (nameParts[0].equals("DFU3")) {
                                hardwareVersion = HardwareVersion.SCRIBE_HW_V3_0;
                            } else {
                                hardwareVersion = HardwareVersion.SCRIBE_HW_V2_0;
                            }
                            dao.findUserDeviceBySerialNumber(serialNumber)
                                    .flatMap(userDevice -> {
                                        userDevice.setHardwareVersion(hardwareVersion.getVersion());
                                        return dao.insertOrUpdateUserDevice(userDevice);
                                    })
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new CustomFullObserver<UserDevice>() {
                                        @Override
                                        public void onNext(UserDevice userDevice) {
                                            LOG.info("Notify user about unavailable (no BT address) device {} with version {} with serial {}",
                                                    userDevice.getName(), userDevice.getHardwareVersion(),
                                                    userDevice.getSerialNumber());
                                            RunscribeApp.getBus()
                                                    .post(new FirmwareUpdateRequestEvent(result.getDeviceAddress(), serialNumber,
                                                            FirmwareUpdateRequestEvent.RequestType.NO_BT_ADDRESS_DEVICE_TYPE));
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            LOG.error("Error updating hardware version for scribe {}. Error: {}",
                                                    serialNumber, e);
                                        }
                                    });
                            // The scan is stopped and the callback returns, so the address checks
                            // below are skipped for this result.
                            if (scanSubscription != null && !scanSubscription.isDisposed()) {
                                scanSubscription.dispose();
                            }
                            return;
                        }
                    }
                    // A result at the incremented address of an unavailable device is that device
                    // in update mode. decrementAddress recovers the stored address for the
                    // request, and the scan stops.
                    if (dfuAddresses.contains(result.getDeviceAddress())) {
                        String originalAddress = DfuHelper.decrementAddress(result.getDeviceAddress());
                        LOG.info("Found the device which original address is {}. It is not available in regular mode and waits for update",
                                originalAddress);
                        RunscribeApp.getBus()
                                .post(new FirmwareUpdateRequestEvent(originalAddress,
                                        FirmwareUpdateRequestEvent.RequestType.UNAVAILABLE_DEVICE_TYPE));
                        stopScan = true;
                    } else if (unavailableDevices.contains(result.getDeviceAddress())) {
                        // The same address in normal mode means the device is reachable again. It
                        // is removed and reconnected, and the scan stops only when no unavailable
                        // address is left. A non-normal result at that address is reported for a
                        // firmware update instead.
                        if (result instanceof ScribeDeviceScanResult) {
                            LOG.info("Device with address {} is available now. Connecting to it", result.getDeviceAddress());
                            unavailableDevices.remove(result.getDeviceAddress());
                            stopScan = unavailableDevices.isEmpty();
                            passiveConnect(result.getDeviceAddress());
                        } else {
                            LOG.info("Found device with address {} that is not available in regular mode and waits for update",
                                    result.getDeviceAddress());
                            RunscribeApp.getBus()
                                    .post(new FirmwareUpdateRequestEvent(result.getDeviceAddress(),
                                            FirmwareUpdateRequestEvent.RequestType.UNAVAILABLE_DEVICE_TYPE));
                            stopScan = true;
                        }
                    }
                    // Once both the no-address map and the unavailable set are empty, there is
                    // nothing left to look for.
                    if (noBTAddressDevices.isEmpty() && unavailableDevices.isEmpty()) {
                        LOG.info("No more unavailable devices. Stop scan.");
                        stopScan = true;
                    }
                    if (stopScan) {
                        if (scanSubscription != null && !scanSubscription.isDisposed()) {
                            scanSubscription.dispose();
                        }
                    }
                }, e -> LOG.error("Error occurred while scanning for unavailable devices", e), () -> {
                    // onComplete runs only when the scan ends by timeout and not by dispose.
                    // Clearing the set means the remaining devices are not searched for again
                    // until a new timeout adds them.
                    LOG.warn("No devices found while processing unavailable devices. Remove all.");
                    unavailableDevices.clear();
                });
    }

    /**
     * Records when the device last booted, together with the clock offset between phone and
     * scribe.
     */
    private void saveDeviceBootTime(String address, ReadTimeResponse response) {
        new UserDeviceDAO().findUserDevice(address).flatMap(new Function<UserDevice, ObservableSource<Boolean>>() {
            @Override
            public ObservableSource<Boolean> apply(UserDevice userDevice) throws Exception {
                // Each clock is truncated to whole seconds before subtracting. For example, a
                // phone time of 1000500 ms and a scribe time of 998900 ms give 1000 - 998 = 2
                // seconds.
                int deltaSeconds = Math.round(System.currentTimeMillis() / 1000L - response.getScribeTime() / 1000L);
                LOG.info("Delta between scribe time and phone time is {} seconds", deltaSeconds);
                // An offset of -1, 0 or 1 second is stored as 0, so rounding jitter is not
                // recorded as drift.
                if (deltaSeconds >= -1 && deltaSeconds <= 1) {
                    deltaSeconds = 0;
                }
                // The boot moment in scribe milliseconds. For example, a scribe time of 998900 and
                // an uptime of 400000 give 598900. Reconnecting without a reboot produces the same
                // value, which the uniqueness check below catches.
                long bootTime = response.getScribeTime() - response.getUptime();
                Date bootDate = new Date(bootTime);
                LOG.info("The time when battery was replaced is {}", bootDate);
                DeviceTimeDAO dao = new DeviceTimeDAO();
                // The uniqueness query blocks inside the flatMap. A duplicate emits FALSE and
                // nothing is inserted.
                if (!dao.isScribeBootTimeUnique(userDevice.getRemoteId(), bootTime).blockingLast()) {
                    LOG.info("The '{}' scribe boot time is already stored into the realm", userDevice.getName());
                    return Observable.just(Boolean.FALSE);
                }
                RealmDeviceTime deviceTime = new RealmDeviceTime();
                deviceTime.setScribeId(userDevice.getRemoteId());
                deviceTime.setScribeTime(bootTime);
                deviceTime.setDelta(deltaSeconds);
                LOG.info("Store '{}' scribe boot time ({}) and delta ({} secs) into the realm", userDevice.getName(),
                        bootDate, deltaSeconds);
                return dao.insert(deviceTime);
            }
        }).subscribe(new CustomFullObserver<Boolean>() {
            @Override
            public void onError(Throwable e) {
                LOG.error("Could not save scribe boot time.", e);
            }
        });
    }

    /**
     * Stores the time just written to the device as a record with zero offset, keyed by the
     * device's remote id.
     */
    private void saveUpdatedDeviceTime(String address, long time) {
        new UserDeviceDAO().findUserDevice(address).flatMap(new Function<UserDevice, ObservableSource<Boolean>>() {
            @Override
            public ObservableSource<Boolean> apply(UserDevice userDevice) throws Exception {
                RealmDeviceTime deviceTime = new RealmDeviceTime();
                deviceTime.setScribeId(userDevice.getRemoteId());
                deviceTime.setScribeTime(time);
                deviceTime.setDelta(0);
                LOG.info("Store an updated '{}' scribe time ({}) into the realm", userDevice.getName(), new Date(time));
                return new DeviceTimeDAO().insert(deviceTime);
            }
        }).subscribe(new CustomFullObserver<Boolean>() {
            @Override
            public void onError(Throwable e) {
                LOG.error("Could not save the updated scribe time.", e);
            }
        });
    }

    /**
     * Same copy of device state into the record as updateDeviceInfo, but it looks the device up
     * among the admin's devices and skips the primary-pod step.
     */
    private Observable<UserDevice> updateAdminDeviceInfo(ScribeDevice scribeDevice) {
        // A one-element array, because the lambdas need an effectively final holder. It is set in
        // the first flatMap and read in the second, which posts the event.
        boolean[] hardwareVersionWasUnknown = new boolean[1];
        UserDeviceDAO dao = new UserDeviceDAO();
        return dao.findAdminDevice(scribeDevice.getAddress())
                .flatMap(userDevice -> {
                    if (userDevice != null) {
                        LOG.info("Updating device info in the realm");
                        userDevice.setFirmwareVersion(scribeDevice.getFirmwareVersion());
                        hardwareVersionWasUnknown[0] = userDevice.getHardwareVersion() == null;
                        // The previous hardware version was read just above, so the event can
                        // report that it was unknown before this update.
                        userDevice.setHardwareVersion(scribeDevice.getHardwareVersion().getVersion());
                        userDevice.setProtocol(scribeDevice.getProtocol().getVersion());
                        userDevice.setBatteryLevel(scribeDevice.getBatteryLevel());
                        userDevice.setStorageUsed(scribeDevice.getStorageUsed());
                        userDevice.setBatteryUsageTime(scribeDevice.getBatteryUsageTime());
                        userDevice.setLastKnownVoltage(scribeDevice.getBatteryVoltage());
                        if (!userDevice.getSerialNumber().equals(scribeDevice.getSerialNumber())) {
                            userDevice.setSerialNumber(scribeDevice.getSerialNumber());
                        }
                        if (scribeDevice.getBatteryType() != null) {
                            userDevice.setBatteryType(scribeDevice.getBatteryType().getCode());
                        }
                        userDevice.setTravelModeEnabled(scribeDevice.getStatusMode() == StatusMode.TRAVEL);
                        return dao.insertOrUpdateUserDevice(userDevice);
                    }
                    LOG.warn("Not going to update device info because device wasn't find in the realm");
                    // No device means an empty stream, so no event is posted and the caller's
                    // onNext does not run.
                    return Observable.empty();
                })
                .flatMap(userDevice -> {
                    if (userDevice != null) {
                        RunscribeApp.getBus().post(new UserDeviceUpdatedEvent(scribeDevice, hardwareVersionWasUnknown[0]));
                    }
                    return Observable.just(userDevice);
                });
    }

    /**
     * Copies firmware, hardware, protocol, battery, storage, serial and travel-mode state from the
     * connected device into its stored record, saves it, and then posts UserDeviceUpdatedEvent.
     * Connection handling and refreshDevice both depend on this save happening before
     * configuration is written.
     */
    private Observable<UserDevice> updateDeviceInfo(ScribeDevice scribeDevice) {
        boolean[] hardwareVersionWasUnknown = new boolean[1];
        UserDeviceDAO dao = new UserDeviceDAO();
        return dao.findUserDevice(scribeDevice.getAddress())
                .flatMap(userDevice -> {
                    if (userDevice != null) {
                        LOG.info("Updating device info in the realm");
                        userDevice.setFirmwareVersion(scribeDevice.getFirmwareVersion());
                        hardwareVersionWasUnknown[0] = userDevice.getHardwareVersion() == null;
                        userDevice.setHardwareVersion(scribeDevice.getHardwareVersion().getVersion());
                        userDevice.setProtocol(scribeDevice.getProtocol().getVersion());
                        userDevice.setBatteryLevel(scribeDevice.getBatteryLevel());
                        userDevice.setStorageUsed(scribeDevice.getStorageUsed());
                        userDevice.setBatteryUsageTime(scribeDevice.getBatteryUsageTime());
                        userDevice.setLastKnownVoltage(scribeDevice.getBatteryVoltage());
                        // The serial the device reports replaces a stored serial that differs.
                        if (!userDevice.getSerialNumber().equals(scribeDevice.getSerialNumber())) {
                            userDevice.setSerialNumber(scribeDevice.getSerialNumber());
                        }
                        if (scribeDevice.getBatteryType() != null) {
                            userDevice.setBatteryType(scribeDevice.getBatteryType().getCode());
                        }
                        userDevice.setTravelModeEnabled(scribeDevice.getStatusMode() == StatusMode.TRAVEL);
                        // Only V3 or newer pods that are not yet primary take part. The lookup of
                        // an existing primary pod for the same placement and foot decides whether
                        // this pod is promoted.
                        if (scribeDevice.getHardwareVersion().isAtLeast(HardwareVersion.SCRIBE_HW_V3_0)
                                && !userDevice.isPrimaryPod()) {
                            Foot foot = Foot.fromCode(userDevice.getMountFoot());
                            // No primary pod on this side yet: this one becomes the primary pod
                            return dao.userPrimaryDevice(Placement.fromValue(userDevice.getMountLocation()), foot)
                                    .onErrorResumeNext(e -> {
                                        // Only NoSuchElementException, meaning no primary pod
                                        // exists, promotes this pod. Any other error passes the
                                        // pod on unchanged, so a failed lookup never marks it
                                        // primary.
                                        if (e instanceof NoSuchElementException) {
                                            LOG.info(Constants.LoggingMarker.PRIMARY_POD,
                                                    "Mark {} device {} as primary automatically",
                                                    foot == Foot.LEFT ? "Left" : "Right", userDevice.getSerialNumber());
                                            userDevice.setPrimaryPod(true);
                                            return dao.insertOrUpdateUserDevice(userDevice);
                                        }
                                        return Observable.just(userDevice);
                                    })
                                    .flatMap(primaryDevice -> dao.insertOrUpdateUserDevice(userDevice));
                        }
                        return dao.insertOrUpdateUserDevice(userDevice);
                    }
                    LOG.warn("Not going to update device info because device wasn't find in the realm");
                    // No event is posted for a device that is not in the database, and nothing is
                    // passed on to the caller.
                    return Observable.empty();
                })
                .flatMap(userDevice -> {
                    if (userDevice != null) {
                        RunscribeApp.getBus().post(new UserDeviceUpdatedEvent(scribeDevice, hardwareVersionWasUnknown[0]));
                    }
                    return Observable.just(userDevice);
                });
    }

    /**
     * Writes the selected user's height, weight and gender to one device. The profile is read with
     * a blocking call. Values are rounded to whole numbers, so 172.6 cm becomes 173, and gender is
     * sent as the enum ordinal.
     */
    private void updateProfileConfig(ScribeDevice scribeDevice) {
        String userId = Session.get().getSelectedUser().getUserId();
        UserProfile profile = new UserProfileDAO().findUserProfile(userId).blockingFirst();
        WriteConfigurationCommand command = new WriteConfigurationCommand();
        command.setConfigPoint(43528);
        command.setHeight(Math.round(profile.heightCm));
        command.setWeight(Math.round(profile.weightKg));
        command.setGender(profile.getGender().ordinal());
        scribeDevice.writeConfiguration(command, false).subscribe(new CustomFullObserver<WriteConfigurationResponse>() {
            @Override
            public void onNext(WriteConfigurationResponse response) {
                LOG.info("Updated profile configs on scribe {}", scribeDevice.getSerialNumber());
            }

            @Override
            public void onError(Throwable e) {
                LOG.error("Error writing profile configs to scribe {}.", scribeDevice.getSerialNumber(), e);
            }
        });
    }

    /**
     * Merges the local device with the server one: non-empty server values win locally,
     * local values fill the gaps on the server.
     */
    private Observable<Boolean> updateUserDeviceOrApiScribe(UserDevice userDevice, ServerDevice serverDevice) {
        // The merge runs inside Observable.create, so its blocking DAO and server calls run when
        // it is subscribed. Any exception they throw makes this observable fail.
        return Observable.create(emitter -> {
            boolean localChanged = false;
            boolean serverChanged = false;
            // A server id of 0 is treated as unset and never replaces the local remote id.
            if (serverDevice.id != 0 && userDevice.getRemoteId() != serverDevice.id) {
                LOG.info("Update remote ID for scribe: {}. App: {}, Server: {}", userDevice.getSerialNumber(),
                        userDevice.getRemoteId(), serverDevice.id);
                userDevice.setRemoteId(serverDevice.id);
                localChanged = true;
            }
            // A local serial shorter than 16 characters, or a null one, is taken from the server.
            // For example, a stored "ab12" is replaced, while a 16-character local serial is kept
            // even when the server's differs.
            if ((userDevice.getSerialNumber() != null ? userDevice.getSerialNumber() : "").length() < 16
                    && serverDevice.serial != null) {
                LOG.info("Update serial number for scribe: {}. Server: {}", userDevice.getSerialNumber(),
                        serverDevice.serial);
                userDevice.setSerialNumber(serverDevice.serial);
                localChanged = true;
            }
            String address = userDevice.getAddress() != null ? userDevice.getAddress() : "";
            String serverAddress = serverDevice.bluetoothAddress;
            if (serverAddress == null) {
                serverAddress = "";
            }
            // Unlike the other fields, a non-empty local address wins and is pushed to the server.
            // The server's address is used only when the local one is empty. For example, local ""
            // with server "X" sets local to "X".
            if (!address.equals(serverAddress)) {
                LOG.info("Update BT address for scribe: {}. App: {}, Server: {}", userDevice.getSerialNumber(), address,
                        serverAddress);
                if (!address.equals("")) {
                    serverDevice.bluetoothAddress = address;
                    serverChanged = true;
                } else if (!serverAddress.isEmpty()) {
                    userDevice.setAddress(serverAddress);
                    localChanged = true;
                }
            }
            // "black" counts as no color. A non-black server color wins. Otherwise a non-black
            // local color is pushed, so local "red" and server null result in the server being set
            // to "red".
            String ledColor = userDevice.ledColorString() != null ? userDevice.ledColorString() : "black";
            String serverColor = serverDevice.color;
            if (serverColor == null) {
                serverColor = "black";
            }
            if (!ledColor.equals(serverColor)) {
                LOG.info("Update LED color for scribe: {}. App: {}, Server: {}", userDevice.getSerialNumber(), ledColor,
                        serverColor);
                if (!serverColor.equals("black")) {
                    userDevice.setLedColor(serverDevice.ledColorKey());
                    localChanged = true;
                } else if (!ledColor.equals("black")) {
                    serverDevice.color = ledColor;
                    serverChanged = true;
                }
            }
            String location = userDevice.locationString() != null ? userDevice.locationString() : "";
            String serverPlacement = serverDevice.placement;
            if (serverPlacement == null) {
                serverPlacement = "";
            }
            // Placement, foot and name follow the same rule: a non-empty server value overwrites
            // the local one, and a local value fills only an empty server value.
            if (!location.equals(serverPlacement)) {
                LOG.info("Update placement for scribe: {}. App: {}, Server: {}", userDevice.getSerialNumber(), location,
                        serverPlacement);
                if (!serverPlacement.equals("")) {
                    userDevice.setMountLocation(serverDevice.placementKey().getValue());
                    localChanged = true;
                } else if (!location.isEmpty()) {
                    serverDevice.placement = location;
                    serverChanged = true;
                }
            }
            String foot = userDevice.footString() != null ? userDevice.footString() : "";
            String serverFoot = serverDevice.foot;
            if (serverFoot == null) {
                serverFoot = "";
            }
            if (!foot.equals(serverFoot)) {
                LOG.info("Update foot for scribe: {}. App: {}, Server: {}", userDevice.getSerialNumber(), foot, serverFoot);
                if (!serverFoot.equals("")) {
                    userDevice.setMountFoot(serverDevice.footKey().getCode());
                    localChanged = true;
                } else if (!foot.isEmpty()) {
                    serverDevice.foot = foot;
                    serverChanged = true;
                }
            }
            String name = userDevice.getName() != null ? userDevice.getName() : "";
            String serverName = serverDevice.name;
            if (serverName == null) {
                serverName = "";
            }
            if (!name.equals(serverName)) {
                LOG.info("Update name of scribe: {}. App: {}, Server: {}", userDevice.getSerialNumber(), name, serverName);
                if (!serverName.equals("")) {
                    userDevice.setName(serverName);
                    localChanged = true;
                } else if (!name.isEmpty()) {
                    serverDevice.name = name;
                    serverChanged = true;
                }
            }
            // The local save blocks. The event carries a device built from the merged address. If
            // that device is connected, its configuration is rewritten so the new placement, foot
            // or color reaches the hardware.
            if (localChanged) {
                UserDevice savedDevice = new UserDeviceDAO().insertOrUpdateUserDevice(userDevice).blockingFirst(null);
                ScribeDevice scribeDevice = new ScribeDevice(serverDevice.bluetoothAddress, "");
                RunscribeApp.getBus().post(new UserDeviceUpdatedEvent(scribeDevice));
                if (savedDevice != null && savedDevice.getAddress() != null && isConnected(savedDevice.getAddress())) {
                    updateDeviceConfig(getConnectedDevice(savedDevice.getAddress()));
                }
            }
            // A failed upload throws here, which fails the merge. getUserScribesFromServer then
            // resumes with an empty list.
            if (serverChanged) {
                sendScribeConfigToServer(serverDevice).blockingFirst();
            }
            emitter.onNext(Boolean.TRUE);
            emitter.onComplete();
        });
    }

    /**
     * Reads the permission set that updateAccountPermissions stores. Before the first fetch, the
     * default empty set makes this false.
     */
    public static boolean userHasAdminPermission() {
        return RunscribeApp.getGlobalPreferences(RunscribeApp.getAppContext())
                .getStringSet("scribe.prefs.account_permissions", new HashSet<>()).contains("administrator");
    }

    public static boolean userHasRawDataPermission() {
        return RunscribeApp.getGlobalPreferences(RunscribeApp.getAppContext())
                .getStringSet("scribe.prefs.account_permissions", new HashSet<>()).contains("raw_data");
    }

    public static boolean userHasSacralPermission() {
        return RunscribeApp.getGlobalPreferences(RunscribeApp.getAppContext())
                .getStringSet("scribe.prefs.account_permissions", new HashSet<>()).contains("sacral");
    }

    /**
     * Initialises the session if needed. When the session is authenticated, it also sets up the
     * Realm for the admin user and starts a permission refresh, so this check has side effects.
     */
    private boolean userLoggedIn() {
        if (Session.get() == null) {
            Session.init(this);
        }
        Session session = Session.get();
        if (session != null && session.isAuthenticated()) {
            RealmSetup.setupRealm(this, session.getAdminUser());
            updateAccountPermissions();
            return true;
        }
        return false;
    }

    /**
     * Compares the admin profile's accepted version with the server's agreement. A null accepted
     * version, or one that compares lower, such as "1.2" against "1.3", posts the agreement on the
     * bus. The profile read blocks the caller, and a null response body is ignored.
     */
    public void checkEULA() {
        UserProfile adminProfile = new UserProfileDAO().findUserProfile(Session.get().getAdminUser().getUserId()).blockingFirst();
        LOG.info("Going to check EULA. The last accepted version by user is {}", adminProfile.acceptedLicense);
        RunscribeApiManager.getApiService().getEULA().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<Response<EndUserLicenseAgreement>>() {
                    @Override
                    public void onNext(Response<EndUserLicenseAgreement> response) {
                        EndUserLicenseAgreement agreement = response.body();
                        if (agreement != null) {
                            String acceptedLicense = adminProfile.acceptedLicense;
                            if (acceptedLicense == null
                                    || VersionUtil.compareVersions(acceptedLicense, agreement.getVersion()).intValue() < 0) {
                                LOG.info("There is newest version of EULA. Going to notify about it!");
                                RunscribeApp.getBus().post(agreement);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LOG.error("Error getting latest EULA from server: {}", e);
                    }
                });
    }

    /**
     * Default connect: standard timeout, no pairing, no configuration, reconnect enabled.
     */
    public Observable<ScribeDevice> connect(String address) {
        return connect(address, CONNECT_TIMEOUT_MS, false, null, true);
    }

    /**
     * Connects every stored device that has an address and an acceptable protocol. Each connect
     * runs on its own new thread with a 20000 ms timeout. An error from any one connection ends
     * the stream and is logged.
     */
    public void connectAllRunscribes() {
        LOG.info("Reconnecting to all RunScribes.");
        if (!UIUtils.isBluetoothEnabled()) {
            LOG.warn("Not Connecting because bluetooth is disabled.");
            return;
        }
        new UserDeviceDAO().listUserDevices().observeOn(AndroidSchedulers.mainThread())
                .filter(userDevice -> {
                    // processBrokenDevices runs once for each device without an address, so the
                    // scan for those devices starts from here.
                    if (userDevice.getAddress() == null) {
                        LOG.warn("Ignore connecting to device {} because BT address is unknown",
                                userDevice.getSerialNumber());
                        processBrokenDevices();
                        return false;
                    }
                    HardwareVersion hardwareVersion = HardwareVersion.fromVersionString(userDevice.getHardwareVersion());
                    Protocol protocol = userDevice.getProtocol();
                    // A protocol of "1.0" or an unknown hardware version skips the check and
                    // connects anyway. For example, V3 hardware with a minimum of "3.5" and a
                    // stored "3.2" is marked outdated and filtered out.
                    if (hardwareVersion != null && !protocol.getVersion().equals("1.0")) {
                        String minProtocolVersion = ConfigurationManager.getInstance()
                                .getMinProtocolVersion(hardwareVersion);
                        boolean upToDate = userDevice.getProtocol().isAtLeast(minProtocolVersion);
                        if (!upToDate) {
                            LOG.warn("Found an outdated device in the realm. Device address {}",
                                    userDevice.getAddress());
                            outdatedDevices.add(userDevice.getAddress());
                        }
                        return upToDate;
                    }
                    LOG.warn("Connect to device {} with unknown HW or Protocol version", userDevice.getSerialNumber());
                    return true;
                })
                .doFinally(() -> {
                    if (!outdatedDevices.isEmpty()) {
                        processBrokenDevices();
                    }
                })
                .flatMap(userDevice -> connect(userDevice.getAddress(), 20000L).subscribeOn(Schedulers.newThread()))
                .subscribe(new CustomFullObserver<ScribeDevice>() {
                    @Override
                    public void onError(Throwable e) {
                        LOG.warn("Error connecting to device.", e);
                    }
                });
    }

    /**
     * Waits 3 seconds on the computation scheduler before connecting. The subscription is not
     * kept, which is why the lint check is suppressed.
     */
    @SuppressLint("CheckResult")
    public void connectAllRunscribesWithDelay() {
        Observable.timer(3L, TimeUnit.SECONDS).subscribe(tick -> connectAllRunscribes());
    }

    /**
     * Connects a device that is not stored yet. Reconnect is off, and pairing is optional.
     */
    public Observable<ScribeDevice> connectNewDevice(String address, boolean pairDevice) {
        return connect(address, CONNECT_TIMEOUT_MS, pairDevice, null, false);
    }

    /**
     * The address is used when given, the serial otherwise, and with neither the result is an
     * error. The device is deleted on the server and then locally by the same key. If it was
     * primary, another pod takes over. DeviceDeletedEvent is posted on the main thread.
     */
    public Observable<UserDevice> deleteUserDevice(String address, String serialNumber) {
        RunscribeApiService apiService = RunscribeApiManager.getApiService();
        UserDeviceDAO dao = new UserDeviceDAO();
        Observable<UserDevice> findDevice;
        if (address != null) {
            findDevice = dao.findUserDevice(address);
        } else {
            if (serialNumber == null) {
                return Observable.error(new Throwable("No BT address or serial number to delete device"));
            }
            findDevice = dao.findUserDeviceBySerialNumber(serialNumber);
        }
        return findDevice.flatMap(new Function<UserDevice, Observable<Response<ApiResult>>>() {
            @Override
            public Observable<Response<ApiResult>> apply(UserDevice userDevice) throws Exception {
                // A negative remote id means there is no server record. A synthetic successful
                // response lets the local deletion go ahead.
                if (userDevice.getRemoteId() >= 0) {
                    return apiService.deleteScribe(userDevice.getRemoteId()).subscribeOn(Schedulers.io());
                }
                ApiResult result = new ApiResult();
                result.success = true;
                result.message = String.format(Locale.getDefault(),
                        "Cannot remove scribe on server because remoteId is %d", userDevice.getRemoteId());
                return Observable.just(Response.success(result));
            }
        }).flatMap(response -> {
            // When response.isSuccessful() is false the chain fails and the local record stays.
            if (response.isSuccessful()) {
                if (address != null) {
                    return dao.deleteUserDevice(address);
                }
                return dao.deleteUserDeviceBySerialNumber(serialNumber);
            }
            return Observable.error(new Throwable("Error removing device on server. Ignore removing it locally"));
        }).flatMap(deletedDevice -> {
            if (deletedDevice.isPrimaryPod()) {
                // Another pod on the same side takes over as the primary pod
                Foot foot = Foot.fromCode(deletedDevice.getMountFoot());
                Placement placement = Placement.fromValue(deletedDevice.getMountLocation());
                return dao.listUserV3OrNewerDevices().toList().toObservable().flatMap(new Function<List<UserDevice>, Observable<UserDevice>>() {
                    @Override
                    public Observable<UserDevice> apply(List<UserDevice> devices) throws Exception {
                        UserDevice newPrimary = null;
                        for (UserDevice userDevice : devices) {
                            // A deleted sacral pod is replaced by any sacral pod. A deleted foot
                            // pod is replaced by a non-sacral pod with the same foot code. The
                            // first match in list order wins.
                            boolean matches = placement == Placement.SACRAL
                                    ? userDevice.getMountLocation() == Placement.SACRAL.getValue()
                                    : userDevice.getMountLocation() != Placement.SACRAL.getValue()
                                            && userDevice.getMountFoot() == foot.getCode();
                            if (matches) {
                                newPrimary = userDevice;
                                break;
                            }
                        }
                        if (newPrimary != null) {
                            LOG.info(Constants.LoggingMarker.PRIMARY_POD,
                                    "Mark {} device {} as primary because previous primary pod was deleted",
                                    foot == Foot.LEFT ? "Left" : "Right", newPrimary.getSerialNumber());
                            newPrimary.setPrimaryPod(true);
                            return dao.insertOrUpdateUserDevice(newPrimary)
                                    .flatMap(new Function<UserDevice, ObservableSource<UserDevice>>() {
                                        @Override
                                        public ObservableSource<UserDevice> apply(UserDevice savedDevice) throws Exception {
                                            return Observable.just(deletedDevice);
                                        }
                                    });
                        }
                        return Observable.just(deletedDevice);
                    }
                });
            }
            return Observable.just(deletedDevice);
        }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<UserDevice>() {
                    @Override
                    public void accept(UserDevice userDevice) throws Exception {
                        RunscribeApp.getBus().post(new DeviceDeletedEvent(userDevice.getAddress()));
                    }
                });
    }

    public boolean disconnect(String address) {
        return mScribeDeviceManager.disconnect(address);
    }

    /**
     * Also ends the recovery scan and nulls its field, so processBrokenDevices can start a fresh
     * scan later.
     */
    public void disconnectAllDevices() {
        mScribeDeviceManager.disconnectAll();
        if (scanSubscription != null && !scanSubscription.isDisposed()) {
            scanSubscription.dispose();
            scanSubscription = null;
        }
    }

    /**
     * Called once the outdated device has been handled. processBrokenDevices can then report the
     * next address, or none.
     */
    public void forgetOutdatedDevice(String address) {
        outdatedDevices.remove(address);
    }

    public void forgetUnavailableDevice(String address) {
        unavailableDevices.remove(address);
    }

    public ScribeDevice getConnectedDevice(String address) {
        return mScribeDeviceManager.getConnectedDevice(address);
    }

    public int getConnectionState(String address) {
        return mScribeDeviceManager.getConnectionState(address);
    }

    public Collection<ScribeDevice> getPairedDevices() {
        return mScribeDeviceManager.getPairedDevices();
    }

    /**
     * Fails when not authenticated. It saves every server runner except the admin and removes each
     * one from the map of local runners. Any local runner left over is deleted, together with its
     * devices. It emits the refreshed local runner list.
     */
    public Observable<List<UserProfile>> getRunners() {
        if (!Session.get().isAuthenticated()) {
            return Observable.error(new NotAuthenticatedException());
        }
        String adminUserId = Session.get().getAdminUser().getUserId();
        UserProfileDAO dao = new UserProfileDAO();
        return dao.getRunners().flatMap(localRunners -> {
            Map<Integer, UserProfile> localRunnersById = new HashMap<>();
            for (UserProfile profile : localRunners) {
                localRunnersById.put(profile.getId(), profile);
            }
            return mApiService.getRunnersProfiles()
                    .flatMap(response -> {
                        RunnersResponse runnersResponse = response.body();
                        if (runnersResponse != null && runnersResponse.getRunners() != null) {
                            // The admin's own entry is skipped, so it is neither overwritten here
                            // nor counted as present on the server.
                            return Observable.fromIterable(runnersResponse.getRunners())
                                    .filter(profile -> !profile.getIdentifier().equals(adminUserId));
                        }
                        // A missing body is an error, so no local runner is treated as deleted on
                        // the server.
                        return Observable.error(new Throwable("Error getting runners from server"));
                    })
                    .flatMap(profile -> {
                        localRunnersById.remove(profile.getId());
                        return dao.insertOrUpdateUserProfile(profile.getIdentifier(), profile);
                    })
                    .toList().toObservable()
                    .flatMap(saved -> {
                        // Runners that are left were deleted on the server
                        Session session = Session.get();
                        for (UserProfile deletedProfile : localRunnersById.values()) {
                            // When the deleted runner is the selected user, devices are
                            // disconnected, the admin is selected and devices are reconnected
                            // before the app is told.
                            if (session.getSelectedUser().getUserId().equals(deletedProfile.getIdentifier())) {
                                LOG.debug("Selected user was deleted on the server {}. Force switch to admin user",
                                        deletedProfile.getId());
                                disconnectAllDevices();
                                session.setSelectedUser(session.getAdminUser());
                                connectAllRunscribes();
                                RunscribeApp.getBus().post(new SelectedUserProfileWasDeleted());
                            }
                            dao.deleteUserProfile(deletedProfile.getIdentifier())
                                    .flatMap(deleted -> new UserDeviceDAO()
                                            .deleteUserDevicesRelatedToProfile(deletedProfile.getIdentifier()))
                                    .subscribe(new CustomFullObserver<Boolean>() {
                                        @Override
                                        public void onError(Throwable e) {
                                            LOG.error("Couldn't delete user {} that was deleted from server",
                                                    deletedProfile.getId());
                                        }
                                    });
                        }
                        return dao.getRunners();
                    });
        });
    }

    public DeviceScanner.State getScannerState() {
        return mScribeDeviceManager.getScannerState();
    }

    /**
     * Unauthenticated calls return an empty list without a request. Server devices that are
     * already stored are merged. New ones are saved or returned depending on saveNewDevices. Local
     * devices missing on the server are disconnected and deleted. Any error resumes with an empty
     * list.
     */
    public Observable<ArrayList<ServerDevice>> getUserScribesFromServer(boolean saveNewDevices) {
        if (!Session.get().isAuthenticated()) {
            LOG.warn("Cannot get scribes from server because user is not authenticated");
            return Observable.just(new ArrayList<>());
        }
        return RunscribeApiManager.getApiService().getScribes().subscribeOn(Schedulers.io())
                .flatMap(response -> {
                    ScribesResponse scribesResponse = response.body();
                    if (!response.isSuccessful() || scribesResponse == null) {
                        return Observable.error(new Throwable("Error getting scribes from server"));
                    }
                    // The session is checked again because it may have changed while the request
                    // was running.
                    if (!Session.get().isAuthenticated()) {
                        LOG.warn("Cannot save user's scribes because user is not authenticated");
                        return Observable.error(new NotAuthenticatedException());
                    }
                    UserDeviceDAO dao = new UserDeviceDAO();
                    List<UserDevice> localDevices = dao.listUserDevices().toList().blockingGet();
                    // Both lists being empty skips the loop and the deletions.
                    if (scribesResponse.scribes.size() == 0 && localDevices.size() == 0) {
                        LOG.info("User has no scribes added to account");
                        return Observable.just(new ArrayList<ServerDevice>());
                    }
                    ArrayList<ServerDevice> newDevices = new ArrayList<>();
                    for (ServerDevice serverDevice : scribesResponse.scribes) {
                        UserDevice userDevice = dao.findUserDeviceByRemoteId(serverDevice.id).blockingFirst(null);
                        if (userDevice != null) {
                            // Each matched device is taken out of the local list, so what remains
                            // are the devices the server no longer has.
                            localDevices.remove(userDevice);
                            updateUserDeviceOrApiScribe(userDevice, serverDevice).blockingFirst();
                            continue;
                        }
                        if (saveNewDevices) {
                            saveUserDeviceFromServer(serverDevice).blockingFirst();
                            continue;
                        }
                        newDevices.add(serverDevice);
                    }
                    boolean devicesDeleted = false;
                    // For example, with local devices A and B and server device A only, B is
                    // disconnected and deleted.
                    if (localDevices.size() > 0) {
                        LOG.warn("Found {} scribes that absent among scribes on the server. Going to delete them",
                                localDevices.size());
                        for (UserDevice missingDevice : localDevices) {
                            LOG.info("Deleting device {} from the database", missingDevice.getSerialNumber());
                            if (missingDevice.getAddress() != null) {
                                disconnect(missingDevice.getAddress());
                            }
                            dao.deleteUserDeviceBySerialNumber(missingDevice.getSerialNumber())
                                    .subscribe(new CustomFullObserver<UserDevice>() {
                                        @Override
                                        public void onNext(UserDevice userDevice) {
                                            LOG.debug("Successfully deleted missing device {}",
                                                    userDevice.getSerialNumber());
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            LOG.error("Cannot delete missing device {}: {}",
                                                    missingDevice.getSerialNumber(), e);
                                        }
                                    });
                            devicesDeleted = true;
                        }
                    }
                    if (devicesDeleted) {
                        // A null address in the event stands for a deletion of possibly several
                        // devices.
                        RunscribeApp.getBus().post(new DeviceDeletedEvent(null));
                    }
                    return Observable.just(newDevices);
                })
                .onErrorResumeNext(e -> {
                    LOG.error("Error getting scribes from server.", e);
                    return Observable.just(new ArrayList<>());
                });
    }

    public boolean isConnected(String address) {
        return mScribeDeviceManager.isConnected(address);
    }

    /**
     * A disconnected device never reports that it needs calibration.
     */
    public boolean isDMPCalibrationRequiredForDevice(String address) {
        if (!isConnected(address)) {
            return false;
        }
        boolean calibrationRequired = !getConnectedDevice(address).isDmpCalibrated();
        if (calibrationRequired) {
            LOG.warn("Device {} needs DMP calibration", address);
        }
        return calibrationRequired;
    }

    public Observable<ScribeDevice> listConnectedDevices() {
        return mScribeDeviceManager.getConnectedDevices();
    }

    public Observable<ScribeDevice> listConnectedDevicesNeedingDMPCalibration() {
        return mScribeDeviceManager.listConnectedDevicesNeedingDMPCalibration();
    }

    /**
     * Synchronized because bus handlers and RxJava callbacks on other threads call it. In the
     * background it drops all broken-device state and stops the scan. In the foreground it reports
     * outdated devices first, and only when there are none does it start a recovery scan, unless
     * one is already running.
     */
    public synchronized void processBrokenDevices() {
        if (!mAppForegrounded) {
            LOG.warn("Ignore processing broken devices because the app is backgrounded");
            outdatedDevices.clear();
            unavailableDevices.clear();
            noBTAddressDevices.clear();
            if (scanSubscription != null && !scanSubscription.isDisposed()) {
                scanSubscription.dispose();
            }
            return;
        }
        // The no-address map is rebuilt on each call, so devices that gained an address since the
        // last call are no longer searched for.
        addNoBTAddressDevices();
        if (outdatedDevices.size() > 0) {
            LOG.warn("There are outdated devices: {}", outdatedDevices);
            // Only one outdated address is reported per call. It is the first in HashSet
            // iteration, whose order is not defined.
            RunscribeApp.getBus()
                    .post(new FirmwareUpdateRequestEvent(outdatedDevices.iterator().next(),
                            FirmwareUpdateRequestEvent.RequestType.OUTDATED_DEVICE_TYPE));
        } else if (unavailableDevices.size() <= 0 && noBTAddressDevices.size() <= 0) {
            LOG.info("All are clear, there are no broken devices");
        } else if (scanSubscription == null) {
            LOG.warn("There are unavailable devices: {}, no BT address devices: {}", unavailableDevices,
                    noBTAddressDevices);
            processUnavailableDevices();
        } else {
            LOG.warn("We already processing the unavailable devices");
        }
    }

    /**
     * Blocking read of the connected devices. Each one gets its height, weight and gender
     * rewritten.
     */
    public void profileInfoChanged() {
        LOG.info("Profile info changed. Updating configs on scribes");
        List<ScribeDevice> connectedDevices = listConnectedDevices().toList().blockingGet();
        for (ScribeDevice scribeDevice : connectedDevices) {
            updateProfileConfig(scribeDevice);
        }
    }

    /**
     * Works only on a connected device. After the reboot, a Timer thread reconnects after 1000 ms
     * and cancels itself, so the timer thread ends after that one run.
     */
    public void rebootAndReconnectScribe(ScribeDevice device) {
        if (device.getState() != DeviceState.CONNECTED) {
            LOG.warn("Attempt to reboot device when it is disconnected!");
            return;
        }
        LOG.info("Reboot scribe {} and then reconnect to it", device.getAddress());
        device.reboot();
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                passiveConnect(device.getAddress());
            }
        }, 1000L);
    }

    /**
     * Re-reads the device's live state, then stores it through the admin lookup.
     */
    public Observable<UserDevice> refreshAdminDevice(ScribeDevice device) {
        return device.refresh().flatMap(refreshed -> updateAdminDeviceInfo(device));
    }

    /**
     * Re-reads the device's live state, then stores it through updateDeviceInfo, which also posts
     * the update event.
     */
    public Observable<UserDevice> refreshDevice(ScribeDevice device) {
        return device.refresh().flatMap(refreshed -> updateDeviceInfo(device));
    }

    /**
     * Uses the same lowercased last-four-character key as addNoBTAddressDevices, so that device is
     * no longer searched for by name.
     */
    public void removeNoBTAddressDeviceFromMap(String serialNumber) {
        String serialSuffix = serialNumber.substring(serialNumber.length() - 4).toLowerCase();
        noBTAddressDevices.remove(serialSuffix);
    }

    /**
     * Switching to the admin reconnects after a delay. A runner with a token gets copies of the
     * admin pods only when needToCopyDevices holds and the runner has no devices. A runner without
     * a token triggers nothing here.
     */
    public void runnerProfileSwitched(UserProfile profile) {
        if (profile.isAdminUser()) {
            LOG.debug("Switched to admin account");
            connectAllRunscribesWithDelay();
            return;
        }
        if (profile.getToken() != null && !profile.getToken().isEmpty()) {
            UserDeviceDAO dao = new UserDeviceDAO();
            dao.listAdminDevices().toList().toObservable()
                    .flatMap(adminDevices -> dao.listUserDevices().toList().toObservable().flatMap(userDevices -> {
                        if (needToCopyDevices(adminDevices) && userDevices.size() == 0) {
                            return Observable.fromIterable(adminDevices);
                        }
                        // When copying is skipped, devices are still reconnected. The error only
                        // carries the counts to the log.
                        connectAllRunscribesWithDelay();
                        String message = String.format(Locale.getDefault(),
                                "Will not copy admin pods because admin pods num %d, selected user device num %d",
                                adminDevices.size(), userDevices.size());
                        return Observable.error(new Throwable(message));
                    }))
                    .flatMap(userDevice -> {
                        LOG.debug("Copy admin device {} to user {}", userDevice.getSerialNumber(), profile.getId());
                        // The remote id is reset before the server creates a new record. If the
                        // response body is null, the id stays 0.
                        userDevice.setRemoteId(0);
                        userDevice.setUserProfileId(profile.getIdentifier());
                        // Copies are renamed by side. Non-sacral pods are placed on the laces
                        // whatever their admin placement was.
                        if (userDevice.getMountLocation() == Placement.SACRAL.getValue()) {
                            userDevice.setName(UserDevice.generateDeviceName(Foot.UNKNOWN, Placement.SACRAL));
                        } else if (userDevice.getMountFoot() == Foot.LEFT.getCode()) {
                            userDevice.setName(UserDevice.generateDeviceName(Foot.LEFT, Placement.LACES));
                            userDevice.setMountLocation(Placement.LACES.getValue());
                        } else {
                            userDevice.setName(UserDevice.generateDeviceName(Foot.RIGHT, Placement.LACES));
                            userDevice.setMountLocation(Placement.LACES.getValue());
                        }
                        ServerDevice serverDevice = DeviceConfigurationService.createScribeConfig(userDevice,
                                getApplicationContext());
                        return RunscribeApiManager.getApiService().addScribeConfig(serverDevice).subscribeOn(Schedulers.io())
                                .flatMap(response -> {
                                    ScribeConfigResponse configResponse = response.body();
                                    if (configResponse != null) {
                                        userDevice.setRemoteId(configResponse.id);
                                    }
                                    return new UserDeviceDAO().insertOrUpdateUserDevice(userDevice);
                                });
                    })
                    .subscribe(new CustomFullObserver<UserDevice>() {
                        @Override
                        public void onNext(UserDevice userDevice) {
                            LOG.debug("Device {} was successfully copied", userDevice.getSerialNumber());
                        }

                        @Override
                        public void onComplete() {
                            // The reconnect waits until every copy has been saved. When a copy
                            // fails, onError runs instead and only logs, so no reconnect happens
                            // on that path.
                            connectAllRunscribesWithDelay();
                        }

                        @Override
                        public void onError(Throwable e) {
                            LOG.warn("Fail to copy admin pods to runner account: {}", e.getMessage());
                        }
                    });
            return;
        }
        LOG.debug("Switched to runner with no token");
    }

    /**
     * Read by sync, where the default is true.
     */
    public void saveFastSyncConfig(boolean enabled) {
        SharedPreferences.Editor editor = RunscribeApp.getGlobalPreferences(getApplicationContext()).edit();
        editor.putBoolean("scribe.prefs.fast_sync", enabled);
        editor.apply();
    }

    /**
     * A server device without a serial is not saved and yields FALSE. Otherwise a new record is
     * built from the server fields, saved with a blocking call, and announced with
     * UserDeviceUpdatedEvent.
     */
    public Observable<Boolean> saveUserDeviceFromServer(ServerDevice serverDevice) {
        if (serverDevice.serial == null) {
            LOG.warn("Ignore saving scribe from server because no serial number");
            return Observable.just(Boolean.FALSE);
        }
        return Observable.create(emitter -> {
            LOG.info("Save new scribe from server. SN: {}", serverDevice.serial);
            UserDevice userDevice = new UserDevice();
            userDevice.setRemoteId(serverDevice.id);
            userDevice.setName(serverDevice.name);
            userDevice.setSerialNumber(serverDevice.serial);
            userDevice.setLedColor(serverDevice.ledColorKey());
            userDevice.setMountLocation(serverDevice.placementKey().getValue());
            userDevice.setMountFoot(serverDevice.footKey().getCode());
            userDevice.setAddress(serverDevice.bluetoothAddress);
            new UserDeviceDAO().insertOrUpdateUserDevice(userDevice).blockingFirst();
            ScribeDevice scribeDevice = new ScribeDevice(serverDevice.bluetoothAddress, "");
            RunscribeApp.getBus().post(new UserDeviceUpdatedEvent(scribeDevice));
            emitter.onNext(Boolean.TRUE);
            emitter.onComplete();
        });
    }

    /**
     * Uploads the profile and stores the server's copy. Local-only fields (preferred mount, admin
     * flag, token, editable) are kept from the stored profile. When updateDevices is set, the
     * change is then pushed to connected devices.
     */
    public Observable<Boolean> saveUserProfile(UserProfile profile, boolean updateDevices) {
        return RunscribeApiManager.getApiService().updateUserProfile(profile).subscribeOn(Schedulers.io())
                .flatMap(new Function<Response<UserProfile>, ObservableSource<Boolean>>() {
                    @Override
                    public ObservableSource<Boolean> apply(Response<UserProfile> response) throws Exception {
                        UserProfileDAO dao = new UserProfileDAO();
                        UserProfile serverProfile = response.body();
                        return dao.findUserProfile(profile.getIdentifier()).flatMap(new Function<UserProfile, ObservableSource<Boolean>>() {
                            @Override
                            public ObservableSource<Boolean> apply(UserProfile localProfile) throws Exception {
                                serverProfile.preferredMount = localProfile.preferredMount;
                                serverProfile.setAdminUser(localProfile.isAdminUser());
                                serverProfile.setToken(localProfile.getToken());
                                serverProfile.setEditable(localProfile.getEditable());
                                return dao.insertOrUpdateUserProfile(profile.getIdentifier(), serverProfile)
                                        .doOnNext(new Consumer<Boolean>() {
                                            @Override
                                            public void accept(Boolean saved) throws Exception {
                                                RunscribeApp.getBus().post(new UserProfileUpdatedEvent(serverProfile));
                                            }
                                        });
                            }
                        });
                    }
                }).doOnNext(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean saved) throws Exception {
                        if (updateDevices) {
                            profileInfoChanged();
                        }
                    }
                });
    }

    /**
     * With skipKnownDevices, stored addresses and their DFU-mode addresses go to the manager as
     * exclusions. Results whose name ends in the serial suffix of a stored device without an
     * address are filtered out, so a serial ending "9F3C" drops a result named "...9f3c".
     */
    public Observable<BaseScanResult> scanForDevices(long timeoutMs, boolean skipKnownDevices, boolean continuousScan) {
        LOG.info("Searching for devices, timeout = {} ms", timeoutMs);
        if (skipKnownDevices) {
            return new UserDeviceDAO().listUserDevices().toList().toObservable()
                    .flatMap(userDevices -> {
                        List<String> knownAddresses = new ArrayList<>();
                        List<String> knownSerialSuffixes = new ArrayList<>();
                        for (UserDevice userDevice : userDevices) {
                            String address = userDevice.getAddress();
                            if (address != null) {
                                knownAddresses.add(address);
                                knownAddresses.add(DfuHelper.incrementAddress(address));
                                continue;
                            }
                            String serialNumber = userDevice.getSerialNumber();
                            knownSerialSuffixes.add(serialNumber.substring(serialNumber.length() - 4).toLowerCase());
                        }
                        return mScribeDeviceManager.scan(timeoutMs, knownAddresses, continuousScan)
                                .filter(result -> {
                                    String name = result.getDeviceName();
                                    return !knownSerialSuffixes.contains(name.substring(name.length() - 4).toLowerCase());
                                });
                    });
        }
        return mScribeDeviceManager.scan(timeoutMs, Collections.emptyList(), continuousScan);
    }

    /**
     * A null device or an empty serial yields an error observable, and the request is not sent.
     */
    public Observable<Response<ScribeConfigResponse>> sendScribeConfigToServer(ServerDevice device) {
        if (device != null && !TextUtils.isEmpty(device.serial)) {
            LOG.info("Updating scribe configs on the server: {}", device);
            return mApiService.updateScribeConfig(device.id, device).subscribeOn(Schedulers.io());
        }
        return Observable.error(new Throwable(String.format(Locale.getDefault(),
                "Failed to generate a scribe config to send to the server, config = %s ", device)));
    }

    public void stopScan() {
        mScribeDeviceManager.stopScan();
    }

    /**
     * The chunk size is 128 when the protocol supports fast sync and the preference is on, or the
     * device's own size when that is supported and positive. For example, a custom size of 64
     * gives 64, and the preference off gives 16. doOnTerminate runs on completion or error, not on
     * dispose. It cancels the sync and, if the app was in the background, disconnects after 1500
     * ms.
     */
    public Observable<SyncProgress> sync(ScribeDevice device) {
        boolean fastSync = RunscribeApp.getGlobalPreferences(getApplicationContext())
                .getBoolean("scribe.prefs.fast_sync", true);
        int chunkSize;
        if (device.getProtocol().supportsFastSync() && fastSync) {
            chunkSize = 128;
            if (device.getProtocol().supportsCustomSyncChunkSize() && device.getSyncChunkSize() > 0) {
                chunkSize = device.getSyncChunkSize();
            }
        } else {
            chunkSize = 16;
        }
        return device.startSync(this, chunkSize).lift(new SaveAndUploadFilesOperator(device, getApplicationContext()))
                .doOnTerminate(() -> {
                    device.cancelSync();
                    if (((RunscribeApp) getApplication()).wasInBackground) {
                        new Handler(getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                LOG.info("The app is in the background and the sync is ended. So, scribe {} will be disconnected",
                                        device.getAddress());
                                device.disconnect();
                            }
                        }, 1500L);
                    }
                });
    }

    /**
     * Permissions are fetched only while the admin is the selected user, because they are stored
     * as the account's set and read by the static permission checks.
     */
    public void updateAccountPermissions() {
        Session session = Session.get();
        if (!session.getSelectedUser().getUserId().equals(session.getAdminUser().getUserId())) {
            LOG.debug("Do not read user permission, selected user is not admin");
            return;
        }
        RunscribeApiManager.getApiService().getAccount().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(new CustomFullObserver<Response<Account>>() {
                    @Override
                    public void onNext(Response<Account> response) {
                        Account account = response.body();
                        if (account != null) {
                            List<String> permissions = account.getPermissions();
                            HashSet<String> permissionSet = new HashSet<>(permissions);
                            SharedPreferences.Editor editor = RunscribeApp
                                    .getGlobalPreferences(getApplicationContext()).edit();
                            editor.putStringSet("scribe.prefs.account_permissions", permissionSet);
                            editor.apply();
                            RunscribeApp.getBus().post(new ProfilePermissionsUpdatedEvent(permissions));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LOG.error("Error reading the account permissions.", e);
                    }
                });
    }

    /**
     * Stores the account type string with no check on which user is selected. A null body changes
     * nothing.
     */
    public void updateAccountType() {
        RunscribeApiManager.getApiService().getAccount().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(new CustomFullObserver<Response<Account>>() {
                    @Override
                    public void onNext(Response<Account> response) {
                        Account account = response.body();
                        if (account != null) {
                            String type = account.getType();
                            SharedPreferences.Editor editor = RunscribeApp
                                    .getGlobalPreferences(getApplicationContext()).edit();
                            editor.putString("scribe.prefs.account_type", type);
                            editor.apply();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LOG.error("Error reading the account type.", e);
                    }
                });
    }

    /**
     * updateDeviceConfig reads this preference, defaulting to true, and applies it only to devices
     * with protocol 2.6 or newer.
     */
    public void updateAutoStartStopRecordingConfig(boolean enabled) {
        SharedPreferences.Editor editor = RunscribeApp.getGlobalPreferences(getApplicationContext()).edit();
        editor.putBoolean("scribe.prefs.auto_start_stop", enabled);
        editor.apply();
        LOG.info("Auto-Start/Stop now is {}. Updating devices", enabled ? "enabled" : "disabled");
        List<ScribeDevice> connectedDevices = listConnectedDevices().toList().blockingGet();
        for (ScribeDevice scribeDevice : connectedDevices) {
            updateDeviceConfig(scribeDevice);
        }
    }

    /**
     * Returns without writing for a null device or a protocol below 3.11. The flags default to on
     * (sent as 1), and the rate value defaults to 8.
     */
    public void updateDebugConfig(ScribeDevice device) {
        if (device == null) {
            LOG.debug("Scribe device is null");
            return;
        }
        if (!device.getProtocol().isAtLeast("3.11")) {
            LOG.debug("Not going to update debug config on device {}, protocol {} < 3.11", device.getSerialNumber(),
                    device.getProtocol().getVersion());
            return;
        }
        String userId = Session.get().getSelectedUser().getUserId();
        UserProfile profile = new UserProfileDAO().findUserProfile(userId).blockingFirst();
        SharedPreferences sessionPreferences = RunscribeApp.getSessionPreferences(getApplicationContext());
        WriteConfigurationCommand command = new WriteConfigurationCommand();
        command.setConfigPoint(43533);
        command.setDistanceMode(profile.getDistanceMode().getCode());
        command.setFitDebug(sessionPreferences.getBoolean("scribe.prefs.debug_data", true) ? 1 : 0);
        command.setRideFit(sessionPreferences.getBoolean("scribe.prefs.ride_fit", true) ? 1 : 0);
        command.setSwingFit(sessionPreferences.getBoolean("scribe.prefs.swing_fit", true) ? 1 : 0);
        command.setRateFit(sessionPreferences.getInt("scribe.prefs.rate_fit", 8));
        device.writeConfiguration(command, false).map(response -> Boolean.TRUE)
                .subscribe(new CustomFullObserver<Boolean>() {
                    @Override
                    public void onError(Throwable e) {
                        LOG.error("Update Debug Config error: ", e);
                    }
                });
    }

    /**
     * Does nothing unless the device is connected. It reads the device's configuration, fills any
     * unknown stored fields from it, and writes back a command built from the stored record, the
     * selected profile, the hardware limits and the preferences. Profile and debug configs are
     * written right after the main write is started, without waiting for it.
     */
    public void updateDeviceConfig(ScribeDevice scribeDevice) {
        UserDeviceDAO dao = new UserDeviceDAO();
        UserDevice userDevice = dao.findUserDevice(scribeDevice.getAddress()).blockingFirst(null);
        if (scribeDevice.getState() == DeviceState.CONNECTED) {
            LOG.info("Update configs on device {}", scribeDevice.getSerialNumber());
            scribeDevice.readConfiguration().flatMap(config -> {
                LOG.info("---------------------------------------------------------------");
                LOG.info("CONFIG ON DEVICE");
                LOG.info("Placement: {} ( 0=Heel, 1=Laces )", config.getMountLocation());
                LOG.info("Side: {} ( 1=RightFoot, 0=LeftFoot )", config.getFoot());
                LOG.info("TimeOut: {}", config.getTimeout());
                LOG.info("StrideRate: {}", config.getStrideRate());
                LOG.info("ScaleFactorA: {}", config.getScaleFactorA());
                LOG.info("ScaleFactorB: {}", config.getScaleFactorB());
                LOG.info("AutoStartStop: {}", config.isAutoStartStop());
                LOG.info("NightModeEnabled: {}", config.isNightModeEnabled());
                LOG.info("---------------------------------------------------------------");
                // Fill in the values that are unknown in the app from the device
                boolean deviceChanged = false;
                // Stored fields that are still unknown (LED color 0, unknown placement or foot)
                // are taken from the device. Any change is saved and uploaded before the write, so
                // device, store and server agree.
                if (userDevice.getLedColor() == 0 && scribeDevice.getProtocol().isAtLeast2_0()) {
                    userDevice.setLedColor(LedColorUtils.getLEDColorKey(config.getLedRed(), config.getLedGreen(),
                            config.getLedBlue()));
                    if (userDevice.getLedColor() != 0) {
                        LOG.info("Updated LED color for scribe {} based on configs: {}", userDevice.getSerialNumber(),
                                userDevice.ledColorString());
                        deviceChanged = true;
                    }
                }
                if (userDevice.getMountLocation() == Placement.UNKNOWN.getValue()) {
                    userDevice.setMountLocation(config.getMountLocation());
                    LOG.info("Updated placement for scribe {} based on configs: {}", userDevice.getSerialNumber(),
                            userDevice.locationString());
                    deviceChanged = true;
                }
                if (userDevice.getMountFoot() == Foot.UNKNOWN.getCode()) {
                    userDevice.setMountFoot(config.getFoot());
                    LOG.info("Updated side for scribe {} based on configs: {}", userDevice.getSerialNumber(),
                            userDevice.footString());
                    deviceChanged = true;
                }
                if (deviceChanged) {
                    dao.insertOrUpdateUserDevice(userDevice).blockingFirst();
                    passiveSendScribeConfigToServer(DeviceConfigurationService.createScribeConfig(userDevice, this));
                }
                // The command starts from the device's current values, so any field not overridden
                // below is written back unchanged.
                WriteConfigurationCommand command = new WriteConfigurationCommand();
                command.setConfigPoint(43524);
                command.setPlacement(config.getMountLocation());
                command.setFoot(config.getFoot());
                command.setTimeout(config.getTimeout());
                command.setStrideRate(config.getStrideRate());
                command.setMinRecordingVoltage(config.getMinRecordingVoltage());
                command.setDeepSleepVoltage(config.getSleepVoltageThreshold());
                command.setScaleFactorA(config.getScaleFactorA());
                command.setScaleFactorB(config.getScaleFactorB());
                command.setAutoStartStop(config.isAutoStartStop());
                command.setNightMode(config.isNightModeEnabled());
                LOG.info("---------------------------------------------------------------");
                LOG.info("CORE DATA - UserDevice");
                LOG.info("Remote ID: {}", userDevice.getRemoteId());
                LOG.info("Name: {}", userDevice.getName());
                LOG.info("Serial#: {}", userDevice.getSerialNumber());
                LOG.info("BT address: {}", userDevice.getAddress());
                LOG.info("FirmwareVer: {}", userDevice.getFirmwareVersion());
                LOG.info("HardwareVer: {}", userDevice.getHardwareVersion());
                LOG.info("Protocol: {}", userDevice.getProtocol());
                LOG.info("BatteryType: {}", userDevice.getBatteryType());
                LOG.info("LastKnownBatteryUsageTime: {}", userDevice.getBatteryUsageTime());
                LOG.info("LastKnownBatteryVoltage: {}", userDevice.getLastKnownVoltage());
                LOG.info("LastKnownBatteryLevel: {}", userDevice.getBatteryLevel());
                LOG.info("LastKnownMemory: {} (used)", userDevice.getStorageUsed());
                LOG.info("Placement: {} ( 0=Heel, 1=Laces )", userDevice.getMountLocation());
                LOG.info("Side: {} ( 0=LeftFoot, 1=RightFoot )", userDevice.getMountFoot());
                LOG.info("---------------------------------------------------------------");
                // The stored placement and foot override the device's values.
                command.setPlacement(userDevice.getMountLocation());
                command.setFoot(userDevice.getMountFoot());
                if (userDevice.getProtocol().isAtLeast2_0()) {
                    int colorHex = LedColorUtils.getColorHex(getApplicationContext(), userDevice.getLedColor(), true);
                    LOG.info("Going to set the default LED color to {}, which translated to RGB of {}",
                            userDevice.getLedColor(), colorHex);
                    command.setLedRed(Color.red(colorHex));
                    command.setLedGreen(Color.green(colorHex));
                    command.setLedBlue(Color.blue(colorHex));
                }
                ConfigurationManager configurationManager = ConfigurationManager.getInstance();
                // Voltage thresholds come from ConfigurationManager for this hardware version and
                // replace the device's own thresholds.
                int minRecordingVoltage = configurationManager.getMinRecordingVoltage(
                        HardwareVersion.fromVersionString(scribeDevice.getHardwareVersion().getVersion()));
                int sleepVoltageThreshold = configurationManager.getSleepVoltageThreshold(
                        HardwareVersion.fromVersionString(scribeDevice.getHardwareVersion().getVersion()));
                LOG.info("---------------------------------------------------------------");
                LOG.info("minRecordingVoltage: {}", minRecordingVoltage);
                LOG.info("sleepVoltageThreshold: {}", sleepVoltageThreshold);
                LOG.info("deviceRecordingTimeout: {}", configurationManager.getDeviceRecordingTimeout());
                LOG.info("---------------------------------------------------------------");
                command.setMinRecordingVoltage(minRecordingVoltage);
                command.setDeepSleepVoltage(sleepVoltageThreshold);
                command.setTimeout(configurationManager.getDeviceRecordingTimeout());
                UserProfile profile = new UserProfileDAO()
                        .findUserProfile(Session.get().getSelectedUser().getUserId()).blockingFirst();
                // Without a profile, the device's stride rate and scale factors are kept.
                if (profile != null) {
                    LOG.info("---------------------------------------------------------------");
                    LOG.info("CORE DATA - UserProfile");
                    LOG.info("StrideRateThreshold: {}", profile.strideRateThreshhold);
                    command.setStrideRate(profile.strideRateThreshhold);
                    double scalingFactor = profile.getScalingFactor(Foot.fromCode(userDevice.getMountFoot()),
                            Placement.fromValue(userDevice.getMountLocation()));
                    // For a fraction n/d, A = n - 1 and B = d - 1. For example, 3/2 gives A = 2
                    // and B = 1.
                    Fraction fraction = new Fraction(scalingFactor);
                    int scaleFactorA = fraction.getNumerator() - 1;
                    int scaleFactorB = fraction.getDenominator() - 1;
                    LOG.info("Scale Factor:   {}", scalingFactor);
                    LOG.info("Scale Factor A: {}", scaleFactorA);
                    LOG.info("Scale Factor B: {}", scaleFactorB);
                    command.setScaleFactorA(scaleFactorA);
                    command.setScaleFactorB(scaleFactorB);
                    LOG.info("---------------------------------------------------------------");
                }
                LOG.info("---------------------------------------------------------------");
                LOG.info("App Preferences");
                // Each preference is written only to protocols that support it: 2.6 for auto
                // start/stop and 3.10 for night mode.
                if (scribeDevice.getProtocol().isAtLeast("2.6")) {
                    boolean autoStartStop = RunscribeApp.getGlobalPreferences(getApplicationContext())
                            .getBoolean("scribe.prefs.auto_start_stop", true);
                    LOG.info("AutoStartStopRecording: {}", autoStartStop ? "true" : "false");
                    command.setAutoStartStop(autoStartStop);
                }
                if (scribeDevice.getProtocol().isAtLeast("3.10")) {
                    boolean nightMode = RunscribeApp.getGlobalPreferences(getApplicationContext())
                            .getBoolean("scribe.prefs.night_mode", false);
                    LOG.info("NightModeEnabled: {}", nightMode ? "true" : "false");
                    command.setNightMode(nightMode);
                }
                LOG.info("---------------------------------------------------------------");
                return scribeDevice.writeConfiguration(command, true);
            }).subscribe(new CustomFullObserver<WriteConfigurationResponse>() {
                @Override
                public void onNext(WriteConfigurationResponse response) {
                    LOG.info("Updated configs on scribe {}", scribeDevice.getSerialNumber());
                }

                @Override
                public void onError(Throwable e) {
                    LOG.error("Error updating configs on scribe {}.", scribeDevice.getSerialNumber(), e);
                }
            });
            updateProfileConfig(scribeDevice);
            updateDebugConfig(scribeDevice);
        }
    }

    /**
     * Stores the preference, then reconfigures every connected device. Only protocol 3.10 or newer
     * receives it.
     */
    public void updateNightModeConfig(boolean enabled) {
        SharedPreferences.Editor editor = RunscribeApp.getGlobalPreferences(getApplicationContext()).edit();
        editor.putBoolean("scribe.prefs.night_mode", enabled);
        editor.apply();
        LOG.info("Night Mode now is {}. Updating devices", enabled ? "enabled" : "disabled");
        List<ScribeDevice> connectedDevices = listConnectedDevices().toList().blockingGet();
        for (ScribeDevice scribeDevice : connectedDevices) {
            updateDeviceConfig(scribeDevice);
        }
    }

    /**
     * The chain is returned unsubscribed, so nothing is sent until the caller subscribes. The
     * admin profile is read with a blocking call.
     */
    public Observable<Boolean> updateUserAcceptedClientLicenseVersion(String version) {
        LOG.info("Updating accepted license version in the user profile. Accepted v{} license agreement", version);
        UserProfileDAO dao = new UserProfileDAO();
        String userId = Session.get().getAdminUser().getUserId();
        UserProfile profile = dao.findUserProfile(userId).blockingFirst();
        profile.setClientDataAgreement(version);
        return RunscribeApiManager.getApiService().updateUserProfile(profile).subscribeOn(Schedulers.io())
                .flatMap(response -> {
                    UserProfile serverProfile = response.body();
                    if (serverProfile != null) {
                        serverProfile.preferredMount = profile.preferredMount;
                        serverProfile.setAdminUser(profile.isAdminUser());
                        serverProfile.setToken(profile.getToken());
                        serverProfile.setEditable(profile.getEditable());
                    }
                    return dao.insertOrUpdateUserProfile(userId, serverProfile)
                            .doOnNext(saved -> RunscribeApp.getBus().post(new UserProfileUpdatedEvent(serverProfile)));
                });
    }

    /**
     * Subscribes itself, so the upload starts immediately and errors are only logged.
     */
    public void updateUserAcceptedLicenseVersion(String acceptedLicense) {
        LOG.info("Updating accepted license version in the user profile. Accepted v{} license agreement",
                acceptedLicense);
        UserProfileDAO dao = new UserProfileDAO();
        String userId = Session.get().getAdminUser().getUserId();
        UserProfile profile = dao.findUserProfile(userId).blockingFirst();
        profile.acceptedLicense = acceptedLicense;
        RunscribeApiManager.getApiService().updateUserProfile(profile).subscribeOn(Schedulers.io())
                .flatMap(response -> {
                    UserProfile serverProfile = response.body();
                    if (serverProfile != null) {
                        serverProfile.preferredMount = profile.preferredMount;
                        serverProfile.setAdminUser(profile.isAdminUser());
                        serverProfile.setToken(profile.getToken());
                        serverProfile.setEditable(profile.getEditable());
                    }
                    return dao.insertOrUpdateUserProfile(userId, serverProfile)
                            .doOnNext(saved -> RunscribeApp.getBus().post(new UserProfileUpdatedEvent(serverProfile)));
                })
                .subscribe(new CustomFullObserver<Boolean>() {
                    @Override
                    public void onError(Throwable e) {
                        LOG.error("Could not retrieve user profile.", e);
                    }

                    @Override
                    public void onNext(Boolean saved) {
                        LOG.info("Profile saved.");
                    }
                });
    }

    /**
     * With false, scribes found only on the server are returned and shown in the detection screen,
     * not saved.
     */
    public Observable<UserProfile> updateUserProfile() {
        return updateUserProfile(false);
    }

    /**
     * Default connect with a custom timeout.
     */
    public Observable<ScribeDevice> connect(String address, long timeoutMs) {
        return connect(address, timeoutMs, false, null, true);
    }

    /**
     * Without an auth token, or within 2000 ms of the last request, it returns the first local
     * profile. For example, calls at 10000 ms and 11500 ms are 1500 ms apart, so the second is
     * answered locally. The timestamp is set before the request, so failed requests also throttle.
     * Any error in the chain resumes with the local profile.
     */
    public Observable<UserProfile> updateUserProfile(boolean saveNewDevices) {
        if (!Session.get().isAuthenticated()) {
            return Observable.error(new NotAuthenticatedException());
        }
        String userId = Session.get().getSelectedUser().getUserId();
        UserProfileDAO dao = new UserProfileDAO();
        Observable<UserProfile> localProfile = dao.findUserProfile(userId);
        String authToken = Session.get().getSelectedUser().getAuthToken();
        if (authToken != null && !authToken.isEmpty()) {
            Date now = new Date();
            if (lastUpdateUserProfile != null && now.getTime() - lastUpdateUserProfile.getTime() <= 2000L) {
                return localProfile.firstElement().toObservable();
            }
            lastUpdateUserProfile = now;
            // Zip pairs the server response with the stored profile, so local-only fields can be
            // copied onto the server copy before it is saved.
            return Observable.zip(mApiService.getUserProfile().subscribeOn(Schedulers.io()), localProfile,
                    (response, profile) -> {
                        UserProfile serverProfile = response.body();
                        if (serverProfile != null) {
                            RunscribeApp.setPreferredUnit(serverProfile.getUnit());
                            serverProfile.preferredMount = profile.preferredMount;
                            serverProfile.setAdminUser(profile.isAdminUser());
                            serverProfile.setToken(profile.getToken());
                            serverProfile.setEditable(profile.getEditable());
                        }
                        return serverProfile;
                    })
                    .flatMap(profile -> dao.insertOrUpdateUserProfile(userId, profile)
                            .doOnNext(saved -> RunscribeApp.getBus().post(new UserProfileUpdatedEvent(profile)))
                            .flatMap(saved -> getUserScribesFromServer(saveNewDevices))
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnNext(newDevices -> {
                                // Scribes on the server that are not stored locally open the
                                // detection screen on the main thread. After that, runners are
                                // refreshed and the saved profile is emitted.
                                if (newDevices != null && newDevices.size() > 0) {
                                    startActivity(DetectedServerDevicesActivity.create(newDevices, this));
                                }
                            })
                            .flatMap(newDevices -> getRunners())
                            .flatMap(runners -> Observable.just(profile)))
                    .onErrorResumeNext(e -> {
                        LOG.warn("Error getting user profile from the server, return local profile instead.", e);
                        return localProfile.firstElement().toObservable();
                    });
        }
        return localProfile.firstElement().toObservable();
    }

    public Observable<ScribeDevice> connect(String address, long timeoutMs, boolean pairDevice, Configuration configuration,
            boolean reconnect) {
        // The minimum protocol for each hardware version is read again on every connect, so
        // configuration changes apply to the next connection.
        ConfigurationManager configurationManager = ConfigurationManager.getInstance();
        Protocol minProtocolV1 = new Protocol(configurationManager.getMinProtocolVersion(HardwareVersion.SCRIBE_HW_V1_0));
        Protocol minProtocolV2 = new Protocol(configurationManager.getMinProtocolVersion(HardwareVersion.SCRIBE_HW_V2_0));
        Protocol minProtocolV3 = new Protocol(configurationManager.getMinProtocolVersion(HardwareVersion.SCRIBE_HW_V3_0));
        Protocol minProtocolV4 = new Protocol(configurationManager.getMinProtocolVersion(HardwareVersion.SCRIBE_HW_V4_0));
        MinProtocolKeeper keeper = new MinProtocolKeeper(minProtocolV1, minProtocolV2, minProtocolV3, minProtocolV4);
        return mScribeDeviceManager.connect(this, address, timeoutMs, pairDevice, configuration, reconnect, keeper);
    }

    /**
     * A 30-second continuous scan that skips devices already stored.
     */
    public Observable<BaseScanResult> scanForDevices() {
        return scanForDevices(SCAN_TIMEOUT, true, true);
    }
}
