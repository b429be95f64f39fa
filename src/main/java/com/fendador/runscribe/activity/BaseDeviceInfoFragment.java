/*
 * Shows one paired Scribe's status and settings and lets the user rename it, change its foot or
 * mount location, calibrate, sync, connect, disconnect, forget it and install firmware. Subclasses
 * supply every view through abstract accessors plus paintStatus and hardware details, while this
 * class fetches and paints the data. Most actions wait for the first RunscribeService from
 * mRunscribeServiceSubject and paint back on the main thread. onCreate reads the device identity
 * from arguments and onResume registers the bus listener and repaints. Foot or location edits come
 * back through onActivityResult into updateDeviceConfiguration, whose hardware 3.0+ path continues
 * in ConfigUpdatePrimaryStep to keep primary-pod flags consistent.
 */
package com.fendador.runscribe.activity;

import io.reactivex.Observable;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;

import com.google.android.material.snackbar.Snackbar;
import com.fendador.runscribe.ConfigurationManager;
import com.fendador.runscribe.R;
import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.activity.device.DeviceInfoFragmentV10;
import com.fendador.runscribe.activity.device.DeviceInfoFragmentV15;
import com.fendador.runscribe.activity.event.CloseCurrentFragmentEvent;
import com.fendador.runscribe.activity.firmware.FirmwareUpgradeActivity;
import com.fendador.runscribe.activity.firmware.InstallFirmwareFragment;
import com.fendador.runscribe.activity.sync.SingleSyncActivity;
import com.fendador.runscribe.activity.tools.ToolsActivity;
import com.fendador.runscribe.activity.view.InputTextDialogFragment;
import com.fendador.runscribe.btle.DeviceControlManager;
import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.model.FirmwareInfo;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.runscribe.rest.RunscribeApiManager;
import com.fendador.runscribe.rest.model.ServerDevice;
import com.fendador.runscribe.service.DeviceConfigurationService;
import com.fendador.runscribe.service.FirmwareService;
import com.fendador.runscribe.service.RunscribeService;
import com.fendador.runscribe.service.event.DetectedRecordingDeviceEvent;
import com.fendador.runscribe.service.event.DeviceNameChangedEvent;
import com.fendador.runscribe.service.event.UserDeviceUpdatedEvent;
import com.fendador.runscribe.util.DateUtils;
import com.fendador.scribesdk.Constants;
import com.fendador.scribesdk.CustomFullObserver;
import com.fendador.scribesdk.event.ScribeConnectionEvent;
import com.fendador.scribesdk.model.BatteryType;
import com.fendador.scribesdk.model.DeviceState;
import com.fendador.scribesdk.model.Foot;
import com.fendador.scribesdk.model.HardwareVersion;
import com.fendador.scribesdk.model.Placement;
import com.fendador.scribesdk.model.ScribeDevice;
import com.fendador.scribesdk.model.StatusMode;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import androidx.viewbinding.ViewBinding;

import com.squareup.otto.Subscribe;

/**
 * Displays the status and parameters of the Scribe.
 */
abstract public class BaseDeviceInfoFragment<VB extends ViewBinding> extends RunscribeServiceFragment<VB> {

    private static final Logger LOG = LoggerFactory.getLogger(BaseDeviceInfoFragment.class);
    /**
     * Argument keys: onCreate reads the name, address and serial, and onResume re-reads the
     * address. ARG_DEVICE_ADDRESS and ARG_DEVICE_NAME also serve as keys in the saved-instance
     * bundle, and ARG_HARDWARE_VERSION is the extra key sent to EditMountActivity.
     */
    public static final String ARG_DEVICE_NAME = "ARG_DEVICE_NAME";
    public static final String ARG_DEVICE_ADDRESS = "ARG_DEVICE_ADDRESS";
    public static final String ARG_DEVICE_SERIAL = "ARG_DEVICE_SERIAL";
    public static final String ARG_DEVICE_SIDE = "ARG_DEVICE_SIDE";
    public static final String ARG_DEVICE_PLACEMENT = "ARG_DEVICE_PLACEMENT";
    public static final String ARG_HARDWARE_VERSION = "ARG_HARDWARE_VERSION";
    /**
     * Request codes that onActivityResult tells apart. The firmware code only clears isMidUpdate;
     * any other code goes through the network check and then the foot or location switch.
     */
    private static final int REQUEST_CODE_EDIT_LOCATION = 900;
    private static final int REQUEST_CODE_EDIT_FOOT = 901;
    private static final int REQUEST_CODE_FIRMWARE_UPGRADE = 902;
    /**
     * Saved-state key for mRefreshRemoteDevice; onCreate falls back to true when the key is
     * missing.
     */
    private static final String BUNDLE_REFRESH_REMOTE_DEVICE = "REFRESH_REMOTE_DEVICE";

    protected String mDeviceAddress;
    protected String mDeviceSerial;
    protected String mDeviceName;
    protected DeviceConfigurationService mConfigService;
    /**
     * When true, onResume refreshes a connected device or connects a disconnected one. The foot
     * and location editors clear it before launching, so the resume that follows their return
     * skips that work once and sets it back to true.
     */
    protected boolean mRefreshRemoteDevice;
    protected Foot mDeviceFoot;
    protected Placement mDevicePlacement;
    /**
     * Blocks a second firmware update while one is pending. It is set when the install button
     * proceeds and cleared when the user cancels the old-Android warning, when the firmware lookup
     * fails, or when the upgrade activity returns any result.
     */
    private boolean isMidUpdate = false;
    private FirmwareService mFirmwareService;
    /**
     * Last connection state recorded by updateDeviceConnectionState; onDeleteScribeConfirmed reads
     * it to decide whether to disconnect before deleting.
     */
    private boolean mIsDeviceConnected;
    /**
     * Copied from getHardwareVersion() each time paintDeviceInfo runs, and null before that.
     * updateDeviceConfiguration, updatePrimaryStarButton, the install button and
     * ConfigUpdatePrimaryStep read this copy.
     */
    private HardwareVersion mHardwareVersion;
    /**
     * Tags put on the warning banner so its click handler knows which warning is shown. The
     * handler compares with ==, which matches because this class only tags the banner with these
     * constants or null.
     */
    private static final String WARNING_BANNER_LOW_BATTERY_TYPE = "warning_banner_low_battery_type";
    private static final String WARNING_BANNER_NEED_CALIBRATION_TYPE = "warning_banner_need_calibration_type";

    //title for ant_id and serial rows is clickable and should change its value onClick event
    private boolean isAntIdPresented;

    // Menu options
    MenuItem mSyncButton;
    /**
     * Menu items captured in onCreateOptionsMenu and null until then. updateMenuOptions shows sync
     * and disconnect only while the device is connected, and connect only while it is not.
     */
    MenuItem mConnectButton;
    MenuItem mDisconnectButton;

    /**
     * Chooses the layout variant by hardware: a 2.0 device passes isAtLeast(1.5) and gets
     * DeviceInfoFragmentV15, while a 1.0 device gets DeviceInfoFragmentV10. The caller must still
     * attach arguments, since onCreate reads them without a null check.
     */
    public static BaseDeviceInfoFragment getFragment(HardwareVersion hardwareVersion) {
        if (hardwareVersion.isAtLeast(HardwareVersion.SCRIBE_HW_V1_5)) {
            return new DeviceInfoFragmentV15();
        } else {
            return new DeviceInfoFragmentV10();
        }
    }

    /**
     * Package-level bridges that let ConfigUpdatePrimaryStep and PrimaryPodReconciler read the
     * private hardware version, run the private primary-marking logic and log through this class's
     * logger.
     */
    static HardwareVersion getHardwareVersionOf(BaseDeviceInfoFragment fragment) {
        return fragment.mHardwareVersion;
    }

