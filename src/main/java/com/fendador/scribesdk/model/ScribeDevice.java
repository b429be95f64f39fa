/*
 * Models one Scribe BLE device. Command methods hand commands to a BluetoothCommandExecutor and
 * return RxJava observables that wait for the matching reply. Replies arrive only through
 * handleCharacteristicChanged, which parses data-characteristic notifications and pushes them into
 * the shared responses subject. Each waiting method attaches to that subject before it sends its
 * command, then filters by command type (for configuration, also by config point) and ends after
 * one reply, a terminal status or a timeout. Status and configuration replies are copied into this
 * object's fields, and the protocol and hardware version read from the device select command
 * variants and feature checks. setCommandExecutor must be called before any command is subscribed,
 * and state changes reach java.util.Observable observers through setState and cleanUp.
 */
package com.fendador.scribesdk.model;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fendador.scribesdk.BluetoothCommandExecutor;
import com.fendador.scribesdk.ByteUtils;
import com.fendador.scribesdk.Constants;
import com.fendador.scribesdk.CustomFullObserver;
import com.fendador.scribesdk.command.AnnotateFileCommand;
import com.fendador.scribesdk.command.AnnotateFileResponse;
import com.fendador.scribesdk.command.DefaultLedResponse;
import com.fendador.scribesdk.command.DfuCommand;
import com.fendador.scribesdk.command.DisplayLed1xCommand;
import com.fendador.scribesdk.command.DisplayLed2xCommand;
import com.fendador.scribesdk.command.DisplayLedResponse;
import com.fendador.scribesdk.command.EraseFilesCommand;
import com.fendador.scribesdk.command.EraseFilesResponse;
import com.fendador.scribesdk.command.FileDataCommand;
import com.fendador.scribesdk.command.FileDataResponse;
import com.fendador.scribesdk.command.FileInfoCommand;
import com.fendador.scribesdk.command.FileInfoResponse;
import com.fendador.scribesdk.command.FileListCommand;
import com.fendador.scribesdk.command.FileListResponse;
import com.fendador.scribesdk.command.GetDefaultLedCommand;
import com.fendador.scribesdk.command.PerformCalibrationCommand;
import com.fendador.scribesdk.command.PerformCalibrationResponse;
import com.fendador.scribesdk.command.PerformDiagnosticsCommand;
import com.fendador.scribesdk.command.PerformDiagnosticsResponse;
import com.fendador.scribesdk.command.PollingMPUCommand;
import com.fendador.scribesdk.command.PollingMPUResponse;
import com.fendador.scribesdk.command.ReadCharacteristicCommand;
import com.fendador.scribesdk.command.ReadConfigurationCommand;
import com.fendador.scribesdk.command.ReadConfigurationResponse;
import com.fendador.scribesdk.command.ReadDiagnosticsCommand;
import com.fendador.scribesdk.command.ReadDiagnosticsResponse;
import com.fendador.scribesdk.command.ReadTimeCommand;
import com.fendador.scribesdk.command.ReadTimeResponse;
import com.fendador.scribesdk.command.RebootCommand;
import com.fendador.scribesdk.command.ScribeCommandType;
import com.fendador.scribesdk.command.ScribeDataCommand;
import com.fendador.scribesdk.command.ScribeResponse;
import com.fendador.scribesdk.command.SetCharNotificationCommand;
import com.fendador.scribesdk.command.SetDefaultLedCommand;
import com.fendador.scribesdk.command.SetModeCommand;
import com.fendador.scribesdk.command.SetModeResponse;
import com.fendador.scribesdk.command.SetTimeCommand;
import com.fendador.scribesdk.command.SleepModeCommand;
import com.fendador.scribesdk.command.SleepModeResponse;
import com.fendador.scribesdk.command.StatusCommand;
import com.fendador.scribesdk.command.StatusResponse;
import com.fendador.scribesdk.command.StopFileTransferCommand;
import com.fendador.scribesdk.command.StopFileTransferResponse;
import com.fendador.scribesdk.command.TimeResponse;
import com.fendador.scribesdk.command.WriteConfigurationCommand;
import com.fendador.scribesdk.command.WriteConfigurationResponse;
import com.fendador.scribesdk.event.ChipEraseEvent;
import com.fendador.scribesdk.event.ConfigurationChangedEvent;
import com.fendador.scribesdk.event.DeviceConnectTimeEvent;
import com.fendador.scribesdk.event.DeviceSetTimeEvent;
import com.fendador.scribesdk.maintenance.DiagnosticException;
import com.fendador.scribesdk.maintenance.DiagnosticReader;
import com.fendador.scribesdk.model.mpu.MPUMode;
import com.fendador.scribesdk.model.mpu.MetricsDataChangeListener;
import com.fendador.scribesdk.model.mpu.MotionDataChangeListener;
import com.fendador.scribesdk.model.mpu.SacralMetricsDataChangeListener;
import com.fendador.scribesdk.model.protocol.Protocol;
import com.fendador.scribesdk.sync.TransferFiles;
import com.fendador.scribesdk.sync.TransferFilesV2;

import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.squareup.otto.Bus;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.subjects.Subject;

/**
 * Represents a single Scribe device.  This class handles all connectivity to the device.  It also has callbacks to
 * receive streaming data.
 */
@SuppressWarnings({"FieldCanBeLocal"})
public class ScribeDevice extends java.util.Observable {

    // Package-private so that DeviceNameConsumer, which sits in the same package, can assign it
    // directly without a setter.
    String deviceName;
    private static final Logger LOG = LoggerFactory.getLogger(ScribeDevice.class);
    // Written by setState and cleanUp, which both notify observers. enterDfu reads it after its
    // wait to decide whether a disconnect has to be forced.
    private DeviceState deviceState = DeviceState.DISCONNECTED;
    private String bootloaderVersion;
    private String address;
    private String serialNumber;
    private String firmwareVersion;
    private String bleName;
    private BluetoothDevice bluetoothDevice;
    // Supplied by setGatt. disconnect asks it to disconnect, and cleanUp closes it and sets it
    // back to null, so any later disconnect call finds no GATT and only logs.
    private BluetoothGatt gatt;
    // Must be set through setCommandExecutor before any command observable is subscribed, because
    // every send dereferences it. cleanUp clears it when it closes a GATT, so a reconnected device
    // needs a new executor.
    private BluetoothCommandExecutor commandExecutor;
    private final Bus eventBus;
    // Handler on the main looper that disconnect uses to re-post itself when it is called from
    // another thread. The address-and-name constructor without a bus leaves it null.
    private Handler handler;
    // Single thread used by the chains that call subscribeOn(Schedulers.from(executor)). Their
    // subscription work, meaning attaching to responses and executing the command, therefore runs
    // one at a time in the order it was submitted.
    private Executor executor = Executors.newSingleThreadExecutor();
    // Hot subject fed by handleCharacteristicChanged. It does not replay, so a reply that arrives
    // before a command observable has attached is lost; for that reason each subscribe body calls
    // forwardResponsesTo before it executes its command.
    private Subject<ScribeResponse> responses = PublishSubject.create();
    // Created and started by startSync once the device accepts sync mode. cancelSync stops it and
    // drops it.
    private TransferFiles transferFiles;
    // Set to true only after the sync-mode reply completes in startSync. cancelSync clears it
    // first and returns early when it is already false.
    private boolean syncing;
    // status
    private int versionMajor;
    private int versionMinor;
    private int batteryPercent;
    private int fileCount;
    private int flashUsedPercent;
    private long lastAccessedTime;
    private int temperature;
    private BatteryMode batteryMode;
    private BatteryType batteryType;
    private StatusMode statusMode;
    private int batteryUsageTime;
    private int voltage;
    private boolean dmpCalibrated;
    private int calibrationType;
    private int calibrationMenu;
    private int calibrationSeq;

    // configuration
    private HardwareVersion hardwareVersion = HardwareVersion.SCRIBE_HW_V2_0;
    // Protocol version that gates feature checks such as read-time support, the DMP flag, the sync
    // transfer variant and the calibration config point. readVersionConfiguration and
    // readSoftwareRevision replace it.
    private Protocol protocol;
    // Fields from here through readBlockSize are copied from configuration replies by
    // applyConfiguration.
    private int configBlockSize;
    private int configPoint;
    private int deviceFilter;
    private int deviceLedColor;
    private int deviceSampleRate;
    private long deviceTime;
    private Foot foot;
    private Placement placement;
    private int maxConnInterval;
    private int minRecordingVoltage;
    private int packetDelay;
    private int sensitivity;
    private int slaveLatency;
    private int timeout;
    private int strideRate;
    private int ledRed;
    private int ledGreen;
    private int ledBlue;
    private int readBlockSize;
    // Streaming callbacks that handleCharacteristicChanged calls for polling replies.
    // stopFileTransfer clears all three.
    private MotionDataChangeListener motionListener;
    private MetricsDataChangeListener metricsListener;
    private SacralMetricsDataChangeListener sacralMetricsListener;


