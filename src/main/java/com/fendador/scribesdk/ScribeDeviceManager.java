/*
 * Manages Scribe devices over Bluetooth LE: connecting, disconnecting, listing and scanning.
 * connect() returns an Observable that, on subscription, does one of three things: it reuses a
 * device already in connectedDevices, refuses a second attempt for an address already in
 * connectingDevices, or creates a ScribeDevice and opens its GATT on the main looper. That GATT
 * gets a ScribeGattCallback which receives the connectedDevices map and this manager.
 * connectingDevices holds each device from the start of a connect until disconnect(),
 * disconnectAll(), a connect error or onDeviceDisconnected() removes it, and it is the only map
 * the disconnect methods act on. Scanning is delegated to a DeviceScanner, and excluded addresses
 * are filtered out here.
 */
package com.fendador.scribesdk;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import com.fendador.scribesdk.event.ConnectionTimeoutEvent;
import com.fendador.scribesdk.model.Configuration;
import com.fendador.scribesdk.model.ScribeDevice;
import com.fendador.scribesdk.model.protocol.MinProtocolKeeper;
import com.fendador.scribesdk.scanner.BaseScanResult;
import com.fendador.scribesdk.scanner.DeviceScanner;
import com.fendador.scribesdk.scanner.DeviceScannerFactory;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.squareup.otto.Bus;

/**
 * <p>
 * Manager class that is responsible for helping to manage the bluetooth connections to Scribe devices.
 */

public class ScribeDeviceManager {

    private static final Logger logger = LoggerFactory.getLogger(ScribeDeviceManager.class);
    private final BluetoothAdapter bluetoothAdapter;
    private final BluetoothManager bluetoothManager;
    private SharedPreferenceDeviceStore<String, ScribeDevice> deviceStore;
    private Bus eventBus;
    private final DeviceScanner scanner;
    /** Contains all connected Scribe devices */
    private Map<String, ScribeDevice> connectedDevices = new ConcurrentHashMap<>();
    /** Addresses of devices whose GATT cache is refreshed on connect */
    private HashSet<String> refreshAddresses = new HashSet<>();
    /** Used for temporary capturing if device is being in connecting state */
    private Map<String, ScribeDevice> connectingDevices = new ConcurrentHashMap<>();

    /**
     * The adapter and manager come from the BLUETOOTH_SERVICE system service, and stored devices
     * live in the private "Scribe" shared-preferences file through ScribeDeviceStore.
     */
    public ScribeDeviceManager(Context appContext, Bus eventBus) {
        this.eventBus = eventBus;
        bluetoothManager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        scanner = DeviceScannerFactory.create(eventBus);
        deviceStore = new ScribeDeviceStore(appContext.getSharedPreferences("Scribe",
                Context.MODE_PRIVATE));
    }

    /**
     * Asks the system BluetoothManager rather than the local maps, so a device can sit in
     * connectedDevices yet fail this check once its link drops.
     */
    private boolean isConnected(ScribeDevice scribeDevice) throws Exception{
        return getConnectionState(scribeDevice.getAddress()) == BluetoothGatt.STATE_CONNECTED;
    }

