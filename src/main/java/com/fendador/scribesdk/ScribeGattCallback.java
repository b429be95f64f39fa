/*
 * Drives a Scribe device from GATT connection to ready state, or to a firmware-upgrade state, and
 * tells a one-shot connection emitter and an event bus about the outcome. On connect it posts
 * service discovery to the main thread, delayed by 10 seconds when the device address is in the
 * manager's pending cache-refresh set. When services are discovered it creates the command
 * executor, which the read and write callbacks then rely on. It reads the device information
 * characteristics and, if any look inconsistent, reads the protocol version over the data pipe
 * instead. A supported protocol leads to writing the configuration, reading device info and
 * calibration settings, and then notification. On disconnect it removes the device from the shared
 * map and cleans it up.
 */
package com.fendador.scribesdk;

import io.reactivex.Emitter;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.fendador.scribesdk.command.ReadConfigurationCommand;
import com.fendador.scribesdk.command.ReadConfigurationResponse;
import com.fendador.scribesdk.command.WriteConfigurationResponse;
import com.fendador.scribesdk.event.ScribeConnectionEvent;
import com.fendador.scribesdk.model.Configuration;
import com.fendador.scribesdk.model.DeviceState;
import com.fendador.scribesdk.model.HardwareVersion;
import com.fendador.scribesdk.model.ScribeDevice;
import com.fendador.scribesdk.model.protocol.MinProtocolKeeper;
import com.fendador.scribesdk.model.protocol.Protocol;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.squareup.otto.Bus;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Custom implementation of GATT callback.
 * Handle connecting and disconnecting events
 */
class ScribeGattCallback extends BluetoothGattCallback {

  /** Logger. */
  private static final Logger LOG = LoggerFactory.getLogger(ScribeGattCallback.class);

  /** Scribe device manager. */
  private final ScribeDeviceManager deviceManager;

  /** Connection observer. */
  private Emitter<? super ScribeDevice> connectionObserver;

  /** Handler to perform manual delays. */
  private Handler handler;

  /** Scribe Device. */
  private ScribeDevice device;

  /** The bluetooth command executor. **/
  private BluetoothCommandExecutor commandExecutor;

  /**
   * Bus that gets a ScribeConnectionEvent on successful connection, firmware-upgrade detection,
   * connection failure and disconnect.
   */
  private Bus connectionListener;

  /**
   * Shared map keyed by device address: an entry is put when the device connects or needs a
   * firmware upgrade, and removed on disconnect.
   */
  private Map<String, ScribeDevice> devices;

  /**
   * When true, the discovery runnable clears the GATT cache through refreshGattCache before
   * calling discoverServices.
   */
  private boolean refreshServicesOnConnect;

  /**
   * Supplies the minimum protocol per hardware version; a null minimum lets any reported version
   * through.
   */
  private MinProtocolKeeper protocolKeeper;

  /**
   * Written to the device once in refreshDevice and set to null after the write emits, so a later
   * refresh writes nothing.
   */
  private Configuration configuration;
  /**
   * Selects the source observable whose items start the write-configuration chain in
   * refreshDevice.
   */
  private boolean skipConfigurationSetup;

  /** Pending delayed service discovery. **/
  private Runnable pendingDiscovery;

  /**
   * One-shot emitter: most outcomes send onNext plus onComplete, or onError, and then set it to
   * null so later outcomes skip it.
   */
  public void setConnectionObserver(Emitter<? super ScribeDevice> o) {
    connectionObserver = o;
  }

  /**
   * The handler is bound to the main looper, so the discovery and disconnect-cleanup runnables run
   * on the main thread.
   */
  public ScribeGattCallback(ScribeDevice dev, Bus connectionListener, Map<String, ScribeDevice> devices,
      ScribeDeviceManager deviceMgr,  boolean refreshServicesOnConnect,
      Configuration configuration, boolean skipConfigurationSetup, MinProtocolKeeper keeper) {
    deviceManager = deviceMgr;
    handler = new Handler(Looper.getMainLooper());
    device = dev;
    this.connectionListener = connectionListener;
    this.devices = devices;
    this.refreshServicesOnConnect = refreshServicesOnConnect;
    this.configuration = configuration;
    this.skipConfigurationSetup = skipConfigurationSetup;
    this.protocolKeeper = keeper;
  }