    static Observable<UserDevice> markPrimaryAfterLocationChange(BaseDeviceInfoFragment fragment,
                                                          Placement newPlacement,
                                                          Placement oldPlacement,
                                                          Foot foot,
                                                          List<UserDevice> scribeDevices) {
        return fragment.findAndMarkPrimaryDeviceAfretLocationChange(newPlacement, oldPlacement, foot, scribeDevices);
    }

    static Logger logger() {
        return LOG;
    }

    /**
     * View accessors that each subclass maps onto its own binding; this class reads and writes
     * views only through them. mStarButton may return null, which updatePrimaryStarButton checks
     * for.
     */
    abstract protected TextView mLocation();
    abstract protected TextView mFoot();
    abstract protected SwipeRefreshLayout mRootView();
    abstract protected ImageButton mStarButton();
    abstract protected LinearLayout getEditNameLayout();
    abstract protected LinearLayout getEditFootLayout();
    abstract protected LinearLayout getEditLocationLayout();
    abstract protected LinearLayout getToolsLayout();
    abstract protected View mWarningBanner();
    abstract protected TextView mWarningBannerText();
    abstract protected TextView mBatteryLevel();
    abstract protected ImageView mChevron();
    abstract protected TextView mName();
    abstract protected TextView mStorage();
    abstract protected TextView mLastSync();
    abstract protected TextView mFirmwareVersion();
    abstract protected TextView mIdentifierTitle();
    abstract protected TextView mIdentifierValue();
    abstract protected View mFirmwareAvailableContainer();
    abstract protected TextView mLabelInstallFirmware();
    abstract protected Button mButtonInstallFirmware();

    /**
     * Subclass hooks: paintStatus draws the connected or disconnected look, and the others report
     * the hardware version, battery type and low-battery banner text.
     */
    abstract protected void paintStatus(boolean isConnected);

    abstract protected HardwareVersion getHardwareVersion();
    abstract protected BatteryType getBatteryType();
    abstract protected String getLowBatteryWarningBannerText();

