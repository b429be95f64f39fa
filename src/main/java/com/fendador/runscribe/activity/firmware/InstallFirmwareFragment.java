/*
 * Runs one firmware install on a scribe device as a wizard step. It reads the target address,
 * image path, versions and flags from the fragment arguments. Once the service binds, it either
 * connects to the device and commands it into DFU mode, or starts the upload straight away. Events
 * from FirmwareUpdateManager drive a local InstallState machine, and each state change redraws the
 * progress text, the bar and the device picture. Errors lead to scan-based recovery until a
 * failure limit is reached. Success may rescan for the regular-mode address and updates the stored
 * device record, then after a delay either returns a result to the caller or moves to the success
 * screen.
 */
package com.fendador.runscribe.activity.firmware;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.fendador.runscribe.ConfigurationManager;
import com.fendador.runscribe.R;
import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.activity.AbstractWizardActivity;
import com.fendador.runscribe.activity.SpellFragment;
import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.databinding.FragmentFirmwareInstallBinding;
import com.fendador.runscribe.firmware.FirmwareUpdateManager;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.scribesdk.Constants;
import com.fendador.scribesdk.CustomFullObserver;
import com.fendador.scribesdk.maintenance.DfuHelper;
import com.fendador.scribesdk.model.BatteryType;
import com.fendador.scribesdk.model.DeviceState;
import com.fendador.scribesdk.model.HardwareVersion;
import com.fendador.scribesdk.model.ScribeDevice;
import com.fendador.scribesdk.scanner.BaseScanResult;
import com.fendador.scribesdk.scanner.DeviceScanner;
import com.fendador.scribesdk.scanner.DeviceScannerFactory;
import com.fendador.scribesdk.scanner.DfuDeviceScanResult;
import com.fendador.scribesdk.scanner.ScribeDeviceScanResult;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lifecycle callbacks, scan callbacks and firmware events all go through setCurrentState, so
 * mCurrentState is the one value that refreshUI, back handling and scan filtering consult.
 */
public class InstallFirmwareFragment extends SpellFragment<FragmentFirmwareInstallBinding> {

    private static final Logger LOG = LoggerFactory.getLogger(InstallFirmwareFragment.class);

    /**
     * onUpdateError increments mFailureCount before comparing, so the first two errors trigger
     * recovery and the third one ends in BROKE.
     */
    private static final int MAX_UPDATE_FAILURE_COUNT = 3;
    /**
     * Bundle keys written by newInstance and read back in onCreate; the device address key's
     * string differs from its constant name, so both sides must go through the constant.
     */
    private static final String ARG_IMAGE_PATH = "ARG_IMAGE_PATH";
    private static final String ARG_DEVICE_ADDRESS = "ARG_DEVICE_PATH";
    private static final String ARG_SERIAL_NUMBER = "ARG_SERIAL_NUMBER";
    private static final String ARG_HARDWARE_VERSION = "ARG_HARDWARE_VERSION";
    private static final String ARG_FIRMWARE_VERSION = "ARG_FIRMWARE_VERSION";
    private static final String ARG_INSTALL_TYPE = "ARG_INSTALL_TYPE";
    private static final String ARG_FLAGS = "ARG_FLAGS";

    /**
     * Length in ms of the scan for the regular-mode device after an update, which starts after a
     * 3000 ms timer in findDeviceAndFinishProcess.
     */
    private static final long SCAN_TIMEOUT_AFTER_FW_UPDATE = 20 * 1000;
    /**
     * Delay in ms before mShowSuccess runs, applied on every path that posts it.
     */
    private static final long SHOW_SUCCESS_DELAY = 4 * 1000;

    /**
     * Each performScanning attempt is a 5000 ms scan, so ten attempts give recovery about 50
     * seconds to see the device before BROKE is shown.
     */
    private static final int MAX_SCAN_ATTEMPTS = 10;

    /**
     * Most of these come from manager events through toLocalState; ESTABLISHING_CONNECTION,
     * ENTERING_DFU, LOW_BATTERY_CHARGE, RECOVER, RESETTING and BROKE are set directly by this
     * class. BROKE and UPDATE_ABORTED count as finished for back handling.
     */
    enum InstallState {
        ESTABLISHING_CONNECTION, ESTABLISHING_DFU_CONNECTION, ENTERING_DFU, UPLOADING_IMAGE, INSTALLING_UPDATE, SUCCESS, UPDATE_ABORTED, BROKE, LOW_BATTERY_CHARGE, RECOVER, RESETTING
    }

    /**
     * Types of FW installation that could be performed
     */
    public enum InstallType {
        /** Installing new firmware in a device in regular mode; it is switched into DFU mode first */
        NORMAL,
        /** Installing new firmware in a device already in DFU mode */
        DFU_DEVICE_EXISTING,
        /** Installing new firmware in a device in DFU mode whose regular mode address is looked up after the update */
        DFU_DEVICE_NEW

    }