    // Takes the address and name from the BluetoothDevice. The protocol starts as 9.0, and every
    // version check uses that value until a version read replaces it.
    public ScribeDevice(Bus eventBus, BluetoothDevice bluetoothDevice) {
        this.eventBus = eventBus;
        this.handler = new Handler(Looper.getMainLooper());
        this.bluetoothDevice = bluetoothDevice;
        this.address = bluetoothDevice.getAddress();
        this.bleName = bluetoothDevice.getName();
        this.deviceState = DeviceState.DISCONNECTED;
        this.protocol = new Protocol("9.0");
        this.calibrationType = 0;
        this.syncing = false;
        initialize();
    }

    // Same setup as the constructor above, but without a BluetoothDevice, so bluetoothDevice stays
    // null and the address and name come from the caller.
    public ScribeDevice(Bus eventBus, String address, String bleName) {
        this.eventBus = eventBus;
        this.handler = new Handler(Looper.getMainLooper());
        this.address = address;
        this.bleName = bleName;
        this.deviceState = DeviceState.DISCONNECTED;
        this.protocol = new Protocol("9.0");
        this.syncing = false;
        initialize();
    }

    // Leaves eventBus and handler null and does not call initialize. Only
    // refreshAndNotifyConfiguration checks the bus for null before posting.
    public ScribeDevice(String address, String bleName) {
        this.eventBus = null;
        this.handler = null;
        this.address = address;
        this.bleName = bleName;
        this.deviceState = DeviceState.DISCONNECTED;
        this.protocol = new Protocol("9.0");
    }

    // Shared by the three public calibration methods. Unlike sendCommand, it emits every
    // PERFORM_CALIBRATION reply, so callers see progress statuses. takeUntil passes the COMPLETE
    // or NOT_NOW reply through and then completes. The one-minute timeout applies to each gap
    // between replies, including the wait for the first one. There is no subscribeOn or observeOn,
    // so subscribing runs on the caller's thread and replies arrive on whichever thread calls
    // handleCharacteristicChanged.
    private Observable<PerformCalibrationResponse> calibrate(final int calibrationType, final boolean updateCalibration) {
        return Observable.create(new ObservableOnSubscribe<ScribeResponse>() {
            @Override
            public void subscribe(ObservableEmitter<ScribeResponse> emitter) throws Exception {
                // Attaching before execute means a reply that comes back immediately is not
                // missed.
                forwardResponsesTo(emitter);
                commandExecutor.execute(new PerformCalibrationCommand(updateCalibration, calibrationType), ScribeDevice.this);
            }
        })
                .filter(new Predicate<ScribeResponse>() {
                    @Override
                    public boolean test(final ScribeResponse scribeResponse) throws Exception {
                        return scribeResponse.getCommandType() == ScribeCommandType.PERFORM_CALIBRATION;
                    }
                })
                .timeout(1L, TimeUnit.MINUTES)
                .cast(PerformCalibrationResponse.class)
                .takeUntil(new Predicate<PerformCalibrationResponse>() {
                    @Override
                    public boolean test(final PerformCalibrationResponse performCalibrationResponse) throws Exception {
                        if (LOG.isDebugEnabled())
                            LOG.debug("Calibration response: {}", performCalibrationResponse.getCalibrationStatus());
                        return performCalibrationResponse.getCalibrationStatus() == PerformCalibrationResponse.CalibrationStatus.COMPLETE ||
                                performCalibrationResponse.getCalibrationStatus() == PerformCalibrationResponse.CalibrationStatus.NOT_NOW;
                    }
                });

    }