    /**
     * Handles the name typed in the rename dialog. The network is checked again at submit time,
     * not only when the dialog was opened, and an empty name is ignored. mDeviceName, the label
     * and the title change only after the configuration service emits, so a failed update leaves
     * the old name on screen.
     */
    private final InputTextDialogFragment.OnInputTextResultListener mDeviceNameResultListener = new InputTextDialogFragment.OnInputTextResultListener() {
        @Override
        public void onInputTextResult(final String text) {
            if (!RunscribeApp.isNetworkAvailable(getContext())) {
                LOG.error("No Internet connection to change name");
                showNoInternetPopup();
                return;
            }
            if (!TextUtils.isEmpty(text)) {
                mConfigService.updateDeviceName(mDeviceAddress, text, getContext())
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .subscribe(new CustomFullObserver<UserDevice>() {


                            @Override
                            public void onNext(UserDevice s) {
                                Snackbar.make(mRootView(), "Device name updated", Snackbar.LENGTH_SHORT).show();
                                mDeviceName = text;
                                mName().setText(text);
                                refreshTitle();
                            }

                            @Override
                            public void onError(Throwable e) {
                                LOG.error("Failed to update device name.", e);
                                Snackbar.make(mRootView(), "Failed to update name", Snackbar.LENGTH_SHORT).show();
                            }
                        });
            }
        }
    };
    /**
     * Otto subscriber object, registered in onResume and unregistered in onPause, so events arrive
     * only while the fragment is resumed. Each handler ignores events for other addresses and
     * moves view work onto the UI thread with runOnUiThread.
     */
    private final Object mBusListener = new Object() {

        @Subscribe
        public void onRunScribeConnectedEvent(final ScribeConnectionEvent event) {
            // getActivity() is null after detach, and calling runOnUiThread on it would then
            // throw. The address comparison drops events from other Scribes.
            if (getActivity() != null && event.getDevice().getAddress().equals(mDeviceAddress)) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only CONNECTED and DISCONNECTED change the painted state; any other
                        // state just refreshes menu visibility. A disconnect also hides the
                        // firmware banner.
                        if (event.getDevice().getState() == DeviceState.DISCONNECTED) {
                            LOG.info("Disconnected device {}", event.getDevice().getAddress());
                            updateDeviceConnectionState(false);
                            hideFirmwareAvailable();
                        } else if (event.getDevice().getState() == DeviceState.CONNECTED) {
                            LOG.info("Connected device {}", event.getDevice().getAddress());
                            updateDeviceConnectionState(true);
                        }
                        updateMenuOptions();
                    }
                });
            }
        }

        @Subscribe
        public void onUserDeviceUpdatedEvent(final UserDeviceUpdatedEvent event) {
            final ScribeDevice scribeDevice = event.getScribeDevice();
            // The device, its address and the activity are all null-checked before the comparison,
            // so an event with a missing device or address is ignored.
            if (scribeDevice != null
                    && scribeDevice.getAddress() != null
                    && getActivity() != null
                    && scribeDevice.getAddress().equals(mDeviceAddress)) {
                getActivity().runOnUiThread(() -> {
                    refreshCurrentDevice(scribeDevice, event);
                });
            }
        }

        // Repaints from stored data, then takes the name from the event's device and rebuilds the
        // title. A device reported as RECORDING or PAUSED is re-posted as
        // DetectedRecordingDeviceEvent. The firmware check is skipped while the device reports
        // firmware "0.0", the same value that showFirmwareUpdateLayoutIfNeeded rejects as a latest
        // version.
        private void refreshCurrentDevice(final ScribeDevice scribeDevice,
                                             UserDeviceUpdatedEvent event) {
            LOG.info("Updated info for current device {}. Refreshing the displayed information", scribeDevice.getAddress());
            loadDeviceInfo();
            mDeviceName = event.getScribeDevice().getName();
            buildTitle();
            final StatusMode statusMode = scribeDevice.getStatusMode();
            if (statusMode == StatusMode.RECORDING || statusMode == StatusMode.PAUSED) {
                RunscribeApp.getBus().post(new DetectedRecordingDeviceEvent(scribeDevice));
            }
            if (!scribeDevice.getFirmwareVersion().equals("0.0")) {
                checkShowFirmware(scribeDevice);
            }
        }
    };

    /**
     * Evaluates the banner twice: first from the cached firmware info for the device's hardware,
     * then from getLatestFirmware. The cached answer paints at once and the fetched one replaces
     * it, and both paints run on the main thread. An error in either stage is only logged, leaving
     * the banner as last painted; nothing happens when there is no activity.
     */
    private void checkShowFirmware(ScribeDevice scribeDevice) {
        if (mActivity == null) {
            return;
        }

        // The hardware version is read once, so both firmware queries ask about the same hardware.
        HardwareVersion currentHardwareVersion = scribeDevice.getHardwareVersion();
        mFirmwareService.readCachedFirmwareInfo(currentHardwareVersion)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(firmwareInfo -> {
                    showFirmwareUpdateLayoutIfNeeded(scribeDevice, firmwareInfo);
                    return mFirmwareService.getLatestFirmware(currentHardwareVersion);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<FirmwareInfo>() {
                    @Override
                    public void onNext(FirmwareInfo firmwareInfo) {
                        showFirmwareUpdateLayoutIfNeeded(scribeDevice, firmwareInfo);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LOG.error("Unable to get latest firmware.", e);
                    }
                });
    }

    /**
     * Connects through the first emitted service. The emitted device is not used here; the screen
     * changes when mBusListener receives the connection event, and errors are only logged.
     */
    private void connectDevice() {
        mRunscribeServiceSubject.firstElement()
                .toObservable()
                .flatMap(runScribeService -> runScribeService.connect(mDeviceAddress))
                .subscribe(new CustomFullObserver<ScribeDevice>() {
                    @Override
                    public void onError(Throwable e) {
                        LOG.warn("Error connecting to device", e);

                    }
                });
    }

    /**
     * blockingFirst holds the calling thread, here the menu handler on the main thread, until the
     * service subject has emitted.
     */
    private void disconnectDevice() {
        mRunscribeServiceSubject.blockingFirst().disconnect(mDeviceAddress);
    }

    /**
     * Only the positive button continues to onDeleteScribeConfirmed; cancel or back just dismiss
     * the dialog.
     */
    private void forgetDeviceDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.forget_device_confirm)
                .setTitle(R.string.forget_device_confirm_title)
                .setCancelable(true)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(R.string.forget_device, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onDeleteScribeConfirmed();
                    }
                })
                .show();
    }

    /**
     * Hidden with GONE so the container takes no space.
     */
    private void hideFirmwareAvailable() {
        mFirmwareAvailableContainer().setVisibility(View.GONE);
    }

    /**
     * Opens the calibration screen for the connected device; if it is not connected, the chain
     * errors and the error is only logged. On protocol 3.5 or newer, the device configuration is
     * read first and the device is emitted only after that read, so the calibration checks below
     * run after it.
     */
    private void performCalibration() {
        mRunscribeServiceSubject.firstElement()
                .toObservable()
                .flatMap(scribeService -> {
                    if (scribeService.isConnected(mDeviceAddress)) {
                        final ScribeDevice connectedDevice = scribeService.getConnectedDevice(mDeviceAddress);
                        if (connectedDevice.getProtocol().isAtLeast3_5()) {
                            return connectedDevice
                                    .readConfiguration()
                                    .flatMap(securityConfiguration -> Observable.just((connectedDevice)));
                        } else {
                            return Observable.just((connectedDevice));
                        }
                    } else {
                        return Observable.error(new Throwable("Scribe is not connected to perform calibration"));
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<ScribeDevice>() {
                    @Override
                    public void onNext(ScribeDevice scribeDevice) {
                        // Defaults to DMP with no sequence. Hardware 3.0+ with calibration type 1
                        // switches to AHRS with a step list. Protocol 3.9+ adds FLAT, MOTION and
                        // MOUNTING for configured steps 4, 5 and 6 in that order, e.g. steps 4 and
                        // 6 give [FLAT, MOUNTING]; older protocols always get FLAT then MOTION.
                        ArrayList<CalibrationWarningActivity.CalibrationType> sequence = null;
                        CalibrationWarningActivity.CalibrationType calibrationType = CalibrationWarningActivity.CalibrationType.DMP;
                        if (getHardwareVersion().isAtLeast(HardwareVersion.SCRIBE_HW_V3_0) && scribeDevice.getCalibrationType() == 1) {
                            calibrationType = CalibrationWarningActivity.CalibrationType.AHRS;
                            sequence = new ArrayList<CalibrationWarningActivity.CalibrationType>();
                            if (scribeDevice.getProtocol().isAtLeast3_9()) {
                                // Behavior based on the calibration configuration
                                if (scribeDevice.hasCalibrationStep(4)) {
                                    sequence.add(CalibrationWarningActivity.CalibrationType.FLAT);
                                }
                                if (scribeDevice.hasCalibrationStep(5)) {
                                    sequence.add(CalibrationWarningActivity.CalibrationType.MOTION);
                                }
                                if (scribeDevice.hasCalibrationStep(6)) {
                                    sequence.add(CalibrationWarningActivity.CalibrationType.MOUNTING);
                                }

                                // When none of steps 4 to 6 is configured, FLAT then MOUNTING is
                                // used and the case is logged at error level.
                                if (sequence.size() == 0) {
                                    LOG.error("Going to open Calibration page when sequence is empty. Set default: Flat + Mounting");
                                    sequence.add(CalibrationWarningActivity.CalibrationType.FLAT);
                                    sequence.add(CalibrationWarningActivity.CalibrationType.MOUNTING);
                                }
                            } else {
                                // Default behavior firmware support
                                sequence.add(CalibrationWarningActivity.CalibrationType.FLAT);
                                sequence.add(CalibrationWarningActivity.CalibrationType.MOTION);
                            }
                        }
                        // The calibration page gets the address, the current name, the type and
                        // the step list, which stays null for DMP.
                        startActivity(CalibrationWarningActivity.newIntent(mActivity, mDeviceAddress, mDeviceName, calibrationType, sequence));
                        mActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LOG.error("Error starting the Calibration page.", e);
                    }
                });
    }

    /**
     * Backs pull-to-refresh: it shows the spinner, connects and refreshes the device, then
     * repaints info and connection status. The spinner is stopped on next, on completion and on
     * error, so each outcome ends it.
     */
    private void refreshDeviceStatus() {
        mRootView().setRefreshing(true);
        mRunscribeServiceSubject.firstElement()
                .toObservable()
                .flatMap(runScribeService -> {
                    return runScribeService.connect(mDeviceAddress).flatMap(scribeDevice -> runScribeService.refreshDevice(scribeDevice));
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<UserDevice>() {

                    private void refreshStatus(RunscribeService runScribeService) throws Exception {
                        paintStatus(runScribeService.isConnected(mDeviceAddress));
                    }

                    @Override
                    public void onNext(UserDevice userDevice) {
                        paintDeviceInfo(userDevice);
                        // The observer only receives the UserDevice, so the service is fetched
                        // again to paint the connection status.
                        mRunscribeServiceSubject.firstElement()
                                .toObservable()
                                .subscribe(runScribeService -> {
                                    refreshStatus(runScribeService);
                                });
                        mRootView().setRefreshing(false);
                    }

                    @Override
                    public void onComplete() {
                        mRootView().setRefreshing(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LOG.error("Error refreshing device info. Error: {}", e);
                        mRootView().setRefreshing(false);
                    }
                });

    }

    /**
     * Yellow optional-update banner, labelled with the offered version.
     */
    private void showFirmwareAvailable(FirmwareInfo firmwareInfo) {
        mLabelInstallFirmware().setText(getResources().getString(R.string.label_install_firmware,
                firmwareInfo.getVersion()));
        mLabelInstallFirmware().setTextColor(getResources().getColor(R.color.yellow));
        mButtonInstallFirmware().setBackgroundColor(getResources().getColor(R.color.yellow));
        mFirmwareAvailableContainer().setVisibility(View.VISIBLE);
    }

    /**
     * Red required-update banner with the same layout; it is shown instead of the yellow one when
     * the device needs newer firmware for its sacral placement.
     */
    private void showFirmwareRequired(FirmwareInfo firmwareInfo) {
        mLabelInstallFirmware().setText(getResources().getString(R.string.device_update_required,
                firmwareInfo.getVersion()));
        mLabelInstallFirmware().setTextColor(getResources().getColor(R.color.red));
        mButtonInstallFirmware().setBackgroundColor(getResources().getColor(R.color.red));
        mFirmwareAvailableContainer().setVisibility(View.VISIBLE);
    }

    /**
     * Banner decision: no latest info, or a latest version of "0.0", hides it. A SACRAL device
     * whose protocol lacks sacral support gets the red banner whatever the versions. Otherwise the
     * yellow banner shows only if the latest version is newer than the installed one; an equal or
     * older version hides it.
     */
    private void showFirmwareUpdateLayoutIfNeeded(ScribeDevice scribeDevice, FirmwareInfo latestFirmwareInfo) {

        if (latestFirmwareInfo == null || latestFirmwareInfo.getVersion().equals("0.0")) {

            hideFirmwareAvailable();

        } else {

            // Show the install banner if:
            //  - The device is on a sacral pod that its firmware does not support
            //  - Latest firmware version is higher than the version on the device
            String scribeFirmwareVersion = scribeDevice.getFirmwareVersion();
            HardwareVersion scribeHardwareVersion = scribeDevice.getHardwareVersion();
            // The installed version is wrapped with the device's hardware and no file path only so
            // that isNewerThan can compare the two.
            FirmwareInfo scribeFirmwareInfo = new FirmwareInfo(scribeFirmwareVersion, null, scribeHardwareVersion);

            Placement pod = scribeDevice.getPlacement();
            if (pod == Placement.SACRAL && !scribeDevice.getProtocol().isSacralSupported()) {
                // Device needs an FW update to support sacral pod
                showFirmwareRequired(latestFirmwareInfo);
            } else if (latestFirmwareInfo.isNewerThan(scribeFirmwareInfo)) {
                // Device needs an FW update to obtain new features
                showFirmwareAvailable(latestFirmwareInfo);
            } else {
                hideFirmwareAvailable();
            }
        }
    }

    /**
     * Opens the single-device sync screen when the device is connected, and the disconnected
     * dialog otherwise. It is observed on the main thread because both branches touch the UI.
     */
    private void syncDevice() {
        mRunscribeServiceSubject.firstElement()
                .toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(runScribeService -> {
                    if (runScribeService.isConnected(mDeviceAddress)) {
                        SingleSyncActivity.showActivity(mDeviceAddress, mActivity);
                    } else {
                        showDeviceDisconnectedDialog(R.string.scribe_disconnected_msg_sync);
                    }
                });
    }

    /**
     * With oldPlacement SACRAL and newPlacement not, it looks up the primary for newPlacement on
     * foot; with the reverse, it looks up the sacral primary. A found primary is emitted
     * unchanged. Only a NoSuchElementException from the lookup leads to marking another device
     * from scribeDevices as primary and saving it; other errors pass through. Any other
     * combination, where both or neither placement is SACRAL, returns an error that
     * PrimaryPodReconciler logs before keeping its device.
     */
    private Observable<UserDevice> findAndMarkPrimaryDeviceAfretLocationChange(Placement newPlacement,
                                                                        Placement oldPlacement,
                                                                        Foot foot,
                                                                        List<UserDevice> scribeDevices) {
        UserDeviceDAO userDeviceDAO = new UserDeviceDAO();

        if (oldPlacement == Placement.SACRAL && newPlacement != Placement.SACRAL) {
            return userDeviceDAO
                    .userPrimaryDevice(newPlacement, foot)
                    .onErrorResumeNext(e -> {
                        if (e instanceof NoSuchElementException) {
                            for (UserDevice list : scribeDevices) {
                                // Skips the device being edited (matched by mDeviceSerial), sacral
                                // devices and devices on the other foot. The first one left is
                                // marked and saved, and the loop ends there.
                                if (list.getSerialNumber().equals(mDeviceSerial)) continue;
                                if (list.getMountLocation() == Placement.SACRAL.getCode()) continue;
                                if (list.getMountFoot() != foot.getCode()) continue;

                                LOG.info(Constants.LoggingMarker.userMarker, "Mark {} device {} as primary", (foot == Foot.LEFT) ? "Left" : "Right", list.getSerialNumber());
                                list.setPrimaryPod(true);
                                return userDeviceDAO.insertOrUpdateUserDevice(list);
                            }
                            // No candidate in the list: the error tells the caller that nothing
                            // was marked.
                            return Observable.error(new Throwable("Laces/Heel -> Sacral or vice versa change detected, no device to mark primary"));
                        }
                        return Observable.error(e);
                    });
        } else if (oldPlacement != Placement.SACRAL && newPlacement == Placement.SACRAL) {
            return userDeviceDAO
                    .userPrimaryDevice(Placement.SACRAL, foot)
                    .onErrorResumeNext(e -> {
                        if (e instanceof NoSuchElementException) {
                            for (UserDevice list : scribeDevices) {
                                // Any sacral other than the current should be declared
                                // primary or we have potential for multiple
                                // primary sacral devices
                                if (list.getSerialNumber().equals(mDeviceSerial)) continue;
                                // Here only other sacral devices qualify; the first one found
                                // becomes primary.
                                if (list.getMountLocation() != Placement.SACRAL.getCode()) continue;

                                LOG.info(Constants.LoggingMarker.userMarker, "Mark sacral device {} as primary", list.getSerialNumber());
                                list.setPrimaryPod(true);
                                return userDeviceDAO.insertOrUpdateUserDevice(list);
                            }
                            return Observable.error(new Throwable("Laces/Heel -> Sacral or vice versa change detected, no device to mark primary"));
                        }
                        return Observable.error(e);
                    });
        }

        return Observable.error((new Throwable("Laces -> Heel or vice versa change detected, no need to mark any device primary")));
    }

    /**
     * Applies a new placement or foot through the configuration service; onActivityResult passes
     * exactly one of them and leaves the other null. On hardware 3.0+, the edited device first
     * drops its primary flag and regains it if its new slot has no primary.
     * ConfigUpdatePrimaryStep then reconciles the other devices using the pre-edit values. The
     * result repaints name, configuration, star and info on the main thread and rechecks firmware
     * for a connected device; any failure shows a snackbar.
     */
    private void updateDeviceConfiguration(final Placement placement, final Foot foot) {

        // Use UNKNOWN where no placement or foot was given
        Placement mountLocation = (placement != null) ? placement : Placement.UNKNOWN;
        Foot mountFoot = (foot != null) ? foot : Foot.UNKNOWN;
        // One-element arrays let the lambdas store the pre-edit placement and foot. The first
        // flatMap fills them and ConfigUpdatePrimaryStep reads them later, so that order in the
        // chain must hold.
        final Placement[] oldPlacement = new Placement[] { Placement.UNKNOWN };
        final Foot[] oldFoot = new Foot[] { Foot.UNKNOWN };
        final UserDeviceDAO userDeviceDAO = new UserDeviceDAO();

        userDeviceDAO
                .findUserDevice(mDeviceAddress)
                .flatMap(userDevice -> {
                    // Set primary pod to false if HW version >= 3.0
                    if (mHardwareVersion.isAtLeast(HardwareVersion.SCRIBE_HW_V3_0)) {
                        // Cleared before the new configuration is saved; the next step sets it
                        // again when no other device is primary for the new slot.
                        userDevice.setPrimaryPod(false);
                    }
                    // Captured before updateDeviceConfig runs, so they hold the values from before
                    // this edit.
                    oldPlacement[0] = Placement.fromCode(userDevice.getMountLocation());
                    oldFoot[0] = Foot.fromCode(userDevice.getMountFoot());
                    // Receives the raw placement and foot, nulls included, not the UNKNOWN
                    // substitutes.
                    return mConfigService.updateDeviceConfig(userDevice, placement, foot, mActivity);
                })
                .flatMap(list -> {
                    // Looks up the current primary for the new slot; a location-only edit uses
                    // Foot.UNKNOWN, and a foot-only edit uses Placement.UNKNOWN. A
                    // NoSuchElementException means there is none, so the edited device is marked
                    // primary and saved. Other lookup errors are swallowed, and the trailing
                    // flatMap re-emits the edited device whatever the lookup produced.
                    if (mHardwareVersion.isAtLeast(HardwareVersion.SCRIBE_HW_V3_0)) {
                        return userDeviceDAO
                                .userPrimaryDevice(mountLocation, mountFoot)
                                .onErrorResumeNext(e -> {
                                    if (e instanceof NoSuchElementException) {
                                        String location = (mountLocation == Placement.SACRAL)
                                                ? "Sacral"
                                                : ((foot == Foot.LEFT) ? "Left" : "Right");

                                        LOG.info(Constants.LoggingMarker.userMarker, "Mark {} device {} as primary again", location, list.getSerialNumber());
                                        list.setPrimaryPod(true);
                                        return userDeviceDAO.insertOrUpdateUserDevice(list);
                                    }

                                    return Observable.just(list);
                                })
                                .flatMap(userDevice -> Observable.just(list));
                    }

                    // Older hardware skips the lookup; ConfigUpdatePrimaryStep also passes it
                    // through unchanged.
                    return Observable.just(list);
                })
                .flatMap(new ConfigUpdatePrimaryStep(this, userDeviceDAO, mountLocation, oldPlacement, mountFoot, oldFoot, foot))
                .doOnNext(new Consumer<UserDevice>() {
                    @Override
                    public void accept(UserDevice userDevice) throws Exception {
                        if (mHardwareVersion.isAtLeast(HardwareVersion.SCRIBE_HW_V3_0)) {
                            mBus.post(new DeviceNameChangedEvent(null, null));
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<UserDevice>() {

                    private void showConfigurationUpdateFailed() {
                        Snackbar.make(mRootView(), "Configuration update failed", Snackbar.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(UserDevice updatedUserDevice) {
                        // Only the edited field is repainted: the other argument was null, and
                        // paintConfiguration skips null parts.
                        Integer updatedFoot = foot == null ? null : foot.getCode();
                        Integer updatedPlacement = placement == null ? null : placement.getCode();
                        paintConfiguration(updatedFoot, updatedPlacement);
                        mDeviceName = updatedUserDevice.getName();
                        mName().setText(updatedUserDevice.getName());
                        refreshTitle();
                        updatePrimaryStarButton(updatedUserDevice);
                        paintDeviceInfo(updatedUserDevice);

                        // blockingFirst runs on the main thread here. The firmware recheck happens
                        // only when the service has a connected device for this address.
                        ScribeDevice connectedScribeDevice = mRunscribeServiceSubject.blockingFirst().getConnectedDevice(mDeviceAddress);
                        if (connectedScribeDevice != null) {
                            checkShowFirmware(connectedScribeDevice);
                        }

                        Snackbar.make(mRootView(), "Configuration updated", Snackbar.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(Throwable e) {
                        LOG.error("Failed to update device configuration.", e);
                        showConfigurationUpdateFailed();
                    }
                });
    }

    /**
     * Keeps mIsDeviceConnected and the painted status in step, so later decisions such as
     * disconnect-before-delete match what the user sees.
     */
    private void updateDeviceConnectionState(boolean connected) {
        mIsDeviceConnected = connected;
        paintStatus(connected);
    }

    /**
     * Fetches the latest firmware for this hardware and launches FirmwareUpgradeActivity for a
     * result, so onActivityResult can clear isMidUpdate when it returns. A failed lookup clears
     * isMidUpdate itself, since no activity was started.
     */
    private void updateFirmware() {
        mFirmwareService.getLatestFirmware(getHardwareVersion())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<FirmwareInfo>() {

                    @Override
                    public void onNext(FirmwareInfo firmwareInfo) {
                        String fwVersion = firmwareInfo.getVersion();
                        String fwPath = firmwareInfo.getFilePath();

                        // Determine if this is a HW1.5 and greater device.
                        int onePointFiveIncremental = getHardwareVersion().isAtLeast(HardwareVersion.SCRIBE_HW_V1_5) ? 1 : 0;

                        LOG.info("Starting firmware upgrade and sending version {} and path {} to the upgrade activity.", fwVersion, fwPath);
                        // The final argument is the flag computed above: 1 for hardware 1.5 or
                        // newer, and 0 otherwise.
                        Intent intent = FirmwareUpgradeActivity.newIntent(getActivity(), mDeviceAddress, null, getHardwareVersion(), fwVersion, fwPath, InstallFirmwareFragment.InstallType.NORMAL, onePointFiveIncremental);
                        startActivityForResult(intent, REQUEST_CODE_FIRMWARE_UPGRADE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LOG.error("Could not retrieve latest firmware version", e);
                        isMidUpdate = false;
                        Snackbar.make(mRootView(), R.string.error_msg_latest_firmware_check_failed,
                                Snackbar.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Shows either the serial or an ANT ID derived from it. The last four characters of the serial
     * are parsed as hex and printed in decimal, e.g. a serial ending in "01A4" shows 420. This
     * needs a serial of at least four characters ending in hex digits; otherwise substring or
     * parseInt throws.
     */
    private void updateIdentifierTextField() {
        final int identifierStringId = isAntIdPresented ? R.string.device_info_label_ant_id : R.string.device_info_label_serial;
        final String title = getString(identifierStringId);
        String value = mDeviceSerial;
        if (isAntIdPresented) {
            final int serialLength = mDeviceSerial.length();
            final int antIdLength = 4;
            final String subserial = mDeviceSerial.substring(serialLength - antIdLength);
            final Integer antId = Integer.parseInt(subserial, 16);
            value = String.format(Locale.getDefault(), "%d", antId);
        }
        LOG.debug("title: {}, value: {}", title, value);
        mIdentifierTitle().setText(title);
        mIdentifierValue().setText(value);
    }

    /**
     * Runs on every connection event and after the menu is inflated; the null checks cover calls
     * made before onCreateOptionsMenu.
     */
    private void updateMenuOptions() {
        mRunscribeServiceSubject.firstElement()
                .toObservable()
                .subscribe(runScribeService -> {
                    if (mSyncButton != null) {
                        mSyncButton.setVisible(runScribeService.isConnected(mDeviceAddress));
                    }
                    if (mConnectButton != null) {
                        mConnectButton.setVisible(!runScribeService.isConnected(mDeviceAddress));
                    }
                    if (mDisconnectButton != null) {
                        mDisconnectButton.setVisible(runScribeService.isConnected(mDeviceAddress));
                    }
                });
    }

    /**
     * Repaints name, title, info, foot, location and status from the device the configuration
     * service loads; a null device leaves the screen unchanged. It is called on resume, after
     * state restore and for each update event for this device.
     */
    private void loadDeviceInfo() {
        mConfigService.loadDeviceInfo().observeOn(AndroidSchedulers.mainThread()).subscribe(userDevice -> {
            if (userDevice != null) {
                mDeviceName = userDevice.getName();
                refreshTitle();
                paintDeviceInfo(userDevice);
                paintConfiguration(userDevice.getMountFoot(), userDevice.getMountLocation());
                mRunscribeServiceSubject.firstElement()
                        .toObservable()
                        .subscribe(runScribeService -> {
                            paintStatus(runScribeService.isConnected(mDeviceAddress));
                        });
            }
        });
    }

    /**
     * Requires a network connection, otherwise shows the no-connection alert. It disconnects first
     * if the last known state was connected, then deletes the device, subscribing on an io thread
     * and handling results on the main thread. On success it shows a toast, refreshes the
     * HomeActivity drawer and posts CloseCurrentFragmentEvent; on failure it shows a snackbar. The
     * cast requires the host activity to be a HomeActivity.
     */
    private void onDeleteScribeConfirmed() {
        if (RunscribeApp.isNetworkAvailable(mActivity)) {

            mRunscribeServiceSubject.firstElement()
                    .toObservable()
                    .flatMap(runScribeService -> {
                        if (mIsDeviceConnected) {
                            LOG.info("Attempting to disconnect {}", mDeviceAddress);
                            runScribeService.disconnect(mDeviceAddress);
                        }
                        return runScribeService.deleteUserDevice(mDeviceAddress, null);
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new CustomFullObserver<UserDevice>() {
                        @Override
                        public void onNext(UserDevice userDevice) {
                            LOG.info("Successfully deleted device {}", mDeviceAddress);
                            Toast.makeText(mActivity, R.string.runscribe_deleted, Toast.LENGTH_SHORT).show();
                            ((HomeActivity) mActivity).updateNavDrawerMenu();
                            // Posted after the drawer update, so the screen for the deleted device
                            // closes.
                            mBus.post(new CloseCurrentFragmentEvent());
                        }

                        @Override
                        public void onError(Throwable e) {
                            LOG.error("Failed to delete device {}. Error: {}", mDeviceAddress, e);
                            Snackbar.make(mRootView(), R.string.failed_remove_runscribe, Snackbar.LENGTH_SHORT).show();
                        }
                    });


        } else {
            LOG.error("No Internet connection to delete the device");
            DeviceControlManager.displayNoInternetConnectionToDeleteAlert(mActivity);
        }
    }

    /**
     * Updates the cached foot or placement and its label; a null argument leaves that part
     * untouched. Foot code 0 shows left and any other code shows right. Location 0 shows heel, 1
     * shows laces, and 2 or any unlisted code shows sacral.
     */
    private void paintConfiguration(Integer footValue, Integer locationValue) {
        // Foot
        if (footValue != null) {
            mDeviceFoot = Foot.fromCode(footValue);
            mFoot().setText(footValue == 0 ? R.string.left : R.string.right);
        }

        // Location
        if (locationValue != null) {
            mDevicePlacement = Placement.fromCode(locationValue);
            int stringValue;
            switch (locationValue) {
                case 0:
                    stringValue = R.string.heel;
                    break;
                case 1:
                    stringValue = R.string.laces;
                    break;
                case 2:
                default:
                    stringValue = R.string.sacral;
                    break;
            }
            mLocation().setText(stringValue);
        }
    }

    /**
     * The title is the device name in the semibold font; it is null when mActivity is null,
     * because textWithFont takes mActivity.
     */
    @Override
    protected CharSequence buildTitle() {
        if (mActivity == null) {
            return null;
        }

        CharSequence title = UIUtils.textWithFont(mActivity, mDeviceName, "fonts/OpenSans-Semibold.ttf");
        return title;
    }

    /**
     * Runs action only when the service reports this address as connected, and shows the
     * disconnected dialog otherwise. An exception from the action is logged and not rethrown, so
     * the caller sees nothing.
     */
    protected void doIfConnected(final Action action) {
        mRunscribeServiceSubject.firstElement()
                .toObservable()
                .subscribe(new CustomFullObserver<RunscribeService>() {
                    @Override
                    public void onError(Throwable e) {
                        LOG.error("Error getting runscribe service.", e);
                    }

                    @Override
                    public void onNext(RunscribeService runScribeService) {
                        if (!runScribeService.isConnected(mDeviceAddress)) {
                            showDeviceDisconnectedDialog(R.string.scribe_disconnected_msg_other);
                        } else {
                            try {
                                action.run();
                            } catch (Exception e) {
                                LOG.error("Error : ", e);
                            }
                        }
                    }
                });
    }

    /**
     * Address of the device shown, as read from arguments or restored state.
     */
    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    public String getDeviceSerial() {
        return mDeviceSerial;
    }

    /**
     * Wires the banner, install, edit, tools and identifier clicks. Actions that touch the device
     * are refused while DeviceControlManager is not IDLE, and the edit actions first require a
     * network connection.
     */
    @Override
    protected void initOnClickListeners() {
        mWarningBanner().setOnClickListener(view -> {
            if (mActivity == null) {
                return;
            }

            // The low-battery banner opens the battery screen only on hardware 1.0; a tap on other
            // hardware does nothing. A missing battery type defaults to PRIMARY_LITHIUM for that
            // screen.
            if ((mWarningBanner().getTag() == WARNING_BANNER_LOW_BATTERY_TYPE) && (getHardwareVersion() == HardwareVersion.SCRIBE_HW_V1_0)) {
                LOG.info(Constants.LoggingMarker.userMarker, "Warning banner pressed when low battery");
                Intent intent = new Intent(mActivity, BatteryWarningActivity.class);
                Bundle bundle = new Bundle();
                BatteryType batteryType = getBatteryType();
                batteryType = batteryType == null ? BatteryType.PRIMARY_LITHIUM : batteryType;
                bundle.putSerializable("battery_type", batteryType);
                bundle.putSerializable("hardware_version", getHardwareVersion());
                intent.putExtras(bundle);
                startActivity(intent);
                mActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else if (mWarningBanner().getTag() == WARNING_BANNER_NEED_CALIBRATION_TYPE) {
                // The calibration banner starts performCalibration, except while a recording is
                // active.
                if (DeviceControlManager.getInstance().getRecordingState() != DeviceControlManager.RecordingState.IDLE) {
                    DeviceControlManager.displayNotSupportedDuringRecordingAlert(getActivity());
                    return;
                }

                LOG.info(Constants.LoggingMarker.userMarker, "Warning banner pressed when scribe requires calibration");
                performCalibration();
            }
        });

        mButtonInstallFirmware().setOnClickListener(view -> {
            if (DeviceControlManager.getInstance().getRecordingState() != DeviceControlManager.RecordingState.IDLE) {
                DeviceControlManager.displayNotSupportedDuringRecordingAlert(getActivity());
                return;
            }
            LOG.info(Constants.LoggingMarker.userMarker, "Requesting to start a firmware update for device {}", mDeviceAddress);
            // Set before the optional warning dialog, so taps made while the dialog is open are
            // also ignored.
            if (isMidUpdate) {
                LOG.warn("Asked to start a firmware update but am already mid update.  Ignoring request");
                return;
            }
            isMidUpdate = true;

            // Warn before updating a HW 2.0 device on API level 23 or lower
            if (Build.VERSION.SDK_INT <= 23 &&
                    mHardwareVersion == HardwareVersion.SCRIBE_HW_V2_0) {

                // The dialog cannot be dismissed without a choice. Confirming starts
                // updateFirmware, and cancelling clears isMidUpdate so the button works again.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.warning_fw_update_popup_title)
                        .setMessage(R.string.warning_fw_update_popup_msg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.warning_fw_update_popup_positive_btn, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                LOG.info(Constants.LoggingMarker.userMarker, "User confirmed updating FW on old Android version");
                                updateFirmware();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                LOG.info(Constants.LoggingMarker.userMarker, "User decided to not update FW on old Android version");
                                isMidUpdate = false;
                            }
                        })
                        .show();
            } else {
                updateFirmware();
            }
        });

        getEditNameLayout().setOnClickListener(view -> {
            if (!RunscribeApp.isNetworkAvailable(getContext())) {
                LOG.error("No Internet connection to change scribe name");
                showNoInternetPopup();
                return;
            }
            // Prefilled with the current name; the result comes back through
            // mDeviceNameResultListener, and showDialog replaces any open dialog.
            InputTextDialogFragment dialogFragment = InputTextDialogFragment.newInstance(getString(R.string.dialog_title_device_name), mDeviceName, 1);
            dialogFragment.setOnInputTextResultListener(mDeviceNameResultListener);
            showDialog(dialogFragment);
        });

        getEditFootLayout().setOnClickListener(view -> {
            if (!RunscribeApp.isNetworkAvailable(getContext())) {
                LOG.error("No Internet connection to change foot");
                showNoInternetPopup();
                return;
            }
            if (DeviceControlManager.getInstance().getRecordingState() != DeviceControlManager.RecordingState.IDLE) {
                DeviceControlManager.displayNotSupportedDuringRecordingAlert(getActivity());
                return;
            }
            // The editor opens only for a connected device. Clearing mRefreshRemoteDevice makes
            // the resume after returning skip the remote refresh, and onActivityResult then
            // applies the chosen foot.
            doIfConnected(() -> {
                mRefreshRemoteDevice = false;
                startActivityForResult(EditFootActivity.createIntent(mActivity, mDeviceFoot), REQUEST_CODE_EDIT_FOOT);
            });
        });

        getEditLocationLayout().setOnClickListener(view -> {
            if (!RunscribeApp.isNetworkAvailable(getContext())) {
                LOG.error("No Internet connection to change location");
                showNoInternetPopup();
                return;
            }
            if (DeviceControlManager.getInstance().getRecordingState() != DeviceControlManager.RecordingState.IDLE) {
                DeviceControlManager.displayNotSupportedDuringRecordingAlert(getActivity());
                return;
            }

            // Same pattern as the foot editor; EditMountActivity also receives the hardware
            // version string.
            doIfConnected(() -> {
                mRefreshRemoteDevice = false;
                Intent intent = new Intent(mActivity, EditMountActivity.class);
                intent.putExtra(ARG_HARDWARE_VERSION, getHardwareVersion().getVersion());
                startActivityForResult(intent, REQUEST_CODE_EDIT_LOCATION);
            });


        });

        // Tools need an attached activity and no active recording.
        getToolsLayout().setOnClickListener(view -> {
            if (mActivity == null) {
                return;
            }

            if (DeviceControlManager.getInstance().getRecordingState() != DeviceControlManager.RecordingState.IDLE) {
                DeviceControlManager.displayNotSupportedDuringRecordingAlert(getActivity());
                return;
            }

            startActivity(ToolsActivity.createIntent(mActivity, mDeviceAddress, mDeviceName));
        });

        // Tapping either the label or the value toggles between the serial and the ANT ID.
        mIdentifierTitle().setOnClickListener(view -> {
            //alter title value switcher
            isAntIdPresented = !isAntIdPresented;
            updateIdentifierTextField();
        });

        mIdentifierValue().setOnClickListener(view -> {
            //same handler as at title
            isAntIdPresented = !isAntIdPresented;
            updateIdentifierTextField();
        });
    }

    /**
     * Firmware results only clear isMidUpdate, whatever the result code. Other results need a
     * network connection, then RESULT_OK with data. A location result always calls
     * updateDeviceConfiguration; a foot result calls it only when the foot differs from
     * mDeviceFoot, so picking the foot already shown does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_FIRMWARE_UPGRADE) {
            LOG.info("Received firmware upgrade response - status = {}", resultCode);
            isMidUpdate = false;

        } else {
            if (!RunscribeApp.isNetworkAvailable(getContext())) {
                LOG.error("No Internet connection to change foot or location");
                showNoInternetPopup();
                return;
            }

            // The change is applied only after the service subject has emitted, although the
            // service itself is not used.
            mRunscribeServiceSubject.firstElement()
                    .toObservable()
                    .subscribe(runScribeService -> {

                        LOG.info("Waiting for service to update the scribe");

                        if (data != null && resultCode == Activity.RESULT_OK) {
                            switch (requestCode) {
                                case REQUEST_CODE_EDIT_LOCATION:
                                    updateDeviceConfiguration(EditMountActivity.getPlacement(data), null);
                                    break;
                                case REQUEST_CODE_EDIT_FOOT:
                                    if (EditFootActivity.getFoot(data) != mDeviceFoot) {
                                        updateDeviceConfiguration(null, EditFootActivity.getFoot(data));
                                    }
                                    break;
                            }
                        }
                    });
        }

    }

    /**
     * Reads the name, address and serial from arguments, which must be set, and restores
     * mRefreshRemoteDevice with a default of true. The firmware and configuration services are
     * built here, the latter bound to this device address, so later lifecycle steps and listeners
     * can use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        mDeviceName = bundle.getString(ARG_DEVICE_NAME);
        mDeviceAddress = bundle.getString(ARG_DEVICE_ADDRESS);
        mDeviceSerial = bundle.getString(ARG_DEVICE_SERIAL);

        mRefreshRemoteDevice = true;
        if (savedInstanceState != null) {
            mRefreshRemoteDevice = savedInstanceState.getBoolean(BUNDLE_REFRESH_REMOTE_DEVICE, true);
        }

        mFirmwareService = new FirmwareService(mActivity, RunscribeApiManager.getApiService());
        mConfigService = new DeviceConfigurationService(RunscribeApp.getBus(), mRunscribeServiceSubject, new UserDeviceDAO(), mDeviceAddress);
    }

    /**
     * Clears existing items before inflating the device menu, then sets visibility from the
     * current connection state.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.device_info_menu, menu);

        mSyncButton = menu.findItem(R.id.sync_device);
        mConnectButton = menu.findItem(R.id.connect_device);
        mDisconnectButton = menu.findItem(R.id.disconnect_device);
        updateMenuOptions();
    }

    /**
     * Menu actions: home goes back, connect and disconnect act on this address, and forget and
     * sync are refused during a recording.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                mActivity.onBackPressed();
                return true;
            case R.id.connect_device:
                LOG.info(Constants.LoggingMarker.userMarker, "Connect device option pressed");

                // Bluetooth must be on to connect
                if (!UIUtils.isBluetoothEnabled()) {
                    // Without Bluetooth, only an informational dialog is shown and no connection
                    // is attempted.
                    AlertDialog.Builder BlConnectAlert = new AlertDialog.Builder(getContext()).setTitle(R.string.turn_on_bl_to_connect_title)
                            .setMessage(R.string.turn_on_bl_to_connect_msg).setCancelable(true)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                    BlConnectAlert.show();
                } else

                    connectDevice();
                return true;
            case R.id.disconnect_device:
                LOG.info(Constants.LoggingMarker.userMarker, "Disconnect device option pressed");
                disconnectDevice();
                return true;
            case R.id.forget_device:
                LOG.info(Constants.LoggingMarker.userMarker, "Delete device option pressed");
                if (DeviceControlManager.getInstance().getRecordingState() == DeviceControlManager.RecordingState.IDLE) {
                    forgetDeviceDialog();
                } else {
                    DeviceControlManager.displayNotSupportedDuringRecordingAlert(getActivity());
                }
                return true;
            case R.id.sync_device:
                LOG.info(Constants.LoggingMarker.userMarker, "Sync device option pressed");
                if (DeviceControlManager.getInstance().getRecordingState() == DeviceControlManager.RecordingState.IDLE) {
                    syncDevice();
                } else {
                    DeviceControlManager.displayNotSupportedDuringRecordingAlert(getActivity());
                }
                break;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Pairs with the registration in onResume, so bus events stop while the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        mBus.unregister(mBusListener);
    }

    /**
     * Registers the bus listener, re-reads the address from arguments and repaints from stored
     * data. Unless an editor launch cleared mRefreshRemoteDevice, it hides the firmware banner and
     * either refreshes a connected device or connects a disconnected one. Otherwise it only resets
     * the flag for the next resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        mBus.register(mBusListener);
        // Taken from arguments each time, overriding the address that onViewStateRestored may have
        // set.
        mDeviceAddress = getArguments().getString(ARG_DEVICE_ADDRESS);

        // Make sure we refresh the information
        loadDeviceInfo();

        if (mRefreshRemoteDevice) {
            hideFirmwareAvailable();
            mRunscribeServiceSubject.firstElement()
                    .toObservable()
                    .subscribe(runScribeService -> {
                        if (runScribeService.isConnected(mDeviceAddress)) {
                            LOG.info("Device {} is connected. Refreshing info...", mDeviceAddress);
                            updateDeviceConnectionState(true);

                            // Refreshes the stored record from the device. On protocol 3.5 or
                            // newer the configuration is also re-read before the refreshed device
                            // is emitted; errors are only logged.
                            ScribeDevice scribeDevice = runScribeService.getConnectedDevice(mDeviceAddress);
                            runScribeService.refreshDevice(scribeDevice)
                                    .flatMap(userDevice -> {
                                        if (scribeDevice.getProtocol().isAtLeast3_5()) {
                                            return scribeDevice
                                                    .readConfiguration()
                                                    .flatMap(securityConfiguration -> Observable.just((userDevice)));
                                        } else {
                                            return Observable.just((userDevice));
                                        }
                                    })
                                    .subscribe(new CustomFullObserver<UserDevice>() {
                                        @Override
                                        public void onError(Throwable e) {
                                            LOG.error("Error occurred while refreshing device info", e);
                                        }
                                    });
                        } else {
                            LOG.info("Device {} is disconnected. Connecting to it...", mDeviceAddress);
                            // A disconnected device is painted as such before the connect attempt
                            // starts.
                            updateDeviceConnectionState(false);
                            connectDevice();
                        }
                    });
        } else {
            mRefreshRemoteDevice = true;
        }
    }

    /**
     * Saves the address, the name and the refresh flag; onCreate restores the flag, and
     * onViewStateRestored restores the address and name.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString(ARG_DEVICE_ADDRESS, mDeviceAddress);
        savedInstanceState.putString(ARG_DEVICE_NAME, mDeviceName);
        savedInstanceState.putBoolean(BUNDLE_REFRESH_REMOTE_DEVICE, mRefreshRemoteDevice);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Hooks up pull-to-refresh. A server fetch of the user's devices starts on an io thread
     * without being awaited and only logs errors, while refreshDeviceStatus connects, refreshes
     * and owns the spinner.
     */
    @SuppressLint("CheckResult")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRootView().setOnRefreshListener(() -> {
            // Pull to refresh handling
            LOG.info(Constants.LoggingMarker.userMarker, "Pull-to-refresh device {}", mDeviceAddress);

            mRunscribeServiceSubject.firstElement()
                    .toObservable()
                    .subscribeOn(Schedulers.io())
                    .subscribe(runScribeService -> {
                        runScribeService.getUserScribesFromServer(true).subscribe(new CustomFullObserver<ArrayList<ServerDevice>>() {
                            @Override
                            public void onError(Throwable e) {
                                LOG.error("Error getting scribes from server : ", e);
                            }
                        });
                    });

            refreshDeviceStatus();
        });
    }

    /**
     * Restores the address and name only when the saved state holds an address, then repaints from
     * stored data.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_DEVICE_ADDRESS)) {
            mDeviceAddress = savedInstanceState.getString(ARG_DEVICE_ADDRESS);
            mDeviceName = savedInstanceState.getString(ARG_DEVICE_NAME);
            loadDeviceInfo();
        }
    }

    /**
     * Paints storage, firmware, identifier and last sync, and copies the hardware version into
     * mHardwareVersion. It then chooses the warning banner: low battery comes first. Only when the
     * battery is fine does it show a calibration banner, and only if the service says DMP
     * calibration is needed and the alert is enabled in ConfigurationManager.
     */
    protected void paintDeviceInfo(UserDevice userDevice) {
        LOG.info("Painting device status");

        int storageUsed = userDevice.getStorageUsed();

        // Free space is the complement of the used percent: storageUsed 35 gives (100 - 35) / 100
        // = 0.65, which the percent formatter shows as 65% in an English locale.
        mStorage().setText(getString(R.string.free, NumberFormat.getPercentInstance()
                .format((100 - storageUsed) / (float) 100)));

        mFirmwareVersion().setText(userDevice.getFirmwareVersion());

        updateIdentifierTextField();

        // The last sync time is kept in global preferences under a key containing the serial and
        // reads as 0 when absent; an empty relative-time string is replaced with the sync-now
        // text.
        long lastSyncTime = RunscribeApp.getGlobalPreferences(mActivity)
                .getLong(String.format("scribe.prefs.last_sync_time_%s", userDevice.getSerialNumber()), 0);
        String syncDate = DateUtils.relativeTime(new Date(lastSyncTime));

        if (syncDate.equals("")) {
            syncDate = getString(R.string.sync_now);
        }

        mLastSync().setText(syncDate);

        mHardwareVersion = getHardwareVersion();

        if (!userDevice.isBatteryChargeOk()) {
            mWarningBanner().setVisibility(View.VISIBLE);
            mWarningBannerText().setText(getLowBatteryWarningBannerText());
            mWarningBanner().setTag(WARNING_BANNER_LOW_BATTERY_TYPE);

            // On hardware 1.5 or newer, the chevron is hidden but keeps its space.
            if (getHardwareVersion().isAtLeast(HardwareVersion.SCRIBE_HW_V1_5)) {
                mChevron().setVisibility(View.INVISIBLE);
            } else {
                mChevron().setVisibility(View.VISIBLE);
            }
        } else {
            mWarningBanner().setVisibility(View.GONE);
            // The tag is cleared, so a tap does nothing unless the asynchronous calibration check
            // below sets the banner again.
            mWarningBanner().setTag(null);
            mRunscribeServiceSubject.firstElement()
                    .toObservable()
                    .subscribe(runScribeService -> {
                        // Both the service's per-device requirement and the global alert setting
                        // must hold for the calibration banner to show.
                        if (runScribeService.isDMPCalibrationRequiredForDevice(mDeviceAddress) && ConfigurationManager.getInstance().showDMPCalibrationAlert()) {
                            mWarningBanner().setVisibility(View.VISIBLE);
                            mWarningBannerText().setText(R.string.calibrate_warning_banner_text);
                            mWarningBanner().setTag(WARNING_BANNER_NEED_CALIBRATION_TYPE);
                        }
                    });
        }
    }

    /**
     * Plain alert with an OK button; messageId says which action was refused.
     */
    protected void showDeviceDisconnectedDialog(int messageId) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.device_disconnected)
                .setMessage(messageId)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Removes any fragment tagged "dialog" and adds this one in the same transaction with a
     * back-stack entry. Only one such dialog shows at a time, and back dismisses it.
     */
    protected void showDialog(DialogFragment dialogFragment) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);
        dialogFragment.show(transaction, "dialog");
    }

    /**
     * Alert shown before network-dependent configuration changes; OK or back just dismisses it.
     */
    protected void showNoInternetPopup() {
        AlertDialog.Builder NoInternetAlert = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.no_internet_connection)
                .setMessage(R.string.no_internet_connection_change_configs_msg)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        NoInternetAlert.show();
    }

    /**
     * Shows a filled star for a primary pod and an empty one otherwise, visible only on hardware
     * 3.0+ when the service says stars are needed; every other case hides it but keeps its space.
     * Returns early when the subclass supplies no star button.
     */
    protected void updatePrimaryStarButton(UserDevice device) {
        ImageButton starButton = mStarButton();
        if (starButton == null) return;

        if (mHardwareVersion.isAtLeast(HardwareVersion.SCRIBE_HW_V3_0)) {
            if (RunscribeService.needDisplayingStarsForPrimaryDevices()) {
                starButton.setImageResource(device.isPrimaryPod() ? R.drawable.ic_star_filled : R.drawable.ic_star_not_filled);
                starButton.setVisibility(View.VISIBLE);
            } else {
                LOG.info("No needs displaying stars for primary devices");
                starButton.setVisibility(View.INVISIBLE);
            }
        } else {
            starButton.setVisibility(View.INVISIBLE);
        }
    }
}