    private String mImagePath;
    /**
     * Regular-mode address; for DFU_DEVICE_NEW it starts equal to the DFU address and is replaced
     * when the device is found in regular mode after the update.
     */
    private String mDeviceAddress;
    /**
     * Address the image is uploaded to; set in onCreate and overwritten by the address a DFU scan
     * reports.
     */
    private String mDFUDeviceAddress;
    private String mSerialNumber;
    private HardwareVersion mHardwareVersion;
    private String mFirmwareVersion;
    private InstallType mInstallType;
    /**
     * Kept within 0..100 and only raised by updateProgress; RESETTING, RECOVER and reset() put it
     * back to 0.
     */
    private int mUploadProgress;
    private int mFailureCount = 0;
    /**
     * Set only when the battery check fails, and read by mShowLowChargeRunnable to choose the
     * dialog text.
     */
    private BatteryType mBatteryType;
    /**
     * Bit flags tested with FirmwareUpgradeActivity.isFlagOn for the forced-update and auto-close
     * options.
     */
    private int mFlags;

    private FirmwareUpdateManager mFirmwareUpdater;
    /**
     * Null until the first setCurrentState call; refreshUI then updates only the progress bar.
     */
    private InstallState mCurrentState;
    /**
     * Held from onResume to onPause, so firmware events are only handled while the fragment is
     * resumed.
     */
    private Disposable mFirmwareEventSubscription;
    private int mScanAttempt;
    private DeviceScanner mDeviceScanner;
    /**
     * Shared by performScanning and findDeviceAndFinishProcess; stopScanning disposes whichever
     * scan was assigned last.
     */
    private Disposable mScanSubscription;
    /**
     * Bound to the main looper, so every delayed runnable and the DFU search run on the UI thread.
     */
    private Handler mHandler;
    /**
     * Records whether the lit picture is shown, so turnOnLed and turnOffLed skip redrawing the
     * same state.
     */
    private boolean isLedOn;

    /**
     * The batchType value is stored under ARG_FLAGS and becomes mFlags.
     */
    public static InstallFirmwareFragment newInstance(final String deviceAddress, final String serialNumber, final HardwareVersion hardwareVersion, final String imagePath, final String fwVersion,
            final InstallType installType, final int batchType) {
        final InstallFirmwareFragment fragment = new InstallFirmwareFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_IMAGE_PATH, imagePath);
        args.putString(ARG_DEVICE_ADDRESS, deviceAddress);
        args.putString(ARG_SERIAL_NUMBER, serialNumber);
        args.putSerializable(ARG_HARDWARE_VERSION, hardwareVersion);
        args.putString(ARG_FIRMWARE_VERSION, fwVersion);
        args.putSerializable(ARG_INSTALL_TYPE, installType);
        args.putInt(ARG_FLAGS, batchType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If mActivity is not yet set, this only logs; onFragmentResume calls it again when
        // restarting after BROKE.
        keepScreenON();
        mHandler = new Handler(Looper.getMainLooper());
        mFirmwareUpdater = FirmwareUpdateManager.getInstance();
        // Statuses are cleared before onResume subscribes to the manager's event publisher.
        mFirmwareUpdater.clearStatuses();
        mDeviceScanner = DeviceScannerFactory.create(RunscribeApp.getBus());
        final Bundle args = getArguments();
        mImagePath = args.getString(ARG_IMAGE_PATH);
        // If the install type is absent, neither address branch below runs and both addresses stay
        // null.
        mInstallType = (InstallType) args.get(ARG_INSTALL_TYPE);
        final String deviceAddress = args.getString(ARG_DEVICE_ADDRESS);
        // For these types the given address is the regular-mode one, and the DFU address is
        // derived from it with DfuHelper.incrementAddress. For DFU_DEVICE_NEW the given address is
        // already the DFU address, so both fields hold it until the post-update scan finds the
        // regular one.
        if (mInstallType == InstallType.NORMAL || mInstallType == InstallType.DFU_DEVICE_EXISTING) {
            mDeviceAddress = deviceAddress;
            mDFUDeviceAddress = DfuHelper.incrementAddress(deviceAddress);
        } else if (mInstallType == InstallType.DFU_DEVICE_NEW) {
            mDeviceAddress = mDFUDeviceAddress = deviceAddress;
        }
        mSerialNumber = args.getString(ARG_SERIAL_NUMBER);
        mHardwareVersion = (HardwareVersion) args.getSerializable(ARG_HARDWARE_VERSION);
        mFirmwareVersion = args.getString(ARG_FIRMWARE_VERSION);
        mFlags = args.getInt(ARG_FLAGS);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        // Passing true forces the off picture even though isLedOn starts false; the one-argument
        // form would return early.
        turnOffLed(true);
        return view;
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        LOG.info("onFragmentResume");
        // Only a BROKE install restarts on resume, and counters are reset first so recovery gets
        // the full failure and scan budgets again.
        if (mCurrentState == InstallState.BROKE) {
            // Keep screen from going to sleep now that firmware is being installed
            keepScreenON();

            reset();
            recoverFirmwareUpdateProcess();
        }
    }