    // Returns the cached value without touching the device when existingValue is non-null and
    // non-empty. Otherwise the subscribing thread blocks for up to 15 seconds on a latch that the
    // read command counts down, so this should not be subscribed on the main thread.
    private Observable<String> readStringCharacteristic(final UUID serviceId, final UUID charId, final String existingValue) {

        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                try {
                    if (existingValue != null && !"".equals(existingValue)) {
                        emitter.onNext(existingValue);
                        emitter.onComplete();
                        return;
                    }
                    final CountDownLatch latch = new CountDownLatch(1);
                    final ReadCharacteristicCommand command = new ReadCharacteristicCommand(latch, serviceId, charId);
                    commandExecutor.execute(command, ScribeDevice.this);
                    if (latch.await(15000L, TimeUnit.MILLISECONDS)) {
                        // The characteristic is decoded as a string starting at offset 0.
                        emitter.onNext(command.getCharacteristic().getStringValue(0));
                        emitter.onComplete();
                    } else {
                        emitter.onError(new TimeoutException("Timeout waiting for read from " + charId));
                    }
                } catch (InterruptedException e) {
                    // Observable.create catches exceptions thrown from subscribe, so an interrupt
                    // reaches subscribers as onError wrapped in a RuntimeException.
                    throw new RuntimeException(e);
                }
            }
        });
    }

    private void initialize() {

    }

    // Lets syncTime always have one item to flatMap on. With read-time support it posts a
    // DeviceConnectTimeEvent carrying the device's reply; without it a plain TRUE stands in, and
    // no event is posted. The posting path needs a non-null eventBus.
    private Observable<?> readDeviceTimeIfSupported() {
        if (getProtocol().supportsReadTime()) {
            LOG.info(Constants.LoggingMarker.SCRIBE, "Reading the device time");
            return readTime().doOnNext(new Consumer<ReadTimeResponse>() {
                @Override
                public void accept(final ReadTimeResponse readTimeResponse) throws Exception {
                    eventBus.post(new DeviceConnectTimeEvent(getAddress(), readTimeResponse));
                }
            });
        } else
            return Observable.just(Boolean.TRUE);
    }

    // Copies one configuration reply into the fields. Foot and placement are converted from their
    // codes; the other values are stored as received.
    private void applyConfiguration(ReadConfigurationResponse response) {
        configBlockSize = response.getConfigBlockSize();
        configPoint = response.getConfigPoint();
        deviceFilter = response.getDeviceFilter();
        deviceLedColor = response.getDeviceLedColor();
        deviceSampleRate = response.getDeviceSampleRate();
        deviceTime = response.getDeviceTime();
        foot = Foot.fromCode(response.getFoot());
        placement = Placement.fromValue(response.getMountLocation());
        maxConnInterval = response.getMaxConnInterval();
        minRecordingVoltage = response.getMinRecordingVoltage();
        packetDelay = response.getPacketDelay();
        sensitivity = response.getSensitivity();
        slaveLatency = response.getSlaveLatency();
        timeout = response.getTimeout();
        strideRate = response.getStrideRate();
        ledRed = response.getLedRed();
        ledGreen = response.getLedGreen();
        ledBlue = response.getLedBlue();
        readBlockSize = response.getReadBlockSize();
    }

    private void applyStatus(StatusResponse response) {
        versionMajor = response.getVersionMajor();
        versionMinor = response.getVersionMinor();
        batteryPercent = response.getBatteryPercent();
        fileCount = response.getFileCount();
        flashUsedPercent = response.getFlashUsedPercent();
        lastAccessedTime = response.getLastAccessedTime();
        temperature = response.getTemperature();
        batteryMode = response.getBatteryMode();
        batteryType = response.getBatteryType();
        statusMode = response.getMode();
        batteryUsageTime = response.getBatteryUsageTime();
        voltage = response.getVoltage();

        // Before protocol 1.13 the status reply has no DMP flag, so the device is treated as
        // calibrated to avoid blocking flows that check isDmpCalibrated.
        if (getProtocol().isAtLeast1_13()) {
            dmpCalibrated = response.isDmpCalibrated();
        } else {
            LOG.warn("Device does not support DMP state on the status/diagnostic command. Setting the DMP as " + "calibrated.");
            dmpCalibrated = true;
        }
    }

    // Generic path for commands that receive exactly one reply. The reply type to wait for comes
    // from the command's own code through ScribeCommandType.fromCode, so the response class used
    // in the caller's cast must match that type.
    private Observable<ScribeResponse> sendCommand(final ScribeDataCommand command) {
        return Observable.create(new ObservableOnSubscribe<ScribeResponse>() {
            @Override
            public void subscribe(ObservableEmitter<ScribeResponse> emitter) throws Exception {
                forwardResponsesTo(emitter);
                LOG.info(Constants.LoggingMarker.SCRIBE, "Shipping command {} to device.", command.getClass().getSimpleName());
                commandExecutor.execute(command, ScribeDevice.this);
            }
        })
                .compose(singleResponseFor(ScribeCommandType.fromCode(command.getCommandCode())));
    }

    // Passes every reply the pod sends on to this command's emitter until the emitter is disposed,
    // so a finished command stops listening.
    private void forwardResponsesTo(ObservableEmitter<ScribeResponse> emitter) {
        // Completion or an error from responses is also passed through to the emitter.
        emitter.setDisposable(responses.subscribe(emitter::onNext, error -> emitter.onError(error), () -> emitter.onComplete()));
    }

    // Keeps only replies of the given type, takes the first one and ignores any later ones.
    // Subscription work runs on the executor thread and the result is delivered on the main
    // thread. The 5-second timeout sits downstream, so it covers the whole wait from subscription
    // to the single reply. If responses completes before a match, firstOrError fails with
    // NoSuchElementException.
    private ObservableTransformer<? super ScribeResponse, ? extends ScribeResponse> singleResponseFor(final ScribeCommandType commandType) {
        return new ObservableTransformer<ScribeResponse, ScribeResponse>() {
            @Override
            public ObservableSource<ScribeResponse> apply(final Observable<ScribeResponse> scribeResponseSingle) {
                return scribeResponseSingle.filter(new Predicate<ScribeResponse>() {
                    @Override
                    public boolean test(final ScribeResponse scribeResponse) throws Exception {
                        return scribeResponse.getCommandType() == commandType;
                    }
                }).subscribeOn(Schedulers.from(executor))
                        .firstOrError()
                        .toObservable()
                        .subscribeOn(Schedulers.from(executor))
                        .observeOn(AndroidSchedulers.mainThread())
                        .timeout(5000L, TimeUnit.MILLISECONDS);
            }
        };

    }

    /**
     * Write the given configuration command to the device.  The configPoint in the command must be set to the one
     * corresponding to the given type of command.
     *
     * @param configCommand the write command containing the config data to write.
     * @param refresh       true if you want to refresh the device configuration after the command is written.
     * @return an observable passing the response to the write command.
     */
    public Observable<WriteConfigurationResponse> writeConfiguration(final WriteConfigurationCommand configCommand, boolean refresh) {

        // The reply must match both WRITE_CONFIGURATION and this command's config point, so a
        // write reply for another point does not end this wait.
        return Observable.create(new ObservableOnSubscribe<ScribeResponse>() {
            @Override
            public void subscribe(final ObservableEmitter<ScribeResponse> emitter) throws Exception {
                forwardResponsesTo(emitter);
                commandExecutor.execute(configCommand, ScribeDevice.this);
            }
        })
                .compose(configResponseFor(ScribeCommandType.WRITE_CONFIGURATION, configCommand.getConfigPoint()))
                .cast(WriteConfigurationResponse.class)
                .doOnNext(new Consumer<WriteConfigurationResponse>() {
                    @Override
                    public void accept(final WriteConfigurationResponse writeConfigurationResponse) throws Exception {
                        // The refresh runs as a separate subscription that this observable does
                        // not wait for; the write reply is emitted whether or not the re-read
                        // later succeeds.
                        if (refresh) {
                            refreshAndNotifyConfiguration();
                        }
                    }
                });
    }

    // Like singleResponseFor, but a configuration reply must also carry the requested config
    // point. For example, while waiting on a write to 0xAA09, a write reply for 0xAA06 is skipped
    // and the wait continues. Types other than the two configuration types are rejected even if
    // they equal commandType.
    private ObservableTransformer<? super ScribeResponse, ? extends ScribeResponse> configResponseFor(final ScribeCommandType commandType, final int configPoint) {
        return new ObservableTransformer<ScribeResponse, ScribeResponse>() {
            @Override
            public ObservableSource<ScribeResponse> apply(final Observable<ScribeResponse> scribeResponseSingle) {
                return scribeResponseSingle.filter(new Predicate<ScribeResponse>() {
                    @Override
                    public boolean test(final ScribeResponse scribeResponse) throws Exception {
                        if (scribeResponse.getCommandType() != commandType)
                            return false;
                        if (scribeResponse.getCommandType() == ScribeCommandType.READ_CONFIGURATION) {
                            final ReadConfigurationResponse readConfigurationResponse = (ReadConfigurationResponse) scribeResponse;
                            return (readConfigurationResponse.getConfigPoint() == configPoint);
                        } else if (scribeResponse.getCommandType() == ScribeCommandType.WRITE_CONFIGURATION) {
                            final WriteConfigurationResponse writeConfigurationResponse = (WriteConfigurationResponse) scribeResponse;
                            return (writeConfigurationResponse.getConfigPoint() == configPoint);
                        }
                        return false;
                    }
                })
                        .subscribeOn(Schedulers.from(executor))
                        .firstOrError()
                        .toObservable()
                        .subscribeOn(Schedulers.from(executor))
                        .observeOn(AndroidSchedulers.mainThread())
                        .timeout(5000L, TimeUnit.MILLISECONDS);
            }
        };
    }

    /**
     * Re-reads the configuration from the device and posts a ConfigurationChangedEvent on the event bus, if any.
     */
    private void refreshAndNotifyConfiguration() {
        // Errors are only logged. The event is posted for each successful read, and only when an
        // event bus exists.
        fetchConfiguration().subscribe(new CustomFullObserver<Boolean>() {
            @Override
            public void onError(Throwable e) {
                LOG.error("Error refreshing device {} configurations.", serialNumber, e);
            }

            @Override
            public void onNext(Boolean aBoolean) {
                if (eventBus != null)
                    eventBus.post(new ConfigurationChangedEvent(ScribeDevice.this));
            }
        });
    }


    /**
     * Add annotation information to the current FIT file.
     *
     * @param message      message types as described by the FIT file
     * @param fitEvent     the FIT event.
     * @param fitEventType the FIT event type.
     * @param messageData  message-specific data
     * @param messageCount message-specific count
     * @param fitSubType   message-specific subtype
     * @return the response to the command.
     */
    public Observable<AnnotateFileResponse> annotateFile(final int message,
                                                  final AnnotateFileCommand.FitEvent fitEvent,
                                                  final AnnotateFileCommand.FitEventType fitEventType,
                                                  final int messageData,
                                                  final int messageCount,
                                                  final int fitSubType) {
        // The reply type comes from the command code, so the cast to AnnotateFileResponse relies
        // on that code mapping to the annotate reply.
        return sendCommand(new AnnotateFileCommand(message, fitEvent, fitEventType, messageData, messageCount, fitSubType))
                .cast(AnnotateFileResponse.class);
    }


    /**
     * Read the diagnostics data.
     *
     * @param offset the offset within the entire response you'd like to fetch.
     * @return the diagnostic.
     */
    public Observable<ReadDiagnosticsResponse> readDiagnostics(final int offset) {
        // Emits every READ_DIAGNOSTICS reply. It does not stop after one and does not check the
        // offset, so the caller decides when to dispose. A 5-second gap without a reply ends the
        // stream with a TimeoutException.
        return Observable.create(new ObservableOnSubscribe<ScribeResponse>() {
            @Override
            public void subscribe(ObservableEmitter<ScribeResponse> emitter) throws Exception {
                forwardResponsesTo(emitter);
                commandExecutor.execute(new ReadDiagnosticsCommand(offset), ScribeDevice.this);
            }
        })
                .filter(new Predicate<ScribeResponse>() {
                    @Override
                    public boolean test(final ScribeResponse scribeResponse) throws Exception {
                        return ScribeCommandType.READ_DIAGNOSTICS == scribeResponse.getCommandType();
                    }
                })
                .timeout(5000L, TimeUnit.MILLISECONDS)
                .cast(ReadDiagnosticsResponse.class);
    }

    /***
     * Reads the hardware version from the Device Info service and applies it to this device.
     *
     * @return an observable that emits the hardware version string.
     */
    public Observable<String> readHardwareRevision() {
        // Passing null for the cached value forces a read from the device on every call. An empty
        // string is still emitted, but it leaves hardwareVersion unchanged.
        return readStringCharacteristic(Constants.DEVICE_INFO_SERVICE_UUID,
                Constants.HARDWARE_VERSION_CHARACTERISTIC_UUID,
                null).flatMap(new Function<String, ObservableSource<String>>() {
            @Override
            public ObservableSource<String> apply(String hardwareVersionString) throws Exception {
                LOG.info(Constants.LoggingMarker.SCRIBE, "Hardware Version: {}", hardwareVersionString);
                if (hardwareVersionString != null && !hardwareVersionString.isEmpty())
                    hardwareVersion = HardwareVersion.fromVersionString(hardwareVersionString);
                return Observable.just(hardwareVersionString);
            }
        });
    }

    /**
     * Perform a type 1 device calibration.
     *
     * @return an observable indicating the calibration general status.
     */
    public Observable<PerformCalibrationResponse> performFlatCalibration() {
        // Calibration type 1, with the update flag always set to true.
        return calibrate(1, true);
    }

    /**
     * Read the serial number from the Device Info (DI) service on the device.
     *
     * @return an observable that emits the serial number or fails to connect.
     */
    public Observable<String> readSerialNumberFromDeviceInfo() {
        // The cached serialNumber is passed in, so once a serial is known no BLE read happens and
        // the cached value is emitted and reassigned.
        return readStringCharacteristic(Constants.DEVICE_INFO_SERVICE_UUID, Constants.SERIAL_NUMBER_CHARACTERISTIC_UUID, serialNumber)
                .flatMap(new Function<String, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(String serialNumber) throws Exception {
                        LOG.info(Constants.LoggingMarker.SCRIBE, "Serial number from DI service: {}", serialNumber);
                        // The lambda parameter shadows the field, so the field is set through
                        // ScribeDevice.this.
                        ScribeDevice.this.serialNumber = serialNumber;
                        return Observable.just(serialNumber);
                    }
                });
    }

    /**
     * Read the manufacturer name from the Device Info (DI) service on the device.
     *
     * @return an observable that emits the manufacturer name or fails to connect.
     */
    public Observable<String> readManufacturerName() {
        // No cached value is passed, so this always reads from the device and stores nothing.
        return readStringCharacteristic(Constants.DEVICE_INFO_SERVICE_UUID, Constants.manufacturerNameUuid, null);
    }

    /**
     * Send a type 2 calibration command.
     *
     * @return the sent response.
     */
    public Observable<PerformCalibrationResponse> performMotionCalibration() {
        // Calibration type 2, with the update flag always set to true.
        return calibrate(2, true);
    }

    /**
     * Read the serial number from the RS service on the device.
     *
     * @return an observable that emits the serial number or fails to connect.
     */
    public Observable<String> readSerialNumberFromRsService() {
        // Reads config point 0xAA01 and waits for the reply with that point. The serial number it
        // yields overwrites the field unconditionally, and that field is also the cache used by
        // readSerialNumberFromDeviceInfo.
        return sendReadConfiguration(new ReadConfigurationCommand(0xAA01))
                .flatMap(new Function<ReadConfigurationResponse, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(ReadConfigurationResponse readConfigurationResponse) throws Exception {
                        String serialNumber = readConfigurationResponse.getSerialNumber();
                        LOG.info(Constants.LoggingMarker.SCRIBE, "Serial number from RS service: {}", serialNumber);
                        ScribeDevice.this.serialNumber = serialNumber;
                        return Observable.just(serialNumber);
                    }
                });
    }

    /**
     * Perform a type 3 calibration.
     *
     * @param updateCalibration passed on to the calibration command.
     * @return an observable emitting the status of the calibration.
     */
    public Observable<PerformCalibrationResponse> performCalibration(final boolean updateCalibration) {
        // Calibration type 3. Only this variant lets the caller choose the update flag.
        return calibrate(3, updateCalibration);
    }

    /**
     * Cancel any playing LED animation.
     *
     * @return the sent response.
     */
    public Observable<DisplayLedResponse> cancelLedAnimation() {
        LOG.info(Constants.LoggingMarker.SCRIBE, "Cancel LED animation 2.x");
        // The no-argument 2.x LED command is what cancels the animation; the reply is matched on
        // that command's type.
        return sendCommand(new DisplayLed2xCommand()).cast(DisplayLedResponse.class);
    }

    /**
     * Read the time from the device.
     *
     * @return an observable that emits the response
     */
    public Observable<ReadTimeResponse> readTime() {
        // Same single-reply path as sendCommand, except the reply type is named directly instead
        // of being derived from the command code.
        return Observable.create(new ObservableOnSubscribe<ScribeResponse>() {
            @Override
            public void subscribe(ObservableEmitter<ScribeResponse> emitter) throws Exception {
                forwardResponsesTo(emitter);
                commandExecutor.execute(ReadTimeCommand.getInstance(), ScribeDevice.this);
            }
        }).compose(singleResponseFor(ScribeCommandType.READ_TIME)).cast(ReadTimeResponse.class);
    }


    // Only requests a GATT disconnect; closing the GATT and marking the state happen in cleanUp. A
    // call from a background thread re-posts itself to the main looper and returns at once, so the
    // disconnect happens later. The handler must be non-null for that path.
    public void disconnect() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("{} :: Entering disconnect", getSerialNumber());
        }

        if (Looper.getMainLooper() != Looper.myLooper()) {
            LOG.info(Constants.LoggingMarker.SCRIBE, "Queuing a call to disconnect on the main thread", gatt);
            handler.post(new Runnable() {

                @Override
                public void run() {
                    disconnect();
                }
            });
        } else {
            LOG.info(Constants.LoggingMarker.SCRIBE, "Directly calling disconnect on ScribeDevice with GATT {}", gatt);
            if (gatt != null) {
                LOG.debug("GATT disconnect");
                gatt.disconnect();
            }
        }
    }


    /**
     * Enable or disable the foot step simulator on the device.
     *
     * @param enabled true for enabled, false for not.
     * @return an observable that emits the response to the write command.
     */
    public Observable<WriteConfigurationResponse> setFootStepSimulatorEnabled(boolean enabled) {
        // Writes config point 0xAA09 with refresh set to false, so the cached configuration is not
        // re-read afterwards.
        final WriteConfigurationCommand setFootSimCommand = new WriteConfigurationCommand();
        setFootSimCommand.setConfigPoint(0xAA09);
        setFootSimCommand.setFootStepSimulatorEnable(enabled);
        return writeConfiguration(setFootSimCommand, false);
    }

    /**
     * Send command to the device to reboot itself.  No response is awaited.
     * <p>
     * This is NOT the same as the DfuUpdate command.
     */
    public void reboot() {
        // Fire and forget: nothing waits for a reply, and the device state is not changed here.
        commandExecutor.execute(RebootCommand.getInstance(), this);
    }

    /**
     * Set whether or not the raw data should be streamed from the device.
     *
     * @param enabled true to enable, false to disable.
     * @return an observable that emits the response to the write command.
     */
    public Observable<WriteConfigurationResponse> setRawDataEnabled(final boolean enabled) {
        // Writes config point 0xAA06 without a refresh.
        final WriteConfigurationCommand setRawDataCommand = new WriteConfigurationCommand();
        setRawDataCommand.setConfigPoint(0xAA06);
        setRawDataCommand.setRawData(enabled);
        return writeConfiguration(setRawDataCommand, false);
    }

    /**
     * Read the configuration from the device and apply it to this device.
     *
     * @return an observable that emits the configuration response.
     */
    public Observable<ReadConfigurationResponse> readConfiguration() {
        // Reads config point 0xAA04. Each matching reply is copied into the fields before it
        // reaches the subscriber.
        return sendReadConfiguration(new ReadConfigurationCommand(0xAA04)).doOnNext(new
                Consumer<ReadConfigurationResponse>() {
                    @Override
                    public void accept(final ReadConfigurationResponse readConfigurationResponse) throws Exception {
                        applyConfiguration(readConfigurationResponse);
                    }
                });
    }

    /**
     * Submit the DFU command.  If the device has not disconnected after a while, a disconnect is forced.
     *
     * @return an observable emitting true once the command was sent, completing after the wait.
     */
    public Observable<Boolean> enterDfu() {
        // The log line runs when this method is called; the command is sent only on subscribe. The
        // subscriber gets TRUE right after the send, then the subscribing thread sleeps for 8
        // seconds. If deviceState has not become DISCONNECTED through setState or cleanUp by then,
        // disconnect is called before completion. An interrupt during the sleep reaches the
        // subscriber as onError.
        LOG.info(Constants.LoggingMarker.SCRIBE, "Submitting DFU command.");
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter<Boolean> emitter) throws Exception {
                commandExecutor.execute(DfuCommand.getInstance(), ScribeDevice.this);
                emitter.onNext(Boolean.TRUE);
                try {
                    Thread.sleep(8000L);
                    if (deviceState != DeviceState.DISCONNECTED) {
                        LOG.warn("Phone was not yet told the device disconnected.  Forcing disconnect.");
                        disconnect();
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                emitter.onComplete();
            }

        });
    }

    /**
     * Perform a software refresh of the device.  This refreshes both the configuration and the status of the Scribe.
     * Callers should observe this method.
     */
    public Observable<ScribeDevice> refresh() {
        // zip subscribes to readStatus first and then to readConfiguration, so both commands are
        // outstanding together. It emits this device once, after both replies have been applied to
        // the fields. Either one timing out after 5 seconds fails the whole refresh.
        LOG.info(Constants.LoggingMarker.SCRIBE, "Refreshing device");
        return Observable.zip(readStatus(), readConfiguration(), new BiFunction<StatusResponse,
                ReadConfigurationResponse, ScribeDevice>() {
            @Override
            public ScribeDevice apply(final StatusResponse t1, final ReadConfigurationResponse t2) throws Exception {
                return ScribeDevice.this;
            }

        });
    }


    /**
     * Read the serial number from the Device Info service, then refresh the status and the configuration.
     *
     * @return an observable that emits this device.
     */
    public Observable<ScribeDevice> readDeviceInfo() {
        // A cached serial skips the BLE read and goes straight to the status and configuration
        // refresh.
        return readSerialNumberFromDeviceInfo().flatMap(serial -> refresh());
    }

    /**
     * Erase the files on the device.  A chip erase posts a ChipEraseEvent once it succeeds.
     *
     * @param eraseType        the type of erase command.
     * @param mpuRawCalibFiles passed on to the erase command.
     * @return the response to the command.
     */
    public Observable<EraseFilesResponse> eraseFiles(final EraseFilesCommand.EraseType eraseType,
                                              final int mpuRawCalibFiles) {
        // The erase command is built with the current protocol, so the protocol should be read
        // first. Every ERASE_FILES reply is emitted, and the stream ends after a reply with result
        // 2 or 3. A gap of two minutes between replies fails with a timeout. For example, results
        // 1, 1, 2 for a chip erase emit three replies, post a ChipEraseEvent on the third and then
        // complete. Posting requires a non-null eventBus.
        return Observable.create(new ObservableOnSubscribe<ScribeResponse>() {
            @Override
            public void subscribe(final ObservableEmitter<ScribeResponse> emitter) throws Exception {
                forwardResponsesTo(emitter);
                commandExecutor.execute(EraseFilesCommand.create(protocol, eraseType, mpuRawCalibFiles),
                        ScribeDevice.this);
            }
        })
                .filter(new Predicate<ScribeResponse>() {
                    @Override
                    public boolean test(final ScribeResponse scribeResponse) throws Exception {
                        return scribeResponse.getCommandType() == ScribeCommandType.ERASE_FILES;
                    }
                })
                .subscribeOn(Schedulers.from(executor))
                .timeout(2L, TimeUnit.MINUTES)
                .cast(EraseFilesResponse.class)
                .takeUntil(new Predicate<EraseFilesResponse>() {
                    @Override
                    public boolean test(final EraseFilesResponse eraseFilesResponse) throws Exception {
                        LOG.info(Constants.LoggingMarker.SCRIBE, "Erased response: {}", eraseFilesResponse.getResult());
                        if (eraseFilesResponse.getResult() == 2 && eraseType == EraseFilesCommand.EraseType.CHIP_ERASE) {
                            eventBus.post(new ChipEraseEvent(getAddress()));
                        }
                        return eraseFilesResponse.getResult() == 2 || eraseFilesResponse.getResult() == 3;
                    }
                });

    }

    /**
     * For any observers to be notified that the device state has changed, call {@link #setDeviceState(DeviceState)} with
     * the desired state.
     *
     * @return the device state.
     */
    public DeviceState getState() {
        return deviceState;
    }

    /**
     * Manually read the configuration of this scribe and apply it.
     *
     * @return true if a configuration was read, false otherwise.
     */
    public Observable<Boolean> fetchConfiguration() {
        // Reads and applies the configuration again on top of readConfiguration's own apply, then
        // maps the first reply to TRUE. A timeout or other failure reaches the subscriber as
        // onError rather than as FALSE.
        return readConfiguration().firstOrError().toObservable().map(new Function<ReadConfigurationResponse, Boolean>() {
            @Override
            public Boolean apply(final ReadConfigurationResponse readConfigurationResponse) throws Exception {
                if (readConfigurationResponse != null) {
                    applyConfiguration(readConfigurationResponse);
                    return Boolean.TRUE;
                }
                return Boolean.FALSE;
            }

        });
    }

    /**
     * Transfer a block of a file from the device.
     *
     * @param screctId        the index of the file on the device to transfer.
     * @param filePointer     the pointer within the file.
     * @param numPackets      the number of packets to read in this block, or 0 to read up to the CRC update.
     * @param fileReadCommand the size of the file.
     * @param blockSize       the size of a packet.
     * @return an observable that emits the collected responses.
     */
    public Observable<ScribeResponse> readFile(final int screctId,
                                                 final int filePointer,
                                                 final int numPackets,
                                                 final int fileReadCommand,
                                                 final int blockSize) {
        // This counter belongs to the readFile call, not to a subscription, so subscribing the
        // returned observable again keeps adding to the old total; call readFile once per block.
        // It is an array so the anonymous predicates can update it.
        final int[] totalReceived = new int[]{0};

        return Observable.create(new ObservableOnSubscribe<ScribeResponse>() {
            @Override
            public void subscribe(ObservableEmitter<ScribeResponse> emitter) throws Exception {
                forwardResponsesTo(emitter);
                LOG.info(Constants.LoggingMarker.SCRIBE, "Transferring file at index: {} size: {} pointer: {} " + "numPackets: {}", screctId, fileReadCommand, filePointer, numPackets);
                commandExecutor.execute(new FileDataCommand(screctId, filePointer, numPackets, blockSize), ScribeDevice.this);
            }
        }).filter(new Predicate<ScribeResponse>() {
            @Override
            public boolean test(final ScribeResponse scribeResponse) throws Exception {
                // UPDATE_CRC replies pass the filter together with data replies, because the
                // whole-file mode needs one of them to detect the end.
                return (scribeResponse.getCommandType() == ScribeCommandType.FILE_DATA || scribeResponse.getCommandType() == ScribeCommandType.UPDATE_CRC);
            }
        }).subscribeOn(Schedulers.from(executor))
                .timeout(5000L, TimeUnit.MILLISECONDS)
                .toFlowable(BackpressureStrategy.BUFFER)
                .onBackpressureBuffer(1024)
                .doOnNext(new Consumer<ScribeResponse>() {
                    @Override
                    public void accept(final ScribeResponse scribeResponse) throws Exception {
                        if (scribeResponse.getCommandType() == ScribeCommandType.FILE_DATA) {
                            FileDataResponse response = (FileDataResponse) scribeResponse;
                            // Only data replies count toward the total, using the length the reply
                            // reports for the given read size and block size.
                            totalReceived[0] += response.blockLength(fileReadCommand, blockSize);
                        }
                    }
                }).takeUntil(new Predicate<ScribeResponse>() {
                    @Override
                    public boolean test(final ScribeResponse scribeResponse) throws Exception {
                        // With numPackets 0, earlier CRC replies are emitted without ending the
                        // stream; it ends at the first UPDATE_CRC after the counted bytes reach
                        // fileReadCommand. Otherwise it ends once fewer than 16 expected bytes are
                        // outstanding. For example, 10 packets of 128 expect 1280 bytes, so the
                        // stream ends once at least 1265 have been counted.
                        if (numPackets == 0)
                            return (totalReceived[0] >= fileReadCommand) && (scribeResponse.getCommandType() == ScribeCommandType.UPDATE_CRC);
                        else
                            return ((numPackets * blockSize) - totalReceived[0] < 16);
                    }
                }).toObservable();
    }

    /**
     * Read the firmware version from the DIS service on the device.
     *
     * @return an observable that emits the firmware version or fails to connect.
     */
    public Observable<String> readFirmwareVersion() {
        // Caches the DIS value in firmwareVersion and skips the read once one is known.
        // getFirmwareVersion does not return this field; it formats the major and minor numbers
        // from the status reply.
        return readStringCharacteristic(Constants.DEVICE_INFO_SERVICE_UUID, Constants.FIRMWARE_VERSION_CHARACTERISTIC_UUID, firmwareVersion).doOnNext(new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {
                firmwareVersion = s;
            }
        });
    }

    public Observable<FileInfoResponse> getFileInfo(final int fileIndex, final int syncBlockSize, final int syncBlockCount) {
        return Observable.create(new ObservableOnSubscribe<ScribeResponse>() {
            @Override
            public void subscribe(ObservableEmitter<ScribeResponse> emitter) throws Exception {
                forwardResponsesTo(emitter);
                // Waits for a single FILE_INFO reply, with a 5-second limit.
                commandExecutor.execute(new FileInfoCommand(fileIndex, syncBlockSize, syncBlockCount), ScribeDevice.this);
            }
        })
                .compose(singleResponseFor(ScribeCommandType.FILE_INFO))
                .cast(FileInfoResponse.class);
    }

    /**
     * Request a status refresh from the device.  When the response is received, the corresponding fields in this
     * class are updated.
     */
    public Observable<StatusResponse> readStatus() {
        // The log line runs at call time. The fields are updated only when the status reply
        // arrives after subscription.
        LOG.info(Constants.LoggingMarker.SCRIBE, "Refreshing scribe status.");
        return Observable.create(new ObservableOnSubscribe<ScribeResponse>() {
            @Override
            public void subscribe(ObservableEmitter<ScribeResponse> emitter) throws Exception {
                forwardResponsesTo(emitter);
                commandExecutor.execute(StatusCommand.getInstance(), ScribeDevice.this);
            }
        })
                .compose(singleResponseFor(ScribeCommandType.STATUS))
                .cast(StatusResponse.class).doOnNext(new Consumer<StatusResponse>() {
                    @Override
                    public void accept(StatusResponse response) throws Exception {
                        applyStatus(response);
                    }
                });
    }

    public String getAddress() {
        return address;
    }

    /**
     * Set the executor to use for sending commands to.
     *
     * @param commandExecutor the executor for bluetooth.
     */
    public void setCommandExecutor(BluetoothCommandExecutor commandExecutor) {
        this.commandExecutor = commandExecutor;
    }

    public String getDeviceId() {
        // Removes every colon from the address, so six colon-separated pairs become twelve
        // characters.
        return address.replaceAll(":", "");
    }

    /**
     * Set the BLE GATT to use with this scribe.
     *
     * @param gatt the GATT used to connect with this Scribe.
     */
    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public BatteryMode getBatteryMode() {
        return batteryMode;
    }

    /**
     * Bit mask of the calibrations on the menu.
     *
     * @param calibrationMenu the byte corresponding to what calibration is required.
     */
    public void setCalibrationMenu(int calibrationMenu) {
        // Read by hasCapability. readCalibrationConfig overwrites it on protocol 3.9 or later.
        this.calibrationMenu = calibrationMenu;
    }

    public int getBatteryLevel() {
        return batteryPercent;
    }

    /**
     * Bit mask of the calibration sequence.
     *
     * @param calibrationSeq the byte corresponding to what calibration is required.
     */
    public void setCalibrationSeq(int calibrationSeq) {
        // Read by hasCalibrationStep. readCalibrationConfig overwrites it on protocol 3.9 or
        // later.
        this.calibrationSeq = calibrationSeq;
    }

    public BatteryType getBatteryType() {
        return batteryType;
    }

    /**
     * Set the calibration type of the primary IMU onboard the device.
     */
    public void setCalibrationType(int calibrationType) {
        this.calibrationType = calibrationType;
    }

    public int getBatteryUsageTime() {
        return batteryUsageTime;
    }

    /**
     * Set whether or not the DMP of this device is calibrated.
     *
     * @param dmpCalibrated true if calibrated, false otherwise.
     */
    public void setCalibrated(final boolean dmpCalibrated) {
        this.dmpCalibrated = dmpCalibrated;
    }

    public int getCalibrationType() {
        return calibrationType;
    }

    /**
     * Set the state such that all observers are notified.
     *
     * @param deviceState
     */
    public void setState(DeviceState deviceState) {
        // Setting the same state again notifies no one. setChanged is needed because
        // java.util.Observable.notifyObservers does nothing unless the changed flag is set.
        if (this.deviceState != deviceState) {
            this.deviceState = deviceState;
            setChanged();
            notifyObservers();
        }
    }

    public Observable<DefaultLedResponse> readDefaultLed() {
        LOG.info(Constants.LoggingMarker.SCRIBE, "Getting the default LEDs color");
        // Waits for one reply of the type mapped from this command's code.
        return sendCommand(GetDefaultLedCommand.getInstance()).cast(DefaultLedResponse.class);
    }

    /**
     * Sets the hardware version.
     *
     * @param hardwareVersion the hardwareVersion to set
     */
    public void setHardwareVersion(HardwareVersion hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public Observable<DefaultLedResponse> writeDefaultLedColor(final int red, final int green, final int blue) {
        LOG.info(Constants.LoggingMarker.SCRIBE, "Setting the scribe LEDs color. Red: {}, green: {}, blue: {}",
                red, green, blue);
        // Each channel is logged and passed unchanged; no range check is made on the values here.
        return sendCommand(new SetDefaultLedCommand(red, green, blue)).cast(DefaultLedResponse.class);
    }

    /**
     * Returns a string version of the device that can be shown to a user.
     *
     * @return firmware version of this scribe as string.
     */
    public String getFirmwareVersion() {
        // Built from the last status reply, so before any readStatus it reads "0.0".
        return versionMajor + "." + versionMinor;
    }

    public void subscribeToMetricsData(MetricsDataChangeListener metricsListener) {
        this.metricsListener = metricsListener;
    }

    public int getStorageUsed() {
        return flashUsedPercent;
    }

    public Observable<SetModeResponse> setMode(SetModeCommand.Mode mode, boolean activate) {
        // Passes 0 as scribeEpoch.
        return setMode(mode, activate, 0);
    }

    public Foot getFoot() {
        return foot;
    }

    public Observable<SetModeResponse> setMode(SetModeCommand.Mode mode, boolean activate, int scribeEpoch) {
        // scribeEpoch is kept only for HW 2.0 on protocol 2.7 or later, HW 3.0 on 3.3 or later, and
        // HW 4.0 on any protocol. Any other hardware version always sends 0.
        if (!((hardwareVersion == HardwareVersion.SCRIBE_HW_V2_0 && protocol.isAtLeast("2.7")) || (hardwareVersion == HardwareVersion.SCRIBE_HW_V3_0 && protocol.isAtLeast("3.3")) || hardwareVersion == HardwareVersion.SCRIBE_HW_V4_0)) {
            // For example, hardware 3.0 on protocol 3.2 sends 0 even when the caller passes a
            // non-zero epoch.
            scribeEpoch = 0;  // not supported by this hardware / protocol combination
        }
        return sendCommand(new SetModeCommand(mode, activate, scribeEpoch)).cast(SetModeResponse.class);
    }

    public HardwareVersion getHardwareVersion() {
        return hardwareVersion;
    }

    public void setMotionDataChangeListener(MotionDataChangeListener motionListener) {
        this.motionListener = motionListener;
    }

    public int getBatteryVoltage() {
        return voltage;
    }

    public void subscribeToSacralMetricsData(SacralMetricsDataChangeListener sacralMetricsListener) {
        this.sacralMetricsListener = sacralMetricsListener;
    }

    public String getName() {
        return bleName;
    }

    /**
     * Names this device in log lines.
     */
    public String getLogTag() {
        return "[" + bleName + " " + address + "]";
    }

    /**
     * Set the sleep mode on the device.
     *
     * @param mode the mode to set.
     * @return an observable emitting the response.
     */
    public Observable<SleepModeResponse> setSleepMode(SleepModeCommand.SleepMode mode) {
        LOG.info(Constants.LoggingMarker.SCRIBE, "Setting the sleep mode: {}", mode);
        return sendCommand(new SleepModeCommand(mode)).cast(SleepModeResponse.class);
    }

    public Placement getPlacement() {
        return placement;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public Observable<DisplayLedResponse> displayLed(int color) {
        // A colour value of 0 sends the off command; any other value sends a timed colour command.
        return sendCommand(color == 0x00 ? DisplayLed1xCommand.createOff() :
                DisplayLed1xCommand.createTimedColor(color)).cast(DisplayLedResponse.class);
    }

    public StatusMode getStatusMode() {
        return statusMode;
    }

    /**
     * Display the given LED action.
     *
     * @param pattern  the pattern.
     * @param cycles   the number of cycles.
     * @param colorOne the first value logged as red.
     * @param colorTwo the second value logged as green.
     * @param speed    the third value logged as blue.
     * @return the sent response.
     */
    public Observable<DisplayLedResponse> displayLed(final int pattern, final int cycles, final int colorOne, final int colorTwo, final int speed) {
        // The second, third and fourth integers are logged as red, green and blue but are passed
        // on as colorOne, colorTwo and speed.
        LOG.info(Constants.LoggingMarker.SCRIBE, "Display LED 2.x. Pattern: {}, cycles: {}, red {}, green: {}, " +
                        "blue: {}",
                pattern, cycles, colorOne, colorTwo, speed);
        return sendCommand(new DisplayLed2xCommand(pattern, cycles, colorOne, colorTwo, speed)).cast(DisplayLedResponse
                .class);
    }

    public int getStrideRateThreshold() {
        return strideRate;
    }

    public Observable<PollingMPUResponse> pollMPUData(MPUMode mpuMode) {
        LOG.info(Constants.LoggingMarker.SCRIBE, "Start streaming real time data - {}", mpuMode);
        return sendCommand(new PollingMPUCommand(mpuMode)).cast(PollingMPUResponse.class);
    }

    public int getSyncChunkSize() {
        return readBlockSize;
    }

    public Observable<StopFileTransferResponse> stopFileTransfer() {
        // The listeners are cleared at call time, before and even without subscription, so
        // streaming callbacks stop at once while replies keep flowing into responses.
        motionListener = null;
        metricsListener = null;
        sacralMetricsListener = null;
        return Observable.create(new ObservableOnSubscribe<ScribeResponse>() {
            @Override
            public void subscribe(ObservableEmitter<ScribeResponse> emitter) throws Exception {
                forwardResponsesTo(emitter);
                commandExecutor.execute(StopFileTransferCommand.getInstance(), ScribeDevice.this);
            }
        })
                .compose(singleResponseFor(ScribeCommandType.STOP_TRANSFER))
                .cast(StopFileTransferResponse.class);
    }

    public void cancelSync() {
        // Returns early when no sync is running, so repeated calls do nothing. The flag is cleared
        // before any device traffic so isSyncing reports false at once.
        if (!syncing) return;
        LOG.info(Constants.LoggingMarker.SCRIBE, "Stopping sync with the device {}", address);
        syncing = false;
        if (transferFiles != null) {
            transferFiles.stop();
            transferFiles = null;
        }
        // stop the transfer and take the device out of sync mode
        if (getState() == DeviceState.CONNECTED) {
            stopFileTransfer().flatMap(new Function<StopFileTransferResponse, ObservableSource<SetModeResponse>>() {
                @Override
                public ObservableSource<SetModeResponse> apply(StopFileTransferResponse stopFileTransferResponse) throws Exception {
                    return setMode(SetModeCommand.Mode.SYNC, false);
                }
            }).subscribe(new CustomFullObserver<SetModeResponse>() {
                @Override
                public void onError(Throwable e) {
                    LOG.error("Error when stopping sync.", e);
                }
            });
        }
    }

    /**
     * Determines a relative health of the hardware based on the given levels.
     *
     * @param minValue the min value.
     * @return true if good health, false if bad health.
     */
    public boolean isBatteryLevelAbove(int minValue) {
        // Before protocol 1.7 minValue is ignored and a battery percentage of at least 5 counts as
        // enough. After that, hardware 2.0 or later compares the percentage and older hardware
        // compares the voltage. For example, minValue 20 with 15 percent on hardware 2.0 gives
        // false.
        if (!protocol.isAtLeast1_7())
            return batteryPercent >= 5;

        if (hardwareVersion.isAtLeast(HardwareVersion.SCRIBE_HW_V2_0)) {
            return batteryPercent >= minValue;
        } else {
            return voltage >= minValue;
        }
    }

    public Observable<SyncProgress> startSync(final Context context, final int depth) {
        // A replay subject lets a subscriber that attaches after this method returns still see an
        // error or progress that was already emitted.
        final ReplaySubject<SyncProgress> progress = ReplaySubject.create();
        // The sync-mode command is subscribed here at call time, not when the caller subscribes.
        // The transfer starts only when the single reply completes, which happens on the main
        // thread because of singleResponseFor.
        setMode(SetModeCommand.Mode.SYNC, true).doOnComplete(new Action() {
            @Override
            public void run() throws Exception {
                LOG.info(Constants.LoggingMarker.SCRIBE, "Started sync with the device {}", address);
                syncing = true;
                // Protocol 2.5 or later uses the transfer variant that takes a depth; older
                // protocols ignore the depth argument.
                if (protocol.isAtLeast2_5()) {
                    transferFiles = new TransferFilesV2(ScribeDevice.this, context, progress, depth);
                } else {
                    transferFiles = new TransferFiles(ScribeDevice.this, context, progress);
                }
                transferFiles.start();
            }
        }).subscribe(new
                CustomFullObserver<SetModeResponse>() {
            @Override
            public void onError(Throwable e) {
                LOG.error("Error syncing.", e);
                // A failed or timed-out mode switch is forwarded as the progress stream's error,
                // and syncing stays false.
                progress.onError(e);
            }
        });
        return progress;
    }

    /**
     * Determines a relative health of the hardware based on the given levels.
     *
     * @param minValue the min value.
     * @return true if good health, false if bad health.
     */
    public boolean hasMinBatteryVoltage(int minValue) {

        // Before protocol 1.7 the percentage rule from isBatteryLevelAbove applies. After that
        // only the voltage is compared, whatever the hardware version.
        if (!protocol.isAtLeast1_7())
            return batteryPercent >= 5;

        return voltage >= minValue;

    }

    /**
     * Set the device time to now, reading the device time first if the device supports it.
     */
    public Observable<TimeResponse> syncTime() {
        // The device time is read first when supported, and that read posts its own event. Then
        // the current phone time is set. On success a DeviceSetTimeEvent is posted with the
        // phone's clock at the moment the reply arrives, which requires a non-null eventBus.
        return readDeviceTimeIfSupported().flatMap(new Function<Object, ObservableSource<TimeResponse>>() {
            @Override
            public ObservableSource<TimeResponse> apply(Object o) throws Exception {
                LOG.info(Constants.LoggingMarker.SCRIBE, "Setting the device time to the current time.");
                return sendSetTime();
            }
        }).doOnNext(new Consumer<TimeResponse>() {
            @Override
            public void accept(final TimeResponse timeResponse) throws Exception {
                eventBus.post(new DeviceSetTimeEvent(getAddress(), System.currentTimeMillis()));
            }

        });
    }

    public boolean hasCapability(int calibrationType) {
        // Calibration types 4, 5 and 6 map to bits 1, 2 and 3 of calibrationMenu, and any other
        // type gives false.
        if (calibrationType == 4) {
            return ByteUtils.isBitSet(calibrationMenu, 1);
        } else if (calibrationType == 5) {
            return ByteUtils.isBitSet(calibrationMenu, 2);
        } else if (calibrationType == 6) {
            return ByteUtils.isBitSet(calibrationMenu, 3);
        } else {
            return false;
        }
    }

    public boolean hasCalibrationStep(int calibrationType) {
        // Same type-to-bit mapping as hasCapability, applied to calibrationSeq.
        if (calibrationType == 4) {
            return ByteUtils.isBitSet(calibrationSeq, 1);
        } else if (calibrationType == 5) {
            return ByteUtils.isBitSet(calibrationSeq, 2);
        } else if (calibrationType == 6) {
            return ByteUtils.isBitSet(calibrationSeq, 3);
        } else {
            return false;
        }
    }

    public Observable<TimeResponse> sendSetTime() {
        // The reply type comes from SetTimeCommand's code, and the cast assumes that reply is a
        // TimeResponse.
        return sendCommand(new SetTimeCommand()).onErrorResumeNext(new Function<Throwable, ObservableSource<? extends ScribeResponse>>() {
            @Override
            public ObservableSource<? extends ScribeResponse> apply(Throwable throwable) throws Exception {
                return Observable.error(throwable);
            }

        }).cast(TimeResponse.class);
    }

    public boolean isDmpCalibrated() {
        return dmpCalibrated;
    }

    public boolean isSyncing() {
        return syncing;
    }

    public Observable<WriteConfigurationResponse> writeConfiguration(Configuration config) {
        // Converts the configuration into a write command and sets refresh to true, so the device
        // configuration is re-read and a ConfigurationChangedEvent is posted after the write
        // reply.
        return writeConfiguration(WriteConfigurationCommand.fromConfiguration(config), true);
    }

    public Observable<FileListResponse> readFileList(int directory) {
        // Per-call counter, like the one in readFile, so a resubscribed observable continues the
        // old count.
        final int [] count = new int[] {0};
        return Observable.create(new ObservableOnSubscribe<ScribeResponse>() {
            @Override
            public void subscribe(ObservableEmitter<ScribeResponse> emitter) throws Exception {
                forwardResponsesTo(emitter);
                commandExecutor.execute(new FileListCommand(directory), ScribeDevice.this);
            }
        })
                .filter(new Predicate<ScribeResponse>() {
                    @Override
                    public boolean test(final ScribeResponse scribeResponse) throws Exception {
                        return scribeResponse.getCommandType() == ScribeCommandType.FILE_LIST;
                    }
                })
                .subscribeOn(Schedulers.from(executor))
                .observeOn(AndroidSchedulers.mainThread())
                .timeout(5000L, TimeUnit.MILLISECONDS)
                .toFlowable(BackpressureStrategy.BUFFER)
                .onBackpressureBuffer(1024)
                .cast(FileListResponse.class)
                .map(new Function<ScribeResponse, FileListResponse>() {
                    @Override
                    public FileListResponse apply(final ScribeResponse scribeResponse) throws Exception {
                        count[0] ++;
                        return (FileListResponse) scribeResponse;
                    }
                })

                .takeUntil(new Predicate<ScribeResponse>() {
                    @Override
                    public boolean test(final ScribeResponse scribeResponse) throws Exception {
                        if (LOG.isDebugEnabled())
                            LOG.debug("File List Response: {}", ((FileListResponse) scribeResponse).getFileListIndex());
                        // Ends once the number of replies seen reaches the file count carried by
                        // the latest reply. For example, a count of 3 completes after the third
                        // FILE_LIST reply, and a count of 0 completes on the first. A 5-second gap
                        // without a reply fails with a timeout.
                        return (count[0] >= ((FileListResponse) scribeResponse).getFileCount());

                    }
                }).toObservable();

    }

    // Turns on notifications for the data characteristic; until that is done no replies reach
    // handleCharacteristicChanged. The subscribing thread blocks for up to 15 seconds on the
    // command's latch, and a timeout surfaces as a TimeoutException.
    public Observable<Boolean> openDataPipe() {
        LOG.info(Constants.LoggingMarker.SCRIBE, "Listening to data pipe.");
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                try {
                    final CountDownLatch latch = new CountDownLatch(1);
                    final SetCharNotificationCommand command = new SetCharNotificationCommand(latch, true, Constants.DATA_SERVICE_UUID, Constants.DATA_CHARACTERISTIC_UUID);
                    commandExecutor.execute(command, ScribeDevice.this);
                    if (latch.await(15000L, TimeUnit.MILLISECONDS)) {
                        emitter.onNext(Boolean.TRUE);
                        emitter.onComplete();
                    } else {
                        emitter.onError(new TimeoutException("Timeout waiting for listening to char. "));
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Must call this or the notifications will not be received.
     *
     * @param characteristic
     */
    public void handleCharacteristicChanged(BluetoothGattCharacteristic characteristic) {

        // Notifications from other characteristics are ignored. A payload that does not parse
        // gives null and is dropped.
        if (characteristic.getUuid().equals(Constants.DATA_CHARACTERISTIC_UUID)) {
            byte[] data = characteristic.getValue();
            ScribeResponse response = ScribeResponse.parse(getProtocol(), data, this);
            if (response != null) {
                // Every parsed reply is published before any listener runs, so waiting command
                // observables also see polling replies.
                responses.onNext(response);
                if (response instanceof PollingMPUResponse) {
                    PollingMPUResponse pollingMPUResponse = (PollingMPUResponse) response;
                    // At most one listener is called per reply, checked in the order motion,
                    // metrics, sacral. A reply whose matching listener is null falls through to
                    // the next check.
                    if (pollingMPUResponse.isMotion() && this.motionListener != null) {
                        motionListener.onMotionDataChanged(pollingMPUResponse.getMotionData());
                        return;
                    }
                    if (pollingMPUResponse.isRealTimeMetrics() && this.metricsListener != null) {
                        metricsListener.onMetricsDataChanged(pollingMPUResponse.getMetricsData());
                        return;
                    }
                    if (pollingMPUResponse.isSacralMetrics() && this.sacralMetricsListener != null) {
                        sacralMetricsListener.onSacralMetricDataChanged(pollingMPUResponse.getSacralMetricData());
                        return;
                    }
                }
            }
        }
    }

    /**
     * Closes the GATT, if any, and marks the device as disconnected.
     */
    public void cleanUp() {
        // The GATT is closed and the device and executor references are dropped only when a GATT
        // is set. The state is then set to DISCONNECTED and observers are notified even if it was
        // already disconnected, unlike setState.
        if (LOG.isDebugEnabled()) {
            LOG.debug(" {}:: onDisconnected  was called for GATT {} . Going to close", getSerialNumber(), gatt);
        }

        if (gatt != null) {
            LOG.info(Constants.LoggingMarker.SCRIBE, "Gatt Closed: {}", address);
            gatt.close();
            gatt = null;
            bluetoothDevice = null;
            commandExecutor = null;
        } else {
            LOG.warn("Could not close gatt for device: {} the GATT was null", this.address);
        }
        this.deviceState = DeviceState.DISCONNECTED;
        setChanged();
        notifyObservers();
    }

    /**
     * Returns a formatted string representing the diagnostic data from the device.
     *
     * @return an observable that delivers the entire diagnostic string.
     */
    public Observable<String> runDiagnostics() {

        // Only the final status passes. NOT_NOW becomes a DiagnosticException, and COMPLETE hands
        // the reply to DiagnosticReader, which reads the diagnostic data from this device.
        return performDiagnostics().filter(new Predicate<PerformDiagnosticsResponse>() {
            @Override
            public boolean test(final PerformDiagnosticsResponse performDiagnosticsResponse) throws Exception {
                return performDiagnosticsResponse.getDiagnosticStatus() == PerformDiagnosticsResponse.DiagnosticStatus.COMPLETE || performDiagnosticsResponse.getDiagnosticStatus() == PerformDiagnosticsResponse.DiagnosticStatus.NOT_NOW;
            }
        }).flatMap(new Function<PerformDiagnosticsResponse, ObservableSource<String>>() {

            @Override
            public ObservableSource<String> apply(final PerformDiagnosticsResponse response) throws Exception {
                if (response.getDiagnosticStatus() == PerformDiagnosticsResponse.DiagnosticStatus.NOT_NOW) {
                    return Observable.error(new DiagnosticException("Cannot perform diagnostics now."));
                } else {
                    return new DiagnosticReader(ScribeDevice.this, response).readDiagnostics();
                }
            }
        });
    }


    /**
     * Asks the device to perform diagnostics.
     *
     * @return an observable emitting the diagnostics responses until one is complete or not possible now.
     */
    public Observable<PerformDiagnosticsResponse> performDiagnostics() {
        // Sends the diagnostics request in READ mode and emits every PERFORM_DIAGNOSTICS reply
        // until COMPLETE or NOT_NOW. A one-minute gap between replies fails with a timeout.
        return Observable.create(new ObservableOnSubscribe<ScribeResponse>() {
            @Override
            public void subscribe(ObservableEmitter<ScribeResponse> emitter) throws Exception {
                forwardResponsesTo(emitter);
                commandExecutor.execute(new PerformDiagnosticsCommand(PerformDiagnosticsCommand.Mode.READ), ScribeDevice
                        .this);
            }
        })
                .filter(new Predicate<ScribeResponse>() {
                    @Override
                    public boolean test(ScribeResponse scribeResponse) throws Exception {
                        return scribeResponse.getCommandType() == ScribeCommandType.PERFORM_DIAGNOSTICS;
                    }
                })
                .timeout(1L, TimeUnit.MINUTES)
                .cast(PerformDiagnosticsResponse.class)
                .takeUntil(new Predicate<PerformDiagnosticsResponse>() {
                    @Override
                    public boolean test(PerformDiagnosticsResponse performDiagnosticsResponse) throws Exception {
                        LOG.info(Constants.LoggingMarker.SCRIBE, "Diagnostic response: {}",
                                performDiagnosticsResponse.getDiagnosticStatus());
                        return performDiagnosticsResponse.getDiagnosticStatus() == PerformDiagnosticsResponse
                                .DiagnosticStatus.COMPLETE || performDiagnosticsResponse.getDiagnosticStatus() ==
                                PerformDiagnosticsResponse.DiagnosticStatus.NOT_NOW;
                    }
                });
    }

    public Observable<ReadConfigurationResponse> readCalibrationConfig() {
        // Config point 0xAA0B needs protocol 3.5 or later. The calibration type is always taken
        // from the reply, but the menu and sequence masks only on protocol 3.9 or later. Older or
        // unknown protocols get an immediate error without any device traffic.
        if (protocol != null && protocol.isAtLeast3_5()) {
            return sendReadConfiguration(new ReadConfigurationCommand(0xAA0B))
                    .doOnNext(new Consumer<ReadConfigurationResponse>() {
                        @Override
                        public void accept(final ReadConfigurationResponse readConfigurationResponse) throws Exception {
                            calibrationType = readConfigurationResponse.getCalibrationType();
                            if (protocol.isAtLeast3_9()) {
                                calibrationMenu = readConfigurationResponse.getCalibrationMenu();
                                calibrationSeq = readConfigurationResponse.getCalibrationSeq();
                            }
                        }
                    });
        }
        return Observable.error(new Throwable("Config point 0xAA0B is not supported"));
    }

    // Public entry for any config point. The reply is matched on the command's own point with the
    // 5-second single-reply rules, and nothing is applied to the fields here.
    public Observable<ReadConfigurationResponse> sendReadConfiguration(final ReadConfigurationCommand command) {
        return Observable.create(new ObservableOnSubscribe<ScribeResponse>() {
            @Override
            public void subscribe(ObservableEmitter<ScribeResponse> emitter) throws Exception {
                forwardResponsesTo(emitter);
                commandExecutor.execute(command, ScribeDevice.this);
            }
        })
                .compose(configResponseFor(ScribeCommandType.READ_CONFIGURATION, command.getConfigPoint()))
                .cast(ReadConfigurationResponse.class);
    }

    public Observable<ReadConfigurationResponse> readVersionConfiguration() {
        // Reads config point 0xAAAA and replaces the hardware version, bootloader version and
        // protocol. Every later protocol check, such as the setMode epoch rule, the erase command
        // and the sync variant, then uses the device's values instead of the 9.0 default.
        return sendReadConfiguration(new ReadConfigurationCommand(0xAAAA))
                .flatMap(new Function<ReadConfigurationResponse, ObservableSource<ReadConfigurationResponse>>() {
                    @Override
                    public ObservableSource<ReadConfigurationResponse> apply(ReadConfigurationResponse readConfigurationResponse) throws Exception {
                        hardwareVersion = readConfigurationResponse.getHardwareVersion();
                        bootloaderVersion = readConfigurationResponse.getBootloaderVersion();
                        protocol = new Protocol(readConfigurationResponse.getProtocolVersion());
                        LOG.info(Constants.LoggingMarker.SCRIBE, "From RS service - HW {}, Protocol {}, Bootloader {}",
                                hardwareVersion.getVersion(), protocol.getVersion(), bootloaderVersion);
                        return Observable.just(readConfigurationResponse);
                    }
                });
    }

    public Observable<String> readSoftwareRevision() {
        return readStringCharacteristic(Constants.DEVICE_INFO_SERVICE_UUID, Constants.PROTOCOL_VERSION_CHARACTERISTIC_UUID, null)
                .flatMap(new Function<String, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(String protocolString) throws Exception {
                        LOG.info(Constants.LoggingMarker.SCRIBE, "Device Protocol: {}", protocolString);
                        // Only a value containing a dash is parsed. For "A-B" the protocol becomes
                        // A and the bootloader B, and with more dashes the parts after the second
                        // are ignored. Values without a dash leave both fields unchanged but are
                        // still emitted.
                        if (protocolString != null && !"".equals(protocolString) && protocolString.contains("-")) {
                            String[] protocolSplit = protocolString.split("-");
                            protocol = new Protocol(protocolSplit[0]);
                            if (protocolSplit.length > 1) {
                                bootloaderVersion = protocolSplit[1];
                            }
                        }
                        return Observable.just(protocolString);
                    }
                });
    }
}