  /**
   * Notifications go straight to the device; unlike the read and write callbacks, this does not
   * use commandExecutor.
   */
  @Override
  public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    device.handleCharacteristicChanged(characteristic);
  }

  /**
   * commandExecutor is only assigned in onServicesDiscovered, so this and the other read and write
   * callbacks depend on discovery having finished first.
   */
  @Override
  public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    commandExecutor.onCharacteristicRead(characteristic, status);
  }

  @Override
  public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    commandExecutor.onCharacteristicWrite(characteristic, status);
  }

  @Override
  public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
    LOG.info(Constants.LoggingMarker.DEFAULT, "onConnectionStateChanged, status = {}, newState = {}", status, newState);

    if (newState == BluetoothGatt.STATE_CONNECTED) {
      // once Bluetooth connection has succeeded:
      // refresh the gatt cache if required and discover services.
      // setup continues in onServicesDiscovered callback
      LOG.info(Constants.LoggingMarker.DEFAULT, "GATT CONNECTED");
      // The state stays INITIALIZING until refreshDevice sets CONNECTED or
      // handleFirmwareUpgradeRequired sets FIRMWARE_UPGRADE_REQUIRED.
      device.setState(DeviceState.INITIALIZING);

      final Runnable discoverRunnable = new Runnable() {
        @Override
        public void run() {
          if (refreshServicesOnConnect) {
            LOG.info(Constants.LoggingMarker.DEFAULT, "Refreshing services because it is required");
            refreshGattCache(gatt);
          }

          // The boolean only shows whether discovery started; it is logged, and the setup
          // continues in onServicesDiscovered.
          boolean discovered = gatt.discoverServices();
          LOG.info(Constants.LoggingMarker.DEFAULT, "Discovery of the Bluetooth Services has begun: {}", discovered);

          device.setGatt(gatt);
        }
      };

      // An address lands in this set when reading device info over the data pipe fails, so only
      // the next connection after such a failure waits for the cache refresh.
      HashSet<String> pairingDevices = deviceManager.getPendingCacheRefreshDevices();
      if (pairingDevices.contains(device.getAddress())) {
        LOG.warn("Discover services in 10 seconds because waiting for Bluetooth cache refresh");

        // Kept so a disconnect before the 10-second delay ends can cancel the discovery.
        pendingDiscovery = discoverRunnable;

        // Delay service discovery while the Bluetooth cache is refreshed.
        // Use handler delayed runnable because this task can be canceled before execution
        handler.postDelayed(discoverRunnable, 10000);

        // Removing the address makes the delay apply to one connection only.
        pairingDevices.remove(device.getAddress());
      } else {
        handler.post(discoverRunnable);
      }
    } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
      // on disconnect clean up the device and notify listeners
      LOG.info(Constants.LoggingMarker.DEFAULT, "GATT DISCONNECTED {}", gatt.getDevice().getAddress());
      // Cancels a still-pending delayed discovery so it does not call discoverServices on a
      // connection that has already closed.
      if(pendingDiscovery != null){
        LOG.info(Constants.LoggingMarker.DEFAULT,"Remove delayed runnable");
        handler.removeCallbacks(pendingDiscovery);
        pendingDiscovery = null;
      }
      // Cleanup order: drop the device from the shared map, clean up the device, tell the manager,
      // then post the bus event.
      handler.post(new Runnable() {
        @Override public void run() {
          LOG.info(Constants.LoggingMarker.DEFAULT, "Device has been disconnected.  Cleaning up.");
          devices.remove(device.getAddress());
          device.cleanUp();
          deviceManager.onDeviceDisconnected(device.getAddress());
          connectionListener.post(new ScribeConnectionEvent(device));
        }
      });
    }
  }

  /**
   * Descriptor results, like characteristic results, go to the executor created in
   * onServicesDiscovered.
   */
  @Override
  public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    commandExecutor.onDescriptorRead(descriptor, status);
  }

  @Override
  public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    commandExecutor.onDescriptorWrite(descriptor, status);
  }

  @Override
  @SuppressWarnings({"InnerClassMayBeStatic","ConstantConditions"})
  public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
    // One-element array so the anonymous stages can set the flag; all three flatMap stages and the
    // final subscriber share it.
    final boolean[] needsRefresh = { false };
    // A failed discovery status is only logged; the connection observer gets no signal on this
    // path.
    if (status == BluetoothGatt.GATT_SUCCESS) {
      LOG.info(Constants.LoggingMarker.DEFAULT, "Services discovered.");
      List<BluetoothGattService> services = gatt.getServices();

      for (BluetoothGattService service : services) {
        LOG.info(Constants.LoggingMarker.DEFAULT, "\tService: " + service.getUuid().toString());
      }

      // The executor is created only now that services are known, and it is installed on the
      // device before the device information reads below.
      commandExecutor = BluetoothCommandExecutor.create(gatt, device);
      device.setCommandExecutor(commandExecutor);

      // If the device information service has a software revision characteristic, the three-read
      // check runs; otherwise the device is treated as hardware V1.0 that needs a firmware
      // upgrade.
      if(hasSoftwareRevision(gatt)){
          device.readManufacturerName().flatMap(new Function<String, ObservableSource<String>>() {
            @Override
            public ObservableSource<String> apply(final String manufacturer) throws Exception {
              // An empty or null manufacturer, or a hardware version the device has not resolved,
              // marks the info as inconsistent; the chain still goes on to the hardware revision.
              if(manufacturer == null  || manufacturer.isEmpty() || device.getHardwareVersion() == null){
                needsRefresh[0] = true;
              }
              return device.readHardwareRevision();
            }
          }).flatMap(new Function<String, ObservableSource<String>>() {
            @Override
            public ObservableSource<String> apply(final String hardware_version) throws Exception {
              // The revision must have at least 14 characters, and its last four must match the
              // device name's last four, ignoring case. For example, a revision ending "AB12"
              // matches a name ending "ab12". A null name skips the match.
              if(hardware_version == null || hardware_version.length() < 14){
                needsRefresh[0] = true;
              } else {
                String current = device.getName();
                if(current != null){
                  String currentApex = hardware_version.substring(hardware_version.length() - 4).toLowerCase();
                  if(current.length() < 4 || !current.substring(current.length() - 4).toLowerCase().equals(currentApex)){
                    needsRefresh[0] = true;
                  }
                }
              }
              return device.readSoftwareRevision();
            }
          }).flatMap(new Function<String, ObservableSource<String>>() {
            @Override
            public ObservableSource<String> apply(final String software_revision) throws Exception {
              // The software revision must hold a dash, and both halves need a major and a minor.
              // For example, "3.9-1.2" passes; "3-1.2" fails because "3" has no dot, so Version
              // leaves major null.
              if(software_revision == null || software_revision.isEmpty() || !software_revision.contains("-")){
                needsRefresh[0] = true;
              } else {
                String[] versions = software_revision.split("-");

                VersionUtil.Version version = new VersionUtil.Version(versions[0]);

                if(version.getMajor() == null || version.getMinor() == null){
                  needsRefresh[0] = true;
                }

                version = new VersionUtil.Version(versions[1]);

                if(version.getMajor() == null || version.getMinor() == null){
                  needsRefresh[0] = true;
                }
              }
              // With the flag set, the data pipe is opened and the protocol version comes from
              // readDeviceInfoFromService. On error, the cache is refreshed and the address
              // queued, and the error still reaches the subscriber's onError.
              if(needsRefresh[0]){
                LOG.warn("Some of DIS characteristics are incorrect, try to read them from RS service");
                return device.openDataPipe().flatMap(new Function<Boolean, ObservableSource<String>>() {
                  @Override
                  public ObservableSource<String> apply(Boolean aBoolean) throws Exception {
                    return readDeviceInfoFromService()
                      .doOnError(new Consumer<Throwable>() {
                        @Override public void accept(Throwable throwable) throws Exception {
                          LOG.error("Error reading device info from RS service. Refresh cache");
                          deviceManager.refreshGattCache(gatt);
                          deviceManager.getPendingCacheRefreshDevices().add(device.getAddress());
                        }
                      });
                  }
                });
              }
              // Otherwise the part before the first dash is the protocol version, e.g. "3.9" from
              // "3.9-1.2".
              return Observable.just(software_revision.split("-")[0]);
            }
          }).subscribeOn(AndroidSchedulers.mainThread())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new CustomFullObserver<String>(){
            @Override
            public void onNext(String version) {
              LOG.info(Constants.LoggingMarker.DEFAULT, "Scribe has protocol version: {}", version);
              // If needsRefresh is set, the pipe was already opened above, so refreshDevice runs
              // at once; otherwise startListeningDataPipe opens the pipe first.
              if (isProtocolSupported(version, device.getHardwareVersion())) {
                if(needsRefresh[0]) {
                    refreshDevice();
                } else {
                  startListeningDataPipe();
                }
              } else {
                LOG.warn("Protocol version is less than required -- scribe requires firmware update!");
                handleFirmwareUpgradeRequired();
              }
            }
            @Override
            public void onError(Throwable e) {
              // On this path the observer gets the error but is not set to null.
              LOG.error("Error reading characteristic. Error: ", e);
              if (connectionObserver != null) {
                connectionObserver.onError(e);
              }
            }
          });
      } else {
        LOG.warn("Services less than required -- device requires firmware upgrade!");
        // A device without the software revision characteristic is recorded as hardware V1.0.
        device.setHardwareVersion(HardwareVersion.SCRIBE_HW_V1_0);
        handleFirmwareUpgradeRequired();
      }
    } else {
      LOG.warn("Invalid service discovered status: {}", status);
    }
  }

  /**
   * Runs the configuration write, then readDeviceInfo, on the io scheduler. Success marks the
   * device CONNECTED, stores it, reads calibration settings on protocol 3.5 or later, and then
   * calls notifyConnected. A failed calibration read still completes the connection.
   */
  private void refreshDevice() {
    LOG.debug(Constants.LoggingMarker.DEFAULT,"Refresh device");
    // Write configuration on device
    // Get device information after writing the configuration

    Observable<?> write = skipConfigurationSetup ? device.fetchConfiguration() : Observable.just(new Object());
    write
      .flatMap(new Function<Object, ObservableSource<WriteConfigurationResponse>>() {
        @Override public ObservableSource<WriteConfigurationResponse> apply(Object o) throws Exception {
          return writeConfiguration(o);
        }
      }).flatMap(new Function<WriteConfigurationResponse, ObservableSource<ScribeDevice>>() {
        @Override public ObservableSource<ScribeDevice> apply(WriteConfigurationResponse writeConfigurationResponse) throws Exception {
          return refreshDeviceInfo(writeConfigurationResponse);
        }
      })
      .subscribeOn(Schedulers.io())
      .subscribe(new CustomFullObserver<ScribeDevice>() {
          @Override public void onNext(final ScribeDevice connectedDevice) {
            LOG.info(Constants.LoggingMarker.DEFAULT, "The pipe has been opened for device {}. Connection complete",
                device.getAddress());
            // Uses the device emitted by readDeviceInfo for the state, the map entry and the rest
            // of setup.
            connectedDevice.setState(DeviceState.CONNECTED);
            devices.put(connectedDevice.getAddress(), connectedDevice);

            LOG.info(Constants.LoggingMarker.DEFAULT, "ScribeDevice: {} connected", connectedDevice.getName());

            // read calibrate type from device config
            if (connectedDevice.getProtocol().isAtLeast3_5()) {
              // Calibration type is read on protocol 3.5 and later; menu and sequence are read
              // only from 3.9.
              Observable<ReadConfigurationResponse> observable =
                  connectedDevice.sendReadConfiguration(new ReadConfigurationCommand(43531));
              observable.subscribe(new CustomFullObserver<ReadConfigurationResponse>() {
                @Override public void onNext(ReadConfigurationResponse readConfigurationResponse) {
                  connectedDevice.setCalibrationType(readConfigurationResponse.getCalibrationType());
                  // read calibrate values
                  if (connectedDevice.getProtocol().isAtLeast3_9()) {
                    connectedDevice.setCalibrationMenu(readConfigurationResponse.getCalibrationMenu());
                    connectedDevice.setCalibrationSeq(readConfigurationResponse.getCalibrationSeq());
                  }
                  notifyConnected(connectedDevice);
                }

                @Override public void onError(Throwable throwable) {
                  LOG.error("Error reading calibration type config.", throwable);
                  // continue with the connection anyway
                  notifyConnected(connectedDevice);
                }
              });
            } else {
              notifyConnected(connectedDevice);
            }
          }

          @Override
          public void onError(Throwable throwable) {
            LOG.error("Error connecting device. ", throwable);

            // On failure the observer gets the error and is cleared. The bus gets an event,
            // carrying the device in its current state.
            if (connectionObserver != null) {
              connectionObserver.onError(throwable);
              connectionObserver = null;
            }
            if (connectionListener != null) {
              connectionListener.post(new ScribeConnectionEvent(device));
            }
          }
        }
      );
  }

  /**
   * Calls BluetoothGatt's non-public "refresh" method through reflection. getMethod throws rather
   * than returning null when the method is absent; that, and any failure while invoking it, is
   * caught and logged, and the result is only logged.
   */
  private void refreshGattCache(BluetoothGatt gatt) {
    try {
      Method refreshMethod = gatt.getClass().getMethod("refresh");
      if(refreshMethod != null) {
        boolean success = (Boolean)refreshMethod.invoke(gatt);
        LOG.info(Constants.LoggingMarker.DEFAULT, "Refreshing device cache result: {}", success);
      }
    } catch (Exception e) {
      LOG.error("An exception occurred while refreshing device", e);
    }
  }

  /**
   * True only when both the device information service and its software revision characteristic
   * exist.
   */
  private boolean hasSoftwareRevision(final BluetoothGatt gatt) {
    LOG.debug("Attempting to discover if scribe has software revision in device information service");

    boolean hasServiceAndCharacteristic = false;
    BluetoothGattService deviceInformationService = gatt.getService(Constants.DEVICE_INFORMATION_SERVICE_UUID);
    if (deviceInformationService != null) {
      if (deviceInformationService.getCharacteristic(Constants.SOFTWARE_REVISION_UUID) != null) {
        hasServiceAndCharacteristic = true;
      }
    }

    LOG.info(Constants.LoggingMarker.DEFAULT, "Has software revision: {}", hasServiceAndCharacteristic);
    return hasServiceAndCharacteristic;
  }

  /**
   * A null version is unsupported; a hardware version with no minimum is supported; otherwise the
   * reported version must be at least the minimum. The local "device" hides the field.
   */
  private boolean isProtocolSupported(final String version,
      final HardwareVersion hardwareVersion) {
    if (version == null) {
      return false;
    }

    Protocol minimum = protocolKeeper.protocolFor(hardwareVersion);
    if (minimum == null) {
      return true;
    }

    Protocol device = new Protocol(version);

    return device.isAtLeast(minimum.getVersion());
  }

  private void clearConfiguration(WriteConfigurationResponse res) throws Exception {
    configuration = null;
  }

  /**
   * With a configuration set, the write response is passed on after the configuration is cleared.
   * Without one, a response built from a new five-byte array is emitted, so the chain still
   * reaches refreshDeviceInfo exactly once.
   */
  private ObservableSource writeConfiguration(Object o) throws Exception {
    if (configuration != null) {
      LOG.info(Constants.LoggingMarker.DEFAULT, "Setting the device configuration. {}", configuration);
      return device.writeConfiguration(configuration)
        .doOnNext(new Consumer<WriteConfigurationResponse>() {
          @Override public void accept(WriteConfigurationResponse res) throws Exception {
            clearConfiguration(res);
          }
        });
    } else {
      LOG.info(Constants.LoggingMarker.DEFAULT, "No configuration to set");
      return Observable.just(new WriteConfigurationResponse(new byte[5]));
    }
  }

  /**
   * The write response is ignored; the device info read is what the chain emits.
   */
  private ObservableSource refreshDeviceInfo(WriteConfigurationResponse res) throws Exception {
    LOG.info(Constants.LoggingMarker.DEFAULT, "Refreshing device info");
    return device.readDeviceInfo();
  }

  /**
   * The emitter is completed and then set to null, so repeat calls only post the bus event.
   */
  private void notifyConnected(ScribeDevice connectedDevice) {
    if (connectionObserver != null) {
      connectionObserver.onNext(connectedDevice);
      connectionObserver.onComplete();
      connectionObserver = null;
    }

    if (connectionListener != null) {
      connectionListener.post(new ScribeConnectionEvent(connectedDevice));
    }
  }

  /**
   * The device is stored with the upgrade state, and the observer gets it through onNext and
   * onComplete, not through an error.
   */
  private void handleFirmwareUpgradeRequired() {
    device.setState(DeviceState.FIRMWARE_UPGRADE_REQUIRED);
    devices.put(device.getAddress(), device);
    if (connectionObserver != null) {
      connectionObserver.onNext(device);
      connectionObserver.onComplete();
      connectionObserver = null;
    }
    connectionListener.post(new ScribeConnectionEvent(device));
  }

  private void startListeningDataPipe() {
    // The refresh starts 2 seconds after the pipe opens. An error opening the pipe is logged
    // and passed to the observer.
    device.openDataPipe().delay(2, TimeUnit.SECONDS).subscribe(new CustomFullObserver<Boolean>() {
      @Override
      public void onError(Throwable e) {
        LOG.error("Error start listening to data pipe.", e);
        if (connectionObserver != null) {
          connectionObserver.onError(e);
          connectionObserver = null;
        }
      }

      @Override
      public void onNext(Boolean start) {
        // The emitted Boolean is ignored; any emission starts the refresh.
        refreshDevice();
      }
    });
  }

  /**
   * The firmware version read comes first and its value is unused; the protocol version from the
   * version configuration read is what this emits.
   */
  private Observable<String> readDeviceInfoFromService() {
    return device.readFirmwareVersion()
      .flatMap(new Function<String, ObservableSource<String>>() {
        @Override
        public ObservableSource<String> apply(String fwVersion) throws Exception {
          return device.readVersionConfiguration().flatMap(new Function<ReadConfigurationResponse, ObservableSource<String>>() {
            @Override
            public ObservableSource<String> apply(ReadConfigurationResponse readConfigurationResponse) throws Exception {
              return Observable.just(readConfigurationResponse.getProtocolVersion());
            }
          });
        }
      });
  }
}