    @Override
    public boolean handleBackPress() {
        LOG.info(Constants.LoggingMarker.USER_INTERACTION, "Back button pressed when updating FW. mCurrentState = {}", mCurrentState);
        // Returning false lets the wizard handle back normally once the install has failed or been
        // aborted.
        if (areWeBroken()) {
            return false;
        }
        // A required update can't be left; otherwise ask for confirmation.
        if (!FirmwareUpgradeActivity.isFlagOn(mFlags, FirmwareUpgradeActivity.DFU_FLAG_FORCED_UPDATE)) {
            confirmBackPress();
        } else {
            LOG.warn("This is a required firmware update. Unable to go back now.");
        }
        // The press is consumed in both other cases, whether a dialog was shown or the update is
        // forced.
        return true;
    }

    @Override
    protected FragmentFirmwareInstallBinding getViewBinding() {
        return FragmentFirmwareInstallBinding.inflate(getLayoutInflater());
    }

    /**
     * Nothing on this screen is clickable, so no listeners are set.
     */
    @Override
    protected void initOnClickListeners() {
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unsubscribe.
        if (mFirmwareEventSubscription != null) {
            // Events published while paused are not seen; onResume subscribes anew, and earlier
            // state changes are not replayed by this code.
            mFirmwareEventSubscription.dispose();
            mFirmwareEventSubscription = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // PROGRESS and ERROR are handled directly, and RESETTING starts a scan to find the device
        // again. Every other type goes through toLocalState, whose null result for unmapped types
        // setCurrentState ignores.
        mFirmwareEventSubscription = mFirmwareUpdater.firmwareEventPublisher().subscribe(event -> {
            final FirmwareUpdateManager.EventType type = event.getType();

            switch (type) {
                case PROGRESS:
                    LOG.info(Constants.LoggingMarker.FIRMWARE_UPDATE, "FW event is progress update");
                    updateProgress(event.getProgress());
                    break;
                case ERROR:
                    LOG.error("FW event is error: {}", type.name());
                    onUpdateError();
                    break;
                case RESETTING:
                    LOG.info(Constants.LoggingMarker.FIRMWARE_UPDATE, "FW event is resetting");
                    setCurrentState(InstallState.RESETTING);
                    // mScanAttempt is not reset here, so attempts already used count toward
                    // MAX_SCAN_ATTEMPTS.
                    performScanning();
                    break;
                default:
                    LOG.info(Constants.LoggingMarker.FIRMWARE_UPDATE, "FW event is {}", type.name());
                    setCurrentState(toLocalState(type));
            }
        }, e1 -> {
            // A publisher error is only logged; the subscription then ends and no further events
            // arrive until the next onResume.
            LOG.warn("Error received from the firmware event publisher", e1);
        });
    }

    /**
     * Ask the user whether or not they want to back out of the install process. If they pick yes, abort the current update and go back.
     */
    private void confirmBackPress() {
        if (mActivity == null) {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.firmware_update_confirm_back_press_title);
        builder.setMessage(R.string.firmware_update_confirm_back_press_message);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                LOG.info(Constants.LoggingMarker.USER_INTERACTION, "User confirmed leaving the FW update screen");
                // Checked again at click time, since the dialog can still be showing after the
                // activity reference has been cleared.
                if (mActivity == null) {
                    return;
                }
                // Stop keeping screen ON
                dontKeepScreenON();
                // The update is aborted and any scan is stopped before leaving, so no callback
                // from them acts on the wizard afterwards.
                mFirmwareUpdater.abortFirmwareUpdate();

                stopScanning();

                getWizard().goBackNow();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int whichButton) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Attempt to connect to the device through the service. If that is successful, execute the enter DFU request.
     */
    private void connectAndStartDfuMode() {
        LOG.info("Attempting to start firmware transfer to {}", mDeviceAddress);
        // firstElement takes the service once. connect is given a 30000 ms timeout, and the filter
        // passes only CONNECTED or FIRMWARE_UPGRADE_REQUIRED emissions, so intermediate states
        // never reach onNext.
        mRunscribeServiceSubject.firstElement().toObservable().flatMap(service -> {
            if (!service.isConnected(mDeviceAddress)) {
                // The connecting state is shown only when the service has no connection yet;
                // otherwise the display goes straight to ENTERING_DFU.
                setCurrentState(InstallState.ESTABLISHING_CONNECTION);
            }
            return service.connect(mDeviceAddress, 30000L);
        }).filter(scribeDevice -> scribeDevice.getState() == DeviceState.CONNECTED || scribeDevice.getState() == DeviceState.FIRMWARE_UPGRADE_REQUIRED).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<ScribeDevice>() {

                    /**
                     * Examine new state of the scribe. If it is connected and its battery charge is sufficient, enter DFU mode.
                     * @param scribe connected SCRIBE device.
                     */
                    @Override
                    public void onNext(final ScribeDevice scribe) {
                        if (scribe.getState() == DeviceState.CONNECTED || scribe.getState() == DeviceState.FIRMWARE_UPGRADE_REQUIRED) {
                            final ConfigurationManager configurationManager = ConfigurationManager.getInstance();
                            // The threshold depends on both battery type and hardware version, so
                            // the same reading can pass on one device and fail on another.
                            final int minVoltage = configurationManager.getFirmwareUpdateVoltageThreshold(scribe.getBatteryType(), scribe.getHardwareVersion());
                            // Applied only for protocol 1.7 or later. With a threshold of 3000 mV,
                            // a reading of 2900 sets LOW_BATTERY_CHARGE, while readings of 3100 or
                            // 0 continue to ENTERING_DFU.
                            if (scribe.getProtocol().isAtLeast1_7() && scribe.getBatteryVoltage() < minVoltage && scribe.getBatteryVoltage() != 0) {
                                // Battery charge is too low for the update; a voltage of 0 is not taken into account
                                LOG.error("Unable to update the firmware due to the low battery charge - {} mV. Min required {} mV", scribe.getBatteryVoltage(), minVoltage);
                                // Save the battery type and go to the warning dialog
                                mBatteryType = scribe.getBatteryType();
                                setCurrentState(InstallState.LOW_BATTERY_CHARGE);
                            } else {
                                setCurrentState(InstallState.ENTERING_DFU);
                                LOG.info("Device is connected, sending dfu command.");
                                // Once the device disconnects after entering DFU mode, look for the DFU device and start the update
                                scribe.addObserver(new Observer() {
                                    @Override
                                    public void update(final Observable o, final Object arg) {
                                        if (scribe.getState() == DeviceState.DISCONNECTED) {
                                            // Remove the observer right away
                                            scribe.deleteObserver(this);
                                            LOG.info("Device is disconnected. Going to search the firmware update service");
                                            // Wait a bit before scanning
                                            mHandler.postDelayed(() -> findDfuDevice(), 2000);
                                        }
                                    }

                                    private void findDfuDevice() {
                                        findDFUDeviceAndStartUpdate();
                                    }
                                });
                                // Order the scribe to enter DFU mode.
                                scribe.enterDfu().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new CustomFullObserver<Boolean>() {

                                    public void onError(final Throwable throwable) {
                                        LOG.error("Error while entering dfu mode.", throwable);
                                        onUpdateError();
                                    }
                                });
                            }
                        }
                    }

                    // Connection failures, including the 30000 ms timeout, count as update errors
                    // and so lead to recovery or BROKE.
                    public void onError(final Throwable throwable) {
                        LOG.warn("Error occurred attempting to connect to the device.", throwable);
                        onUpdateError();
                    }
                });
    }

    private void keepScreenON() {
        if (mActivity == null) {
            LOG.error("Cannot start keeping screen ON - activity is null");
            return;
        }
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void dontKeepScreenON() {
        if (mActivity == null) {
            LOG.error("Cannot stop keeping screen ON - activity is null");
            return;
        }
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void findDFUDeviceAndStartUpdate() {
        LOG.info("Trying to find the DFU device with address {}", mDFUDeviceAddress);
        // Scans for up to 5000 ms, passing the regular-mode address to DfuHelper. A discovered
        // device's address replaces mDFUDeviceAddress before the upload starts.
        DfuHelper.scanForDfuDevice(RunscribeApp.getBus(), mDeviceAddress, 5000).subscribe(new CustomFullObserver<BaseScanResult>() {
            @Override
            public void onNext(final BaseScanResult scanResult) {
                LOG.info("DFU device with address {} has been discovered. Start firmware update", scanResult.getDeviceAddress());
                mDFUDeviceAddress = scanResult.getDeviceAddress();
                startFirmwareUpdate(mDFUDeviceAddress);
            }

            @Override
            public void onError(final Throwable throwable) {
                // On timeout or any other scan error, the upload still starts with the last known
                // DFU address.
                if (throwable instanceof TimeoutException) {
                    LOG.error("Device has not been discovered. Start the firmware update anyway");
                } else {
                    LOG.error("Error occurred while scanning for DFU scribe. Start firmware update anyway.", throwable);
                }
                // Start anyway
                startFirmwareUpdate(mDFUDeviceAddress);
            }
        });
    }

    private void findDeviceAndFinishProcess() {
        LOG.info("Going to find device in regular mode. DFU device address: {}", mDFUDeviceAddress);
        // The counterpart of the increment in onCreate; a match on either the DFU or the derived
        // regular address counts as this device.
        final String regularModeDeviceAddress = DfuHelper.decrementAddress(mDFUDeviceAddress);

        // Waits 3000 ms, then scans for SCAN_TIMEOUT_AFTER_FW_UPDATE with results delivered on the
        // main thread; results from other devices are ignored.
        mScanSubscription = io.reactivex.Observable.timer(3000, TimeUnit.MILLISECONDS).flatMap(aLong -> mDeviceScanner.scan(SCAN_TIMEOUT_AFTER_FW_UPDATE, false)).observeOn(AndroidSchedulers.mainThread()).subscribe(scanResult -> {
            if (scanResult.getDeviceAddress().equals(mDFUDeviceAddress) || scanResult.getDeviceAddress().equals(regularModeDeviceAddress)) {
                // Stop the subscription
                if (!mScanSubscription.isDisposed()) {
                    mScanSubscription.dispose();
                }
                if (scanResult instanceof ScribeDeviceScanResult) {
                    LOG.info("Found device with address {} in regular mode. Finish process.", scanResult.getDeviceAddress());
                    mDeviceAddress = scanResult.getDeviceAddress();
                    // Need to save this address in the database
                    if (mSerialNumber != null) {
                        LOG.info("Saving BT address {} for scribe {}", scanResult.getDeviceAddress(), mSerialNumber);
                        final UserDeviceDAO userDeviceDAO = new UserDeviceDAO();
                        userDeviceDAO.findUserDeviceBySerialNumber(mSerialNumber).flatMap(userDevice -> {
                            userDevice.setAddress(scanResult.getDeviceAddress());
                            return userDeviceDAO.insertOrUpdateUserDevice(userDevice);
                        }).subscribe(new CustomFullObserver<UserDevice>() {

                            @Override
                            public void onError(final Throwable e) {
                                LOG.error("Error saving BT address {} for scribe {}. Error: {}", scanResult.getDeviceAddress(), mSerialNumber, e);
                            }
                        });
                    }
                    // Let's show success in a few seconds
                    mHandler.postDelayed(mShowSuccess, SHOW_SUCCESS_DELAY);
                } else if (scanResult instanceof DfuDeviceScanResult) {
                    // A DFU-mode result means the device restarted into DFU, so the install is
                    // retried, and success is not posted on this path.
                    LOG.warn("Anomaly - device booted back into the DFU mode after the update");
                    recoverFirmwareUpdateProcess();
                }
            }
        }, throwable -> {
            // A scan error or a scan ending with no match still shows success, because the image
            // upload had already completed.
            LOG.error("Error while scanning for devices.", throwable);
            // Let's show success in a few seconds
            mHandler.postDelayed(mShowSuccess, SHOW_SUCCESS_DELAY);
        }, () -> {
            LOG.info("Device in regular mode has not been found. Just finish process.");
            // Let's show success in a few seconds
            mHandler.postDelayed(mShowSuccess, SHOW_SUCCESS_DELAY);
        });
    }

    /**
     * Called from refreshUI when the state becomes SUCCESS.
     */
    private void finishProcess() {
        if (mInstallType == InstallType.DFU_DEVICE_NEW) {
            // Scan again and check whether the device is in the normal mode
            // The device which reboots into normal mode may have a different BT address.
            // Checking for that...
            findDeviceAndFinishProcess();
        } else {
            // Here mDeviceAddress is already the device's regular-mode address, so it is used
            // directly to look up the stored record.
            updateDatabase();
        }
    }

    /**
     * Every error path funnels here, so mFailureCount counts all kinds of failure together until
     * reset() clears it.
     */
    private void onUpdateError() {
        LOG.error("Error occurred. Trying to recover the process");
        mFailureCount++;
        if (mFailureCount >= MAX_UPDATE_FAILURE_COUNT) {
            LOG.error("Exceeded number of recovery attempts. Show error.");
            setCurrentState(InstallState.BROKE);
        } else {
            recoverFirmwareUpdateProcess();
        }
    }

    /**
     * One call is one 5000 ms scan; a scan that completes without a match calls this again. For
     * example, attempts 1 to 10 each scan, and the eleventh call finds 10 >= 10 and sets BROKE.
     */
    private void performScanning() {
        // Check if device is already connected in the background by the service
        if (mRunscribeServiceSubject.getValue().isConnected(mDeviceAddress)) {
            LOG.info("Device {} has been connected in background. Start DFU mode", mDeviceAddress);
            connectAndStartDfuMode();
            return;
        }
        if (mScanAttempt >= MAX_SCAN_ATTEMPTS) {
            LOG.error("Device wasn't found in {} attempts. Show error", MAX_SCAN_ATTEMPTS);
            setCurrentState(InstallState.BROKE);
            return;
        }
        mScanAttempt++;
        LOG.info("Perform scanning. Attempt #{}", mScanAttempt);
        mScanSubscription = mDeviceScanner.scan(5000, false).observeOn(AndroidSchedulers.mainThread()).subscribe(scanResult -> {
            // Results are acted on only while recovering or resetting, so scans that are still
            // running after the state has moved on do nothing.
            if ((mCurrentState == InstallState.RECOVER || mCurrentState == InstallState.RESETTING)
                    && (scanResult.getDeviceAddress().equals(mDeviceAddress) || scanResult.getDeviceAddress().equals(mDFUDeviceAddress))) {
                // Disposing before acting prevents the completion callback from starting yet
                // another scan.
                stopScanning();
                // A regular-mode device goes through the full connect and DFU path; a device
                // already in DFU mode gets the upload directly.
                if (scanResult instanceof ScribeDeviceScanResult) {
                    LOG.info("Found RunScribe with address {} which we are going to update", scanResult.getDeviceAddress());
                    connectAndStartDfuMode();
                } else if (scanResult instanceof DfuDeviceScanResult) {
                    LOG.info("Found DFU device with address {} which we are going to update", scanResult.getDeviceAddress());
                    startFirmwareUpdate(scanResult.getDeviceAddress());
                }
            }
        }, throwable -> {
            // A scan error goes straight to BROKE without touching mFailureCount.
            LOG.error("Scan error: ", throwable);
            stopScanning();
            setCurrentState(InstallState.BROKE);
        }, () -> {
            LOG.info("Scan completed");
            stopScanning();
            performScanning();
        });
    }

    /**
     * Resets the scan budget but not mFailureCount, so repeated errors still reach
     * MAX_UPDATE_FAILURE_COUNT.
     */
    private void recoverFirmwareUpdateProcess() {
        LOG.info("Going to recover the firmware update process");
        setCurrentState(InstallState.RECOVER);
        mScanAttempt = 0;
        performScanning();
    }

    /**
     * Reset UI elements based upon the current state.
     */
    private void refreshUI() {
        // updateProgress also calls this, so the current state's case, side effects included, runs
        // again whenever progress rises.
        if (mCurrentState != null) {
            switch (mCurrentState) {
                case ESTABLISHING_CONNECTION:
                    binding.progressText.setText(R.string.firmware_status_initial_connect);
                    turnOffLed();
                    break;
                case ESTABLISHING_DFU_CONNECTION:
                    binding.progressText.setText(R.string.firmware_status_initial_connect);
                    turnOnLed();
                    break;
                case ENTERING_DFU:
                    binding.progressText.setText(R.string.firmware_status_entering_dfu);
                    turnOnLed();
                    break;
                case RESETTING:
                    // Progress returns to 0 and the picture ends lit (blue), whatever it showed
                    // before.
                    mUploadProgress = 0;
                    turnOffLed();
                    binding.progressText.setText(R.string.firmware_status_entering_dfu);
                    turnOnLed();
                    break;
                case UPLOADING_IMAGE:
                    binding.progressText.setText(getResources().getString(R.string.firmware_status_percentage, mUploadProgress));
                    // Update led color
                    if (mUploadProgress == 0) {
                        if (mHardwareVersion == HardwareVersion.SCRIBE_HW_V4_0) {
                            isLedOn = true;
                            binding.scribe.setImageResource(R.drawable.runscribe_4_0_green);
                        } else if (mHardwareVersion == HardwareVersion.SCRIBE_HW_V3_0) {
                            isLedOn = true;
                            binding.scribe.setImageResource(R.drawable.runscribe_3_0_green);
                        } else {
                            turnOnLed();
                        }
                    }
                    break;
                case INSTALLING_UPDATE:
                    binding.progressText.setText(R.string.firmware_status_installing_update);
                    turnOffLed();
                    break;
                case UPDATE_ABORTED:
                    binding.progressText.setText(R.string.firmware_status_update_aborted);
                    turnOffLed();
                    // The 1000 ms delay leaves the status text visible before the dialog appears.
                    mHandler.postDelayed(mShowAbortedRunnable, 1000);
                    break;
                case SUCCESS:
                    turnOffLed();
                    // Install process has succeeded. Finish it before proceeding to the next step.
                    finishProcess();

                    break;
                case BROKE:
                    binding.progressText.setText(R.string.an_error_occured);
                    turnOffLed();
                    // mShowError replaces this step with the failure screen after 1000 ms.
                    mHandler.postDelayed(mShowError, 1000);
                    break;
                case LOW_BATTERY_CHARGE:
                    turnOnLed();
                    // The low-charge dialog follows after 1000 ms; the device picture stays lit
                    // meanwhile.
                    mHandler.postDelayed(mShowLowChargeRunnable, 1000);
                    break;
                case RECOVER:
                    mUploadProgress = 0;
                    binding.progressText.setText(R.string.firmware_status_recover_update);
                    turnOffLed();
                    break;
            }
        }
        // The bar follows mUploadProgress even when no state has been set yet.
        binding.progress.setProgress(mUploadProgress);
    }

    /**
     * Clears only the counters and progress; mCurrentState is left as it was.
     */
    private void reset() {
        mUploadProgress = 0;
        mScanAttempt = 0;
        mFailureCount = 0;
    }

    private void setCurrentState(final InstallState state) {
        // Null and repeated states are ignored, so refreshUI runs once per real change.
        if (state != null && mCurrentState != state) {
            mCurrentState = state;
            refreshUI();
        }
    }

    private boolean areWeBroken() {
        // These states are final for this screen, and handleBackPress then lets back through.
        return mCurrentState == InstallState.BROKE || mCurrentState == InstallState.UPDATE_ABORTED;
    }

    private void startFirmwareUpdate(final String deviceAddress) {
        // Nothing starts if the activity is gone or finishing, and no error is reported in that
        // case.
        if (mActivity != null && !mActivity.isFinishing()) {
            LOG.info("Starting the firmware update");
            // The image is passed as a File built from mImagePath, together with a fixed device
            // name and the hardware version.
            mFirmwareUpdater.startFirmwareUpdate(mActivity, deviceAddress, "RunScribe", mHardwareVersion, new File(mImagePath));
        }
    }

    private void stopScanning() {
        LOG.info("Stop scanning");
        // Safe to call repeatedly or before any scan exists; it disposes only a live subscription.
        if (mScanSubscription != null && !mScanSubscription.isDisposed()) {
            mScanSubscription.dispose();
        }
    }

    private InstallState toLocalState(final FirmwareUpdateManager.EventType eventType) {
        InstallState state = null;
        // A null event type or any type not listed below yields null, which setCurrentState
        // ignores.
        if (eventType != null) {
            switch (eventType) {
                case STARTED:
                    state = InstallState.UPLOADING_IMAGE;
                    break;
                case COMPLETED:
                    state = InstallState.SUCCESS;
                    break;
                case VALIDATING:
                    state = InstallState.INSTALLING_UPDATE;
                    break;
                case ABORTED:
                    state = InstallState.UPDATE_ABORTED;
                    break;
                case CONNECTING:
                    state = InstallState.ESTABLISHING_DFU_CONNECTION;
                    break;
                default:
                    LOG.warn("Unknown status");
                    break;
            }
        }
        return state;
    }

    private void updateDatabase() {
        // When mActivity is null, nothing is written and no success runnable is posted.
        if (mActivity != null) {
            final UserDeviceDAO userDeviceDAO = new UserDeviceDAO();
            userDeviceDAO.findUserDevice(mDeviceAddress).observeOn(AndroidSchedulers.mainThread()).subscribe(new CustomFullObserver<UserDevice>() {
                public void onNext(final UserDevice userDevice) {
                    if (userDevice != null) {
                        userDevice.setFirmwareVersion(mFirmwareVersion);
                        // The write is started without waiting for its result, and its outcome
                        // does not delay success.
                        userDeviceDAO.insertOrUpdateUserDevice(userDevice).subscribe();
                        LOG.info("Device's firmware has been updated to version {}", mFirmwareVersion);
                    } else {
                        LOG.warn("Device with address {} not found in database", mDeviceAddress);
                    }
                }

                // Success is posted once the lookup completes, whether or not a record was found.
                @Override
                public void onComplete() {
                    mHandler.postDelayed(mShowSuccess, SHOW_SUCCESS_DELAY);
                }
            });
        } else {
            LOG.warn("Activity was null - unable to refresh firmware information in the database.");
        }
    }

    private void turnOffLed() {
        turnOffLed(false);
    }

    private void turnOffLed(final boolean setOff) {
        // Without the force flag, the call does nothing if the picture is already off.
        if (!isLedOn && !setOff) {
            return;
        }
        isLedOn = false;
        if (mHardwareVersion == HardwareVersion.SCRIBE_HW_V4_0) {
            binding.scribe.setImageResource(R.drawable.runscribe_4_0_off);
        } else if (mHardwareVersion == HardwareVersion.SCRIBE_HW_V3_0) {
            binding.scribe.setImageResource(R.drawable.runscribe_3_0_off);
        } else if (mHardwareVersion == HardwareVersion.SCRIBE_HW_V1_5 || mHardwareVersion == HardwareVersion.SCRIBE_HW_V2_0) {
            binding.scribe.setImageResource(R.drawable.runscribe_1_5_off);
        } else {
            binding.scribe.setImageResource(R.drawable.runscribe_1_0_off);
        }
    }

    private void turnOnLed() {
        // Does nothing when already lit, which keeps a green upload picture from being replaced.
        if (isLedOn) {
            return;
        }
        isLedOn = true;
        if (mHardwareVersion == HardwareVersion.SCRIBE_HW_V4_0) {
            binding.scribe.setImageResource(R.drawable.runscribe_4_0_blue);
        } else if (mHardwareVersion == HardwareVersion.SCRIBE_HW_V3_0) {
            binding.scribe.setImageResource(R.drawable.runscribe_3_0_blue);
        } else if (mHardwareVersion == HardwareVersion.SCRIBE_HW_V1_5 || mHardwareVersion == HardwareVersion.SCRIBE_HW_V2_0) {
            binding.scribe.setImageResource(R.drawable.runscribe_1_5_blue);
        } else {
            binding.scribe.setImageResource(R.drawable.runscribe_1_0_blue);
        }
    }

    /**
     * With auto close on, the wizard finishes with RESULT_OK and extras for device address,
     * firmware version and hardware version. Otherwise the values are stored through scribe() and
     * the wizard moves to the success fragment.
     */
    private final Runnable mShowSuccess = new Runnable() {
        @Override
        public void run() {
            LOG.info("Show success");
            dontKeepScreenON();
            // Auto close is on: close the FUA and report the firmware updater result back to the activity which launched the FUA
            final boolean shouldWeClose = FirmwareUpgradeActivity.isFlagOn(mFlags, FirmwareUpgradeActivity.DFU_FLAG_AUTO_CLOSE);
            if (shouldWeClose) {
                LOG.info("Auto close is turned on - closing FUA and sending control back to activity. address: {}", mDeviceAddress);
                final Intent intent = new Intent();
                intent.putExtra("scribe.fua.device_address", mDeviceAddress);
                intent.putExtra("scribe.fua.firmware_version", mFirmwareVersion);
                intent.putExtra("scribe.fua.hardware_version", mHardwareVersion);
                getWizard().setResult(Activity.RESULT_OK, intent);
                getWizard().finish();
            } else {
                // Show success screen and store firmware address/version for the follow up workflows
                scribe("device.address.key", mDeviceAddress);
                scribe("firmware.version.key", mFirmwareVersion);
                // Make the final transition
                getWizard().useSpell(new FirmwareUpgradeSuccessFragment());
            }
        }
    };

    /**
     * Releases the screen-on flag and replaces this step with the failure fragment, passing the
     * device address, hardware version and install type.
     */
    private final Runnable mShowError = new Runnable() {
        @Override
        public void run() {
            LOG.error("Show error");

            // The act is done. Update the UI to show an error
            dontKeepScreenON();
            getWizard().useSpell(UpdatedFailedFragment.newInstance(mDeviceAddress, mHardwareVersion, mInstallType));
        }
    };

    /**
     * Shows the dialog only while a wizard is attached; OK closes it with RESULT_CANCELED.
     */
    private final Runnable mShowAbortedRunnable = new Runnable() {
        @Override
        public void run() {
            LOG.info("Show aborted");

            final AbstractWizardActivity act = getWizard();
            if (act != null) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle(R.string.firmware_update_aborted_title);
                builder.setMessage(R.string.firmware_update_aborted_message);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        LOG.info("User aborted the firmware installation process.  Closing wizard");
                        dontKeepScreenON();

                        act.setResult(Activity.RESULT_CANCELED);
                        act.finish();
                    }
                });
                builder.create().show();
            }
        }
    };

    /**
     * LI_ION selects the recharge message, while any other type, null included, selects the
     * replace message. OK closes the wizard with RESULT_CANCELED.
     */
    private final Runnable mShowLowChargeRunnable = new Runnable() {
        @Override
        public void run() {
            LOG.warn("Show low charge error");

            final AbstractWizardActivity act = getWizard();
            if (act != null) {
                final String message;
                if (mBatteryType == BatteryType.LI_ION) {
                    message = getString(R.string.firmware_update_recharge_battery_message);
                } else {
                    message = getString(R.string.firmware_update_replace_battery_message);
                }
                final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle(R.string.low_battery);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Close firmware update with CANCELED status
                        LOG.warn("Battery charge is too low to complete the firmware update. Closing wizard");
                        dontKeepScreenON();

                        act.setResult(Activity.RESULT_CANCELED);
                        act.finish();
                    }
                });
                builder.create().show();
            }
        }
    };

    /**
     * The install begins only once the service is bound, because connecting and scanning both
     * depend on the service.
     */
    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        super.onServiceConnected(name, service);
        LOG.info("Start firmware update for type: {}", mInstallType);
        if (mInstallType == InstallType.NORMAL) {
            // Connect to the device and switch it into DFU mode
            connectAndStartDfuMode();
        } else if (mInstallType == InstallType.DFU_DEVICE_EXISTING || mInstallType == InstallType.DFU_DEVICE_NEW) {
            // The device is already in DFU mode: start the FW update right away.
            // For "DFU_DEVICE_NEW" the device is looked up in regular mode after the FW update is complete
            turnOnLed();
            // No DFU switch is needed for these types, so the upload starts immediately at the DFU
            // address; with a null install type nothing starts.
            startFirmwareUpdate(mDFUDeviceAddress);
        }
    }

    /**
     * Example: clamp(130, 0, 100) gives 100 and clamp(-5, 0, 100) gives 0; if min exceeds max, the
     * result is always min.
     */
    public static int clamp(final int v, final int min, final int max) {
        return Math.max(min, Math.min(max, v));
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LOG.info("I'm bout to install firmware to device {}", mDeviceAddress);
    }

    private void updateProgress(final int progress) {
        // Example: after 35, a report of 40 redraws the screen, a later 30 is ignored, and 120 is
        // clamped to 100.
        final int actualProgress = clamp(progress, 0, 100);
        if (actualProgress > mUploadProgress) {
            // Only care if the progress has increased
            mUploadProgress = actualProgress;
            refreshUI();
        }
    }

}