    /**
     * timeout is in milliseconds and covers the whole subscription. On any error, doOnError
     * disconnects the device picked here, and a TimeoutException also posts
     * ConnectionTimeoutEvent. This path always connects with autoConnect false. The
     * already-connecting case completes without an item, so subscribers must allow an empty
     * result.
     */
    public Observable<ScribeDevice> connect(final Context context, final String btAddress,
                                     final long timeout, final boolean refreshServicesOnConnect,
                                     final Configuration configuration,
                                     final boolean skipConfigurationSetup,
                                     final MinProtocolKeeper minProtocolKeeper) {

        final String address = btAddress;
        // A one-element array lets the subscribe body, which runs later, hand the ScribeDevice it
        // picks or creates to the doOnError consumer; it stays null when subscribe completes
        // without a device.
        ScribeDevice[] currentDevice = new ScribeDevice[1];
        final ScribeDevice[] devices = currentDevice;

        return Observable.create(new ObservableOnSubscribe<ScribeDevice>() {
            @Override
            public void subscribe(ObservableEmitter<ScribeDevice> observer) throws Exception {
                // if already connected, return that device in the observer
                if (connectedDevices.containsKey(btAddress)) {
                    // Emits the existing instance and completes, so no new GATT connection is
                    // opened and refreshServicesOnConnect and configuration are not applied.
                    logger.info(Constants.LoggingMarker.rsdkMarker, "Device already connected {}", btAddress);
                    ScribeDevice device = connectedDevices.get(btAddress);
                    devices[0] = device;
                    observer.onNext(device);
                    observer.onComplete();
                }
                // if already connecting, just complete the observer.
                else if (connectingDevices.containsKey(btAddress)) {
                    // Completes with no item; the caller gets an empty stream rather than an
                    // error, and the timeout cannot fire because the stream has already ended.
                    logger.warn("Device is already connecting {}", btAddress);
                    observer.onComplete();
                }
                // otherwise
                else {

                    // The connection state read next only feeds the log lines below and does not
                    // change which path is taken.
                    BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(btAddress);
                    // print out bluetooth device state...
                    final int state = bluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT);


                    switch (state) {
                        case BluetoothProfile.STATE_CONNECTED:
                            logger.info(Constants.LoggingMarker.rsdkMarker,"{}: Device state is connected", btAddress);
                            break;
                        case BluetoothGatt.STATE_CONNECTING:
                            logger.info(Constants.LoggingMarker.rsdkMarker, "{}: Device state is connecting", btAddress);
                            break;
                        case BluetoothGatt.STATE_DISCONNECTED:
                            logger.info(Constants.LoggingMarker.rsdkMarker, "{}: Device state disconnected", btAddress);
                            break;
                        case BluetoothProfile.STATE_DISCONNECTING:
                            logger.info(Constants.LoggingMarker.rsdkMarker,"{}: Device state disconnecting", btAddress);
                            break;
                    }

                    // create new scribe device
                    final ScribeDevice device = new ScribeDevice(eventBus, bluetoothDevice);
                    // putIfAbsent closes the race between the containsKey check above and this
                    // insert. If another subscription registered the same address in between, this
                    // one completes empty and its new ScribeDevice is dropped without connecting.
                    if (connectingDevices.putIfAbsent(btAddress, device) != null) {
                        logger.warn("Device is already connecting {}", btAddress);
                        observer.onComplete();
                        return;
                    }
                    devices[0] = device;

                    logger.info(Constants.LoggingMarker.rsdkMarker, "Device not connected... connecting...with autoconnect false");

                    // The emitter goes on to the ScribeGattCallback, so this subscribe body emits
                    // nothing on this path itself.
                    connectGatt(context, address, bluetoothDevice, device, observer, false,
                            refreshServicesOnConnect, configuration, skipConfigurationSetup, minProtocolKeeper);

                }

            }
        }).timeout(timeout, TimeUnit.MILLISECONDS)
          .observeOn(AndroidSchedulers.mainThread())
          .doOnError(new Consumer<Throwable>() {
              @Override
              public void accept(Throwable throwable) throws Exception {
                  // if scribe device exists, disconnect
                  ScribeDevice device = devices[0];
                  // Cleans up only when a device was picked: it disconnects the device and drops
                  // the address from connectingDevices so that a later connect() can try again.
                  if (device != null) {
                      device.disconnect();
                      logger.debug("connect: Remove device from GATT list: {}", address);
                      connectingDevices.remove(address);
                  }
                  // Only a timeout posts ConnectionTimeoutEvent; other errors reach the subscriber
                  // with no event on the bus.
                  if (throwable instanceof TimeoutException) {
                      eventBus.post(new ConnectionTimeoutEvent(address));
                  }

              }
          });
    }


    /**
     * Every option given to connect() is passed unchanged to ScribeGattCallback together with the
     * emitter; autoConnect is the only extra setting decided by the caller of this method.
     */
    private void connectGatt(final Context context, final String btAddress, final BluetoothDevice btDevice,
                             final ScribeDevice scribeDevice, final ObservableEmitter<? super ScribeDevice> observer,
                             final boolean autoConnect, final boolean refreshServicesOnConnect,
                             final Configuration configuration,
                             final boolean skipConfigurationSetup,
                             final MinProtocolKeeper minProtocolKeeper) {

        // The message is logged at info level, but only when debug logging is enabled.
        if (logger.isDebugEnabled()) {
            logger.info(Constants.LoggingMarker.rsdkMarker,"Initiating connect to device with address {}, autoConnect: {}", btAddress, autoConnect);
        }
        // The connect is posted to the main looper, so this method returns before any GATT exists.
        // The connectingDevices entry is added in connect before this call, but its GATT is set
        // only when the runnable runs.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // This method must be called on the main Application thread.
                logger.debug("Making sure the connect is made on the main thread");
                // Each connection gets its own callback, holding the shared connectedDevices map
                // and this manager.
                ScribeGattCallback gattCallback = new ScribeGattCallback(scribeDevice, eventBus, connectedDevices, ScribeDeviceManager.this, refreshServicesOnConnect, configuration, skipConfigurationSetup, minProtocolKeeper);
                gattCallback.setConnectionObserver(observer);

                BluetoothGatt gatt = btDevice.connectGatt(context, autoConnect, gattCallback);

                // Used to refresh the GATT cache of devices
                if (refreshAddresses.contains(btDevice.getAddress())) {
                    // Runs right after connectGatt, only for addresses a caller has added to
                    // refreshAddresses. Nothing here removes the address, so the refresh repeats
                    // on every later connect of that device.
                    refreshGattCache(gatt);
                }

                scribeDevice.setGatt(gatt);

                logger.debug("PUT device to GATT list: {}", btAddress);
                // Puts back the same ScribeDevice that connect() already registered, now with its
                // GATT set; if a disconnect or error removed the entry in the meantime, this adds
                // it again.
                connectingDevices.put(btAddress,scribeDevice);
            }
        });

    }

    /**
     * Returns true after disconnecting and removing a device in connectingDevices. Returns false
     * for a null or unknown address, including one present only in connectedDevices.
     */
    public boolean disconnect(String address) {

        if (address == null ) {
            logger.warn("Attempt to disconnect device with null address");
            return false;
        }

        if (connectingDevices.containsKey(address)) {
            connectingDevices.get(address).disconnect();
            logger.debug("disconnect: Remove device from GATT list: {}", address);
            connectingDevices.remove(address);
            return true;
        }
        else {
            return false;
        }

    }


    public void disconnectAll() {

        logger.info(Constants.LoggingMarker.rsdkMarker, "Disconnecting all devices");

        // Removing entries while iterating a ConcurrentHashMap key set is allowed and throws no
        // ConcurrentModificationException; the null check covers an entry removed by another
        // thread after its key was seen.
        for (String key : connectingDevices.keySet()) {
            ScribeDevice device = connectingDevices.get(key);
            if (device != null) {
                // A syncing device stays connected and stays in connectingDevices.
                if (device.isSyncing()) {
                    logger.info(Constants.LoggingMarker.rsdkMarker, "Not going to disconnect device with address {} because we are currently syncing it", device.getAddress());
                    continue;
                }
                logger.info(Constants.LoggingMarker.rsdkMarker, "Disconnecting {}", device.getAddress());
                device.disconnect();
                logger.debug("disconnectAllDevices: Remove device from GATT list: {}", key);
                connectingDevices.remove(key);
            }
        }


    }

    public ScribeDevice getConnectedDevice(String macAddress) {
        return connectedDevices.get(macAddress);
    }


    /**
     * Returns the system's GATT profile state for the address, one of the BluetoothProfile STATE_
     * constants, independent of this manager's maps.
     */
    public int getConnectionState(String btDeviceAddress) {
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(btDeviceAddress);
        return bluetoothManager.getConnectionState(device, BluetoothGatt.GATT);
    }

    /**
     * Returns the live set, not a copy; adding an address to it makes connectGatt refresh that
     * device's GATT cache on connect.
     */
    public HashSet<String> getPendingCacheRefreshDevices() {
        return refreshAddresses;
    }

    public Collection<ScribeDevice> getPairedDevices() {
        return deviceStore.values();
    }

    public DeviceScanner.State getScannerState() {
        return scanner.getState();
    }

    /**
     * Checks only membership in connectedDevices; unlike the private overload, it does not ask the
     * system for the link state.
     */
    public boolean isConnected(String macAddress) {
        return this.connectedDevices.containsKey(macAddress);
    }

    public Observable<ScribeDevice> getConnectedDevices() {
        ScribeDeviceManager manager = this;

        // Iterates connectedDevices when subscribed and keeps only the devices the
        // BluetoothManager still reports as STATE_CONNECTED.
        return Observable.fromIterable(connectedDevices.values())
                .filter(scribeDevice -> manager.isConnected(scribeDevice));

    }

    public Observable<ScribeDevice> listConnectedDevicesNeedingDMPCalibration() {

        // Starts from getConnectedDevices and keeps the devices whose DMP is not calibrated.
        return getConnectedDevices().filter(new Predicate<ScribeDevice>() {
            @Override
            public boolean test(ScribeDevice device) throws Exception {
                return !device.isDmpCalibrated();
            }
        });
    }


    /**
     * Only forgets the device in connectingDevices; it neither disconnects it nor touches
     * connectedDevices.
     */
    public void onDeviceDisconnected(String macAddress) {
        logger.trace("onGattDisconnected: Remove device from GATT list: {}", macAddress);
        connectingDevices.remove(macAddress);
    }

    /**
     * Triggers a cache refresh to be performed for the target device
     *
     * @param gatt the target device
     * @return true if successful, false otherwise
     */
    public boolean refreshGattCache(BluetoothGatt gatt) {

        if (gatt == null) {
            logger.error("Error refreshing Bluetooth cache because GATT is null");
            return false;
        }

        // Force service discovery
        logger
                .info(Constants.LoggingMarker.rsdkMarker,"Refresh Bluetooth cache for device {}", gatt.getDevice().getName());
        try {

            // refresh is a hidden BluetoothGatt method reached through reflection. getMethod
            // throws when the method does not exist, and that or any invoke failure falls to the
            // catch and yields false.
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                boolean success = (Boolean) refresh.invoke(gatt);
                logger.info(Constants.LoggingMarker.rsdkMarker,"Bluetooth cache refreshed: {}", (success ? "YES" : "NO"));
                return success;
            }

        } catch (Exception e) {
            logger.error("An exception occurred while refreshing device BLE cache. Error: {}",  e);
        }

        return false;
    }

    /**
     * excludedAddresses must not be null, since it is read in the debug log and in every filter
     * call; scanPeriod and needRecord go unchanged to the scanner.
     */
    public Observable<BaseScanResult> scan(final long scanPeriod, final List<String> excludedAddresses,
                                    final boolean needRecord){

        if (logger.isDebugEnabled()) {
            logger
                    .debug("Scanning excluding addresses {}",
                            Arrays.toString(excludedAddresses.toArray(new String[excludedAddresses.size()])));
        }
        return scanner.scan(scanPeriod, needRecord)
                .filter(new Predicate<BaseScanResult>() {
                    @Override
                    public boolean test(BaseScanResult scanResult) throws Exception {
                        // Skip devices whose address is excluded
                        if (excludedAddresses.contains(scanResult.getDeviceAddress())) {
                            logger.debug("Found device: {}, but it is excluded. (probably  already paired).",
                                    scanResult.getDeviceAddress());
                            return false;
                        }
                        return true;

                    }
                });
    }

    public void stopScan() {
        scanner.stop();
    }
}
