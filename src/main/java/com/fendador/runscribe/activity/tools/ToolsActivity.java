/*
 * Screen of secondary maintenance actions for one sensor device, chosen by the address and name in
 * the launching intent. Each action opens a connection with connect(), chains device commands as
 * RxJava streams, and reports back on the main thread with toasts or dialogs; a
 * ConnectionException gets the shared disconnected dialog. The stored Protocol decides which
 * sections are shown, and it is replaced from the saved user device while only the 1.0 default is
 * known. A bus listener, registered from onResume to onPause, redraws the calibration sections
 * when this device's connection state changes. mCurrentDialog tracks one dialog at a time so
 * progress and confirmation dialogs can be closed later.
 */
package com.fendador.runscribe.activity.tools;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import io.reactivex.android.schedulers.AndroidSchedulers;

import com.fendador.runscribe.R;
import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.activity.CalibrationWarningActivity;
import com.fendador.runscribe.activity.ScribeServiceActivity;
import com.fendador.runscribe.activity.setup.ConnectionException;
import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.databinding.ActivityToolsBinding;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.runscribe.service.RunscribeService;
import com.fendador.runscribe.util.ZipLogsHelper;
import com.fendador.scribesdk.Constants;
import com.fendador.scribesdk.CustomFullObserver;
import com.fendador.scribesdk.command.AnnotateFileCommand;
import com.fendador.scribesdk.command.AnnotateFileResponse;
import com.fendador.scribesdk.command.DisplayLedResponse;
import com.fendador.scribesdk.command.EraseFilesCommand;
import com.fendador.scribesdk.command.EraseFilesResponse;
import com.fendador.scribesdk.command.FileListResponse;
import com.fendador.scribesdk.command.ReadConfigurationCommand;
import com.fendador.scribesdk.command.ReadConfigurationResponse;
import com.fendador.scribesdk.command.StatusResponse;
import com.fendador.scribesdk.command.WriteConfigurationResponse;
import com.fendador.scribesdk.event.ScribeConnectionEvent;
import com.fendador.scribesdk.model.ScribeDevice;
import com.fendador.scribesdk.model.StatusMode;
import com.fendador.scribesdk.model.protocol.Protocol;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.squareup.otto.Subscribe;
import io.reactivex.schedulers.Schedulers;

/**
 * ToolsActivity contains secondary actions that a user can perform on the
 * Runscribe
 */

public class ToolsActivity extends ScribeServiceActivity<ActivityToolsBinding> {
    private static final Logger LOG = LoggerFactory.getLogger(ToolsActivity.class);
    /**
     * Intent extra keys written by createIntent and read back in onCreate.
     */
    private static final String EXTRA_DEVICE_NAME = "EXTRA_DEVICE_NAME";
    private static final String EXTRA_DEVICE_ADDRESS = "EXTRA_DEVICE_ADDRESS";
    /**
     * Bundle key under which onSaveInstanceState keeps the protocol version string, so a recreated
     * screen starts from the learned version instead of the default.
     */
    private static final String KEY_PROTOCOL = "KEY_PROTOCOL";

    /**
     * Used for the toolbar title and log lines; the address below is what every connect() call and
     * database lookup uses.
     */
    private String mDeviceName;
    private String mDeviceAddress;
    /**
     * Starts at version 1.0 and is replaced by the stored user device's protocol in onResume. It
     * gates which sections updateLayout shows and which commands the handlers will send.
     */
    private Protocol mDeviceProtocol;
    /**
     * Holds the last dialog shown through the tracked path: clear, DFU and reboot confirmations,
     * and progress dialogs from showProgressDialog. dismissDialog and onDestroy close it. Dialogs
     * from showMessage, showLowBatteryDialog and the other builders are not stored here.
     */
    private Dialog mCurrentDialog;
    /**
     * Anonymous subscriber object handed to the event bus. Registering it in onResume and
     * unregistering it in onPause means connection events reach this screen only while it is in
     * the foreground.
     */
    private final Object mBusListener = new Object() {

        @Subscribe
        public void onDeviceConnectionEvent(ScribeConnectionEvent deviceConnectionEvent) {
            ScribeDevice device = deviceConnectionEvent.getDevice();
            // Events for other devices, or events without a device, are ignored; only the address
            // this screen was opened for causes a redraw.
            if (device != null && device.getAddress().equals(mDeviceAddress)) {
                LOG.info("Device {} state changed to {}. Updating calibration buttons", device.getAddress(), deviceConnectionEvent.getDevice().getState());
                // firstElement takes one service per event so each state change redraws once, and
                // the result moves to the main thread because the update changes view visibility.
                mRunscribeServiceSubject.firstElement().observeOn(AndroidSchedulers.mainThread()).subscribe(service -> updateCalibrationSectionsFor(service));
            }
        }

        // Lets the lambda inside the anonymous listener reach the activity's
        // updateCalibrationSections.
        private void updateCalibrationSectionsFor(RunscribeService service) throws Exception {
            updateCalibrationSections(service);
        }


    };

    /**
     * Builds the intent that starts this screen. onCreate reads both extras back, and the address
     * becomes the key for every device command and user device lookup made here.
     */
    public static Intent createIntent(Context context, String deviceAddress, String deviceName) {
        Intent intent = new Intent(context, ToolsActivity.class);
        intent.putExtra(EXTRA_DEVICE_ADDRESS, deviceAddress);
        intent.putExtra(EXTRA_DEVICE_NAME, deviceName);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDeviceName = getIntent().getStringExtra(EXTRA_DEVICE_NAME);
        mDeviceAddress = getIntent().getStringExtra(EXTRA_DEVICE_ADDRESS);
        // The version falls back to 1.0 when there is no saved state, or when the saved bundle has
        // no KEY_PROTOCOL entry. A bundle saved after onResume learned, for example, 3.9 restores
        // 3.9, and onResume then skips the database lookup.
        String version = "1.0";
        if (savedInstanceState != null) {
            version = savedInstanceState.getString(KEY_PROTOCOL, "1.0");
        }
        mDeviceProtocol = new Protocol(version);

        binding.toolbar.setTitle(mDeviceName);
        binding.toolbar.setNavigationIcon(R.drawable.ic_action_notify_cancel);
        // The cancel-style navigation icon acts as the back action.
        binding.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToolsActivity.this.onBackPressed();
            }
        });
        // First pass with no user device: the sections are drawn for the current protocol, and the
        // raw data button text stays as laid out until a device record is available.
        updateLayout(null);
    }

    /**
     * Supplies this screen's toolbar to the base activity.
     */
    @Override
    protected Toolbar mToolbar() {
        return binding.toolbar;
    }

    @Override
    protected void onDestroy() {
        // Closes a tracked dialog that is still showing when the activity is destroyed, so it does
        // not outlive its window.
        super.onDestroy();

        if (mCurrentDialog != null && mCurrentDialog.isShowing()) {
            mCurrentDialog.dismiss();
        }
    }

    /**
     * Paired with the registration in onResume; the listener must be registered and unregistered
     * in matching calls.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // unregister event bus listener
        RunscribeApp.getBus().unregister(mBusListener);
    }

    @Override
    protected void onResume() {
        // Registration happens before the protocol check so calibration updates from the bus can
        // arrive while the lookup below is still running.
        super.onResume();

        // register event bus listener
        RunscribeApp.getBus().register(mBusListener);

        UserDeviceDAO userDeviceDAO = new UserDeviceDAO();
        // A version of exactly 1.0 means no better value is known yet, so the stored device record
        // is read and its protocol replaces the field before the full layout is redrawn. Any other
        // version was already learned, so only the calibration sections are refreshed against the
        // current connection state.
        if ("1.0".equals(mDeviceProtocol.getVersion())) {
            userDeviceDAO
                    .findUserDevice(mDeviceAddress)
                    .subscribe(new CustomFullObserver<UserDevice>() {
                        @Override
                        public void onNext(UserDevice userDevice) {
                            mDeviceProtocol = userDevice.getProtocol();
                            // Redrawing with the record also sets the raw data button text, which
                            // the first pass in onCreate could not do.
                            updateLayout(userDevice);
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A failed lookup leaves the protocol at 1.0 and the layout as
                            // onCreate first drew it.
                            LOG.warn("Could not lookup the user's device", e);
                        }
                    });

        } else {
            // update the layout
            mRunscribeServiceSubject
                    .firstElement()
                    .toObservable()
                    .subscribe(service -> updateCalibrationSections(service));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // let's the system know about the current state of the protocol
        outState.putString(KEY_PROTOCOL, mDeviceProtocol.getVersion());
    }

    /**
     * Builds, without showing, the confirmation for erasing the device; the click handler stores
     * it in mCurrentDialog and shows it. Only the positive button starts clearRunscribe; the
     * negative button just closes the dialog.
     */
    public Dialog createClearDialog() {
        return new AlertDialog.Builder(this)
                .setTitle(R.string.clear_scribe_dialog_title)
                .setMessage(R.string.clear_scribe_dialog_text)
                .setPositiveButton(R.string.clear_scribe_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LOG.info(Constants.LoggingMarker.USER_ACTION, "Confirm clearing device {}", mDeviceName);

                        clearRunscribe();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
    }

    /**
     * Connects, reads a fresh status so the battery check uses current values, and sends the erase
     * only if the voltage meets the minimum for this battery type and hardware version. A voltage
     * below that minimum becomes a LowBatteryException in the stream instead of an erase command,
     * and the error handler turns it into the low battery dialog.
     */
    private void clearRunscribe() {
        connect(mDeviceAddress)
                .flatMap(device -> {
                    LOG.info("Refreshing scribe status in order to get latest battery voltage");
                    return device
                            .readStatus()
                            .flatMap(response -> {
                                // The required minimum is looked up from the battery type in this
                                // status response together with the device's hardware version, so
                                // two devices with the same voltage can get different outcomes.
                                if (!device.hasMinBatteryVoltage(UserDevice.getMinBatteryVoltageForErasing(
                                        response.getBatteryType(), device.getHardwareVersion()))) {
                                    // The exception carries the voltage the device object holds
                                    // after the status refresh.
                                    return Observable.error(new LowBatteryException(device.getBatteryVoltage()));
                                }

                                LOG.info("Erasing files");
                                // Full chip erase, sent with 0 as the second argument.
                                return device.eraseFiles(EraseFilesCommand.EraseType.CHIP_ERASE, 0);
                            });
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<EraseFilesResponse>() {
                    @Override
                    public void onNext(EraseFilesResponse response) {
                        // The result code picks the toast: 0x02 is logged as erase finished, 0x01
                        // as erase under way, and any other value as the device not being erasable
                        // right now.
                        if (response.getResult() == 0x02) {
                            LOG.info("Device done getting erased");
                            Toast.makeText(RunscribeApp.getAppContext(), R.string.erase_complete,
                                    Toast.LENGTH_SHORT).show();
                        } else if (response.getResult() == 0x01) {
                            LOG.info("Device is erasing.");
                            Toast.makeText(RunscribeApp.getAppContext(), R.string.erase_started,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            LOG.warn("Device cannot be erased right now. {}", response.getResult());
                            Toast.makeText(RunscribeApp.getAppContext(), R.string.erase_error,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only connection and low battery failures reach the user here; other
                        // error types are not handled by this branch.
                        if (e instanceof ConnectionException) {
                            LOG.warn("Failed to connect to scribe", e);

                            // Clearing uses its own disconnected message instead of the
                            // could_not_connect text the other actions pass.
                            showDeviceDisconnectedDialog(R.string.scribe_disconnected_msg_clear);
                        } else if (e instanceof LowBatteryException) {
                            showLowBatteryDialog();
                        }
                    }
                });
    }

    /**
     * Shown when the erase was refused for low voltage. It is not stored in mCurrentDialog, and
     * its OK button only closes it.
     */
    private void showLowBatteryDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.low_battery)
                .setMessage(R.string.too_low_to_clear_msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    /**
     * Does nothing when no dialog was tracked or the tracked one is already closed, so result and
     * error handlers can call it unconditionally.
     */
    private void dismissDialog() {
        if (mCurrentDialog != null && mCurrentDialog.isShowing()) {
            mCurrentDialog.dismiss();
        }
    }

    /**
     * Wires the buttons of the tools layout to their actions. Each handler starts from the stored
     * address and protocol, so the listeners depend only on the fields set in onCreate and
     * onResume.
     */
    @Override
    protected void initOnClickListeners() {
        binding.btnClearDevice.setOnClickListener(v -> {
            LOG.info(Constants.LoggingMarker.USER_ACTION, "Clear RunScribe pressed");
            // Confirmation dialogs are tracked so onDestroy can close them if the activity goes
            // away while one is open.
            mCurrentDialog = createClearDialog();
            mCurrentDialog.show();
        });

        binding.btnDfu.setOnClickListener(v -> {
            mCurrentDialog = createDfuDialog();
            mCurrentDialog.show();
        });

        binding.btnReboot.setOnClickListener(v -> {
            LOG.info(Constants.LoggingMarker.USER_ACTION, "Reboot RunScribe pressed");
            mCurrentDialog = rebootDfuDialog();
            mCurrentDialog.show();
        });

        binding.btnRunDiagnostic.setOnClickListener(v -> {
            LOG.info(Constants.LoggingMarker.USER_ACTION, "RunScribe Diagnostics pressed");
            performDiagnostics();
        });

        // The three calibration buttons differ only in the CalibrationType passed to the warning
        // screen, which receives the same address and name and null as the last argument.
        binding.btnCalibrateFlat.setOnClickListener(v -> {
            LOG.info(Constants.LoggingMarker.USER_ACTION, "Calibrate Flat pressed");

            startActivity(CalibrationWarningActivity.newIntent(ToolsActivity.this,
                    mDeviceAddress, mDeviceName,
                    CalibrationWarningActivity.CalibrationType.FLAT, null));
        });

        binding.btnCalibrateMotion.setOnClickListener(v -> {
            LOG.info(Constants.LoggingMarker.USER_ACTION, "Calibrate Motion pressed");

            startActivity(CalibrationWarningActivity.newIntent(ToolsActivity.this,
                    mDeviceAddress, mDeviceName,
                    CalibrationWarningActivity.CalibrationType.MOTION, null));
        });

        binding.btnCalibrateMounting.setOnClickListener(v -> {
            LOG.info(Constants.LoggingMarker.USER_ACTION, "Calibrate Mounting pressed");

            startActivity(CalibrationWarningActivity.newIntent(ToolsActivity.this,
                    mDeviceAddress, mDeviceName,
                    CalibrationWarningActivity.CalibrationType.MOUNTING, null));
        });

        binding.btnRawData.setOnClickListener(v -> {
            // Reads the stored flag first so the press toggles relative to the saved state rather
            // than the button label; for example a stored false leads to enableRawData(true).
            new UserDeviceDAO()
                    .findUserDevice(mDeviceAddress)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new CustomFullObserver<UserDevice>() {
                        @Override
                        public void onNext(UserDevice userDevice) {
                            boolean rawDataEnabled = userDevice.isRawDataEnabled();

                            LOG.info(Constants.LoggingMarker.USER_ACTION, "{} Raw Data pressed", rawDataEnabled ? "Disable" : "Enable");

                            enableRawData(!userDevice.isRawDataEnabled());
                        }

                        @Override
                        public void onError(Throwable e) {
                            LOG.warn("Could not lookup the user's device", e);
                        }
                    });
        });

        binding.btnFileList.setOnClickListener(v -> listFiles());
        binding.btnWriteTimestamp.setOnClickListener(v -> writeTimestamp());

        binding.btnDisplayLed.setOnClickListener(v -> {
            LOG.info("Going to display the RunScribe LED color");

            // Protocols below 2.0 get an explanatory message and no connection is opened.
            if (!mDeviceProtocol.isAtLeast2_0()) {
                LOG.warn("Device '{}' with protocol (v{}) does not support the command.",
                        mDeviceAddress, mDeviceProtocol.getVersion());

                showMessage(getString(R.string.unsupported), "This feature is not supported on your device");
                return;
            }

            // Reads the device's default LED colour and passes its red, green and blue values to
            // displayLed along with 13 and 1 as the first two arguments, so the colour shown is
            // whatever the device reports as its default.
            connect(mDeviceAddress)
                    .flatMap(device -> device
                            .readDefaultLed()
                            .flatMap(defaultLedResponse -> device
                                    .displayLed(13,
                                            1,
                                            defaultLedResponse.getRed(),
                                            defaultLedResponse.getGreen(),
                                            defaultLedResponse.getBlue())))
                    .subscribe(new CustomFullObserver<DisplayLedResponse>() {
                        @Override
                        public void onError(Throwable e) {
                            LOG.error("Error while displaying the RunScribe LED color");
                        }
                    });
        });

        binding.btnEnableFootstepSimulator.setOnClickListener(v -> {
            // The progress dialog replaces any tracked dialog and cannot be cancelled, so it stays
            // until one of the handlers below calls dismissDialog.
            showProgressDialog("Enabling footstep simulator");

            // if we aren't connected then we will wait a bit before trying to connect
            int delay = mRunscribeServiceSubject.blockingFirst().isConnected(mDeviceAddress) ? 0 : 1500;

            // The delay is 1500 ms when the address was not connected at click time and 0
            // otherwise, and it is applied to the emitted device before any configuration command
            // is written.
            connect(mDeviceAddress)
                    .delay(delay, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new CustomFullObserver<ScribeDevice>() {
                        @Override
                        public void onNext(ScribeDevice device) {
                            // The toast is based on the value read back with configuration command
                            // 43529, so a write the device accepts but does not apply still gets
                            // the failure toast.
                            device
                                    .setFootStepSimulatorEnabled(true)
                                    // check if the footstep simulator is on now for sure
                                    .flatMap(new Function<WriteConfigurationResponse, ObservableSource<ReadConfigurationResponse>>() {
                                        @Override
                                        public ObservableSource<ReadConfigurationResponse> apply(WriteConfigurationResponse writeConfigurationResponse) throws Exception {
                                            ReadConfigurationCommand configurationCommand = new ReadConfigurationCommand(
                                                43529);
                                            return device.sendReadConfiguration(configurationCommand);//read configuration
                                        }
                                    })
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new CustomFullObserver<ReadConfigurationResponse>() {
                                        @Override
                                        public void onNext(ReadConfigurationResponse response) {
                                            // The progress dialog is closed before the toast on
                                            // both the success and failure paths.
                                            dismissDialog();
                                            if(response.isFootStepSimulatorEnabled()) {
                                                Toast.makeText(ToolsActivity.this, "FootStep Simulator enabled.", Toast.LENGTH_SHORT).show();
                                            }
                                            else{
                                                Toast.makeText(ToolsActivity.this, "Failed to enable FootStep Simulator!", Toast.LENGTH_SHORT).show();
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            LOG.error("Error enabling footstep simulator.", e);

                                            dismissDialog();
                                            Toast.makeText(ToolsActivity.this, "FootStep Simulator command error. Try again.", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        }

                        // This handler covers failures of connect() itself; errors from the write
                        // or read-back go to the inner subscriber above.
                        @Override
                        public void onError(Throwable e) {
                            LOG.error("Failed to enable footstep simulator.", e);

                            dismissDialog();

                            // Connection failures get the disconnected dialog; other errors only
                            // get a short toast.
                            if (e instanceof ConnectionException) {
                                showDeviceDisconnectedDialog(R.string.could_not_connect);
                            } else {
                                Toast.makeText(ToolsActivity.this, "FootStep Simulator command error. Try again.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        });


        // Mirrors the enable handler: false is written, and the success check on the read-back
        // value is inverted.
        binding.btnDisableFootstepSimulator.setOnClickListener(v -> {
            showProgressDialog("Disabling footstep simulator");

            // if we aren't connected then we will wait a bit before trying to connect
            int delay = mRunscribeServiceSubject.blockingFirst().isConnected(mDeviceAddress) ? 0 : 1500;

            connect(mDeviceAddress)
                    .delay(delay, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new CustomFullObserver<ScribeDevice>() {
                        @Override
                        public void onNext(ScribeDevice device) {
                            device
                                    .setFootStepSimulatorEnabled(false)
                                    // check if the footstep simulator is off now for sure
                                    .flatMap(new Function<WriteConfigurationResponse, ObservableSource<ReadConfigurationResponse>>() {
                                        @Override
                                        public ObservableSource<ReadConfigurationResponse> apply(WriteConfigurationResponse writeConfigurationResponse) throws Exception {
                                            ReadConfigurationCommand configurationCommand = new ReadConfigurationCommand(
                                                43529);
                                            return device.sendReadConfiguration(configurationCommand);//read configuration
                                        }
                                    })
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new CustomFullObserver<ReadConfigurationResponse>() {
                                        @Override
                                        public void onNext(ReadConfigurationResponse response) {
                                            dismissDialog();
                                            if(!response.isFootStepSimulatorEnabled()) {
                                                Toast.makeText(ToolsActivity.this, "FootStep Simulator disabled.", Toast.LENGTH_SHORT).show();
                                            }
                                            else{
                                                Toast.makeText(ToolsActivity.this, "Failed to disable FootStep Simulator!", Toast.LENGTH_SHORT).show();
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            LOG.error("Error disabling footstep simulator.", e);

                                            dismissDialog();
                                            Toast.makeText(ToolsActivity.this, "FootStep Simulator command error. Try again.", Toast.LENGTH_SHORT).show();

                                        }
                                    });
                        }

                        @Override
                        public void onError(Throwable e) {
                            LOG.error("Failed to disable footstep simulator.", e);

                            dismissDialog();

                            if (e instanceof ConnectionException) {
                                showDeviceDisconnectedDialog(R.string.could_not_connect);
                            } else {
                                Toast.makeText(ToolsActivity.this, "FootStep Simulator command error. Try again.", Toast.LENGTH_SHORT).show();

                            }
                        }
                    });
        });
    }

    /**
     * Checks protocol support first, then connects and reads the status. The event type chooser
     * opens only when the device reports RECORDING, so the annotate command is offered only during
     * an active recording.
     */
    private void writeTimestamp() {
        LOG.debug("Going to write timestamp to a file");

        if (!mDeviceProtocol.supportsAnnotateFile()) {
            LOG.warn("Device '{}' with protocol (v{}) does not support an Annotate File command. Upgrade the firmware first.",
                    mDeviceAddress, mDeviceProtocol.getVersion());

            showMessage(getString(R.string.unsupported), getString(R.string.upgrade_firmware_before_using_feature));
            return;
        }

        connect(mDeviceAddress)
                // make sure the user is recording before proceeding.
                .flatMap(new Function<ScribeDevice, ObservableSource<StatusResponse>>() {
                    @Override
                    public ObservableSource<StatusResponse> apply(ScribeDevice scribeDevice) throws Exception {
                        return scribeDevice.readStatus();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<StatusResponse>() {
                    @Override
                    public void onNext(StatusResponse response) {
                        if (response.getMode() == StatusMode.RECORDING) {
                            showTimestampChooserDialog();
                        } else {
                            LOG.warn("Not going to write timestamp because there is no active recording");
                            showMessage(getString(R.string.timestamp_not_set),
                                    getString(R.string.runscribe_must_be_recording_to_set_timestamp));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Connection failures and other errors get different messages so the user
                        // can tell a lost link from a device that failed to prepare.
                        if (e instanceof ConnectionException) {
                            showDeviceDisconnectedDialog(R.string.could_not_connect);

                            LOG.warn("Could not connect while trying to write timestamp to the fit file.", e);
                        } else {
                            LOG.error("Error occurred while preparing scribe for writing timestamp to the fit file. Error: ", e);
                            showMessage(getString(R.string.error),
                                    getString(R.string.error_preparing_scribe_for_writing_timestamp));
                        }

                    }
                });
    }

    /**
     * The list index selects a FitEventType by ordinal, so the order of the timestamp_options
     * array must match FitEventType.values(); for example the third row sends values()[2].
     */
    private void showTimestampChooserDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.choose_timestamp_type)
                .setItems(R.array.timestamp_options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AnnotateFileCommand.FitEventType eventType = AnnotateFileCommand.FitEventType.values()[which];

                        performTimestampCmd(eventType);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sends an annotate command that adds a TIME_MARKER event of the chosen type, with the other
     * arguments fixed at 2, 1, 0 and 0. A result of 1 counts as success and any other value as
     * failure.
     */
    private void performTimestampCmd(final AnnotateFileCommand.FitEventType timeStampType) {
        connect(mDeviceAddress)
                .flatMap(new Function<ScribeDevice, ObservableSource<AnnotateFileResponse>>() {
                    @Override
                    public ObservableSource<AnnotateFileResponse> apply(ScribeDevice scribeDevice) throws Exception {
                        return scribeDevice.annotateFile(2,
                                AnnotateFileCommand.FitEvent.TIME_MARKER,
                                timeStampType,
                                1,
                                0,
                                0);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<AnnotateFileResponse>() {
                    @Override
                    public void onNext(AnnotateFileResponse response) {
                        if (response.getResult() == 1) {
                            LOG.info("Timestamp has been successfully written to a file");
                            Toast.makeText(ToolsActivity.this, R.string.timestamp_has_been_written, Toast.LENGTH_LONG).show();
                        } else {
                            LOG.error("Failed to write timestamp to a file. Result: {}", response.getResult());

                            showMessage(getString(R.string.failure),
                                    getString(R.string.failed_write_timestamp_to_file));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (e instanceof ConnectionException) {
                            showDeviceDisconnectedDialog(R.string.could_not_connect);

                            LOG.warn("Could not connect while trying to write timestamp to the fit file.", e);
                        } else {
                            LOG.error("Error writing timestamp to a file. Error: ", e);
                            showMessage(getString(R.string.error),
                                    getString(R.string.error_writing_timestamp));
                        }
                    }
                });
    }

    /**
     * One-button alert for unsupported features and errors. It is not stored in mCurrentDialog, so
     * dismissDialog does not close it.
     */
    private void showMessage(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null).show();
    }

    /**
     * Closes any tracked dialog first so only one is open, then stores the new spinner as
     * mCurrentDialog. It cannot be cancelled by the user, so every caller's result and error paths
     * must call dismissDialog.
     */
    private void showProgressDialog(String message) {
        dismissDialog();

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        mCurrentDialog = progressDialog;
        mCurrentDialog.show();
    }

    /**
     * Sets each section's visibility from the protocol and the user's permissions: reboot and
     * diagnostics follow protocol support, calibration follows the service's view of the device,
     * raw data needs both permission and protocol 2.7 or newer, and debug needs admin permission.
     * userDevice may be null; then the raw data button text is left unchanged.
     */
    private void updateLayout(UserDevice userDevice) {
        if (mDeviceProtocol.supportsReboot()) {
            binding.btnReboot.setVisibility(View.VISIBLE);
            binding.rebootDescription.setVisibility(View.VISIBLE);
        } else {
            binding.btnReboot.setVisibility(View.GONE);
            binding.rebootDescription.setVisibility(View.GONE);
        }

        if (mDeviceProtocol.supportsDiagnostics()) {
            binding.btnRunDiagnostic.setVisibility(View.VISIBLE);
            binding.diagnosticDescription.setVisibility(View.VISIBLE);
        } else {
            binding.btnRunDiagnostic.setVisibility(View.GONE);
            binding.diagnosticDescription.setVisibility(View.GONE);
        }

        // Subscribes to the service subject and runs updateCalibrationSections for each service it
        // emits, where other paths use firstElement to take only one.
        mRunscribeServiceSubject.subscribe(new Consumer<RunscribeService>() {
            @Override
            public void accept(RunscribeService runscribeService) throws Exception {
                updateCalibrationSections(runscribeService);
            }
        });

        // Both checks must pass; for example a user with raw data permission and a 2.6 device does
        // not see the section.
        if (RunscribeService.userHasRawDataPermission() && mDeviceProtocol.isAtLeast("2.7")) {
            binding.rawDataLayout.setVisibility(View.VISIBLE);

            if (userDevice != null) {
                updateRawDataSection(userDevice);
            }
        } else {
            binding.rawDataLayout.setVisibility(View.GONE);
        }

        if (RunscribeService.userHasAdminPermission()) {
            binding.debugLayout.setVisibility(View.VISIBLE);
        } else {
            binding.debugLayout.setVisibility(View.GONE);
        }
    }

    /**
     * From protocol 3.9 a connected device reports capabilities 4, 5 and 6, which show or hide the
     * flat, motion and mounting sections in that order, and a device that is not connected hides
     * all three. Older protocols decide from protocol support alone, with flat and motion shown or
     * hidden together.
     */
    private void updateCalibrationSections(RunscribeService service) {
        // if recent protocol version then we can check specific device
        if (mDeviceProtocol.isAtLeast3_9()) {
            // we can only do it for connected device
            if (service.isConnected(mDeviceAddress)) {
                // Fetched only after isConnected confirms the address, so the capability checks
                // below run against a connected device.
                ScribeDevice scribeDevice = service.getConnectedDevice(mDeviceAddress);

                if (scribeDevice.hasCapability(4)) {
                    binding.calibrateFlatLayout.setVisibility(View.VISIBLE);
                } else {
                    binding.calibrateFlatLayout.setVisibility(View.GONE);
                }

                if (scribeDevice.hasCapability(5)) {
                    binding.calibrateMotionLayout.setVisibility(View.VISIBLE);
                } else {
                    binding.calibrateMotionLayout.setVisibility(View.GONE);
                }

                if (scribeDevice.hasCapability(6)) {
                    binding.calibrateMountingLayout.setVisibility(View.VISIBLE);
                } else {
                    binding.calibrateMountingLayout.setVisibility(View.GONE);
                }

            } else {
                // otherwise assume that it cannot be calibrated
                binding.calibrateMountingLayout.setVisibility(View.GONE);
                binding.calibrateFlatLayout.setVisibility(View.GONE);
                binding.calibrateMotionLayout.setVisibility(View.GONE);
            }
        } else {
            // Mounting calibration has its own protocol check, separate from the shared flat and
            // motion check below.
            if (mDeviceProtocol.supportsMountingCalibration()) {
                binding.calibrateMountingLayout.setVisibility(View.VISIBLE);
            } else {
                binding.calibrateMountingLayout.setVisibility(View.GONE);
            }

            if (mDeviceProtocol.supportsFlatAndMotionCalibration()) {
                binding.calibrateFlatLayout.setVisibility(View.VISIBLE);
                binding.calibrateMotionLayout.setVisibility(View.VISIBLE);
            } else {
                binding.calibrateFlatLayout.setVisibility(View.GONE);
                binding.calibrateMotionLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows a progress dialog, connects, switches its text to the running message and runs
     * diagnostics; the returned report string goes to the send confirmation.
     */
    private void performDiagnostics() {
        showProgressDialog(getString(R.string.connecting));

        // Observing on the main thread before flatMap lets the function change the progress dialog
        // text, which touches a view.
        connect(mDeviceAddress)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Function<ScribeDevice, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(ScribeDevice device) throws Exception {
                        ((ProgressDialog) mCurrentDialog).setMessage(getString(R.string.running_diagnostics));
                        LOG.info("Running Diagnostics.");
                        // The stream emits the diagnostic report as a single string.
                        return device.runDiagnostics();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<String>() {
                    @Override
                    public void onNext(String response) {
                        // The progress dialog is closed before the confirmation opens, so the two
                        // are not shown together.
                        dismissDialog();
                        showDiagnosticConfirm(response);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // dismiss the dialog
                        if (e instanceof ConnectionException) {
                            // Both error branches close the progress dialog first, because it
                            // cannot be cancelled by the user.
                            dismissDialog();
                            showDeviceDisconnectedDialog(R.string.could_not_connect);

                            LOG.warn("Could not connect while trying to run diagnostics.", e);
                        } else {
                            LOG.warn("Error showing running the diagnostic.", e);

                            dismissDialog();
                            Toast.makeText(RunscribeApp.getAppContext(), R.string.error_running_diagnostic,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Offers to send the report; only the send button continues to sendDiagnostics, and cancel
     * drops the report.
     */
    private void showDiagnosticConfirm(final String response) {
        LOG.info("Diagnostic response: {}", response);

        new AlertDialog.Builder(this)
                .setTitle(R.string.diagnostic_result)
                .setMessage(R.string.diagnostic_result_msg)
                .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LOG.info(Constants.LoggingMarker.USER_ACTION, "Send diagnostics report");

                        sendDiagnostics(response);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Zips the app logs on an io thread using the first service from the subject, then opens the
     * email chooser. A zip failure still sends the report text, with a null location meaning no
     * attachment. This progress dialog is local and not tracked in mCurrentDialog.
     */
    private void sendDiagnostics(final String diagnosticResult) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.preparing));
        progressDialog.show();

        mRunscribeServiceSubject
                .firstElement()
                .subscribeOn(Schedulers.io())
                .toObservable()
                .flatMap(new Function<RunscribeService, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(RunscribeService service) throws Exception {
                        // The helper gets the service so the archive can be built from both the
                        // app context and the service.
                        return ZipLogsHelper.zipAppLogs(getApplicationContext(), service);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<String>() {
                    @Override
                    public void onNext(String zippedFileLocation) {
                        progressDialog.dismiss();

                        sendEmail(diagnosticResult, zippedFileLocation);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LOG.error("Error generating zip file.", e);

                        progressDialog.dismiss();
                        // The report is still sent when zipping fails, just without the log
                        // archive.
                        sendEmail(diagnosticResult, null);
                    }
                });
    }

    /**
     * Builds an ACTION_SEND intent with the report below a separator in the body. When a zip path
     * is given, the file is exposed through the app's FileProvider authority as a content URI
     * attachment.
     */
    private void sendEmail(final String diagnosticResult, final String zipFileLocation) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser toward email apps.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "applogs@vendor.example" });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "RunScribe Android Diagnostics");
        // The body is the trouble ticket template, a line of hash marks, then the raw diagnostic
        // text.
        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.create_trouble_ticket_body)
                + "\n\n########################\n\n" + diagnosticResult);
        // A null location, from a failed zip, skips the attachment entirely.
        if (zipFileLocation != null) {
            Uri uri = FileProvider.getUriForFile(this,
                    "com.fendador.runscribe.provider", new File(zipFileLocation));

            // On API 23 and up the intent also carries a read grant flag and the URI as its data,
            // so the receiving app can open the content URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Grant temporary read permission to the content URI
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                emailIntent.setDataAndType(uri, "message/rfc822");

                this.setResult(Activity.RESULT_OK, emailIntent);
            } else {
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            }
        }

        // If no app can handle the chooser the start throws ActivityNotFoundException, which
        // becomes a toast here.
        try {
            startActivity(Intent.createChooser(emailIntent, "Send us a your diagnostic file..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Connects and reads the file list with argument 2. toList gathers every response into one
     * list, which is shown only after the stream completes.
     */
    private void listFiles() {
        connect(mDeviceAddress)
                .flatMap(new Function<ScribeDevice, ObservableSource<FileListResponse>>() {
                    @Override
                    public ObservableSource<FileListResponse> apply(ScribeDevice device) throws Exception {
                        // Each emitted response describes one file entry; the list becomes one
                        // line per entry in the dialog.
                        return device.readFileList(2);
                    }
                })
                .toList()
                .toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<List<FileListResponse>>() {
                    @Override
                    public void onNext(List<FileListResponse> response) {
                        dismissDialog();
                        showFileList(response);
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissDialog();

                        if (e instanceof ConnectionException) {
                            showDeviceDisconnectedDialog(R.string.could_not_connect);

                            LOG.warn("Could not connect while trying to list files.", e);
                        } else {
                            LOG.error("Error listing files.", e);
                            Toast.makeText(RunscribeApp.getAppContext(), R.string.error_listing_files,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Writes a header row and then one idx:size:date:count line per response; for example index 3,
     * size 1024 and count 5 give 3:1024:<date>:5, with the date in MMddyyyy:hhmm form.
     */
    private void showFileList(List<FileListResponse> fileListing) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMddyyyy:hhmm");

        StringBuilder fileNames = new StringBuilder();
        fileNames.append("idx:size:date:count").append("\n");
        for (FileListResponse fileListResponse : fileListing) {
            fileNames.append(fileListResponse.getFileListIndex()).append(":")
                     .append(fileListResponse.getCurrentFileSize()).append(":");
            Date fileDate = new Date();
            // getCurrentFileDate is already in milliseconds, as Date expects.
            fileDate.setTime(fileListResponse.getCurrentFileDate());
            fileNames.append(dateFormat.format(fileDate)).append(":")
                     .append(fileListResponse.getFileCount()).append("\n");
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.file_list)
                .setMessage(fileNames.toString())
                .show();
    }

    /**
     * Confirmation for rebooting the device; only OK calls rebootRunscribe.
     */
    private Dialog rebootDfuDialog() {
        return new AlertDialog.Builder(this)
                .setMessage(R.string.reboot_device)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rebootRunscribe();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
    }

    /**
     * Connects first so a connection failure can be shown, then hands the connected device to the
     * service to reboot and reconnect it.
     */
    private void rebootRunscribe() {
        connect(mDeviceAddress)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<ScribeDevice>() {
                    @Override
                    public void onNext(ScribeDevice device) {
                        // The toast appears as soon as the device is connected, before the reboot
                        // request is handed to the service.
                        Toast.makeText(RunscribeApp.getAppContext(), R.string.rebooting_runscribe,
                                Toast.LENGTH_SHORT).show();

                        ((RunscribeService) mRunscribeServiceSubject.blockingFirst()).rebootAndReconnectScribe(device);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LOG.warn("Failed to reboot the Runscribe.", e);

                        if (e instanceof ConnectionException) {
                            showDeviceDisconnectedDialog(R.string.could_not_connect);
                        }
                    }
                });
    }

    /**
     * Confirmation for entering DFU mode; only OK calls enterDfu.
     */
    private Dialog createDfuDialog() {
        return new AlertDialog.Builder(this)
                .setMessage(R.string.enter_dfu_dialog)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        enterDfu();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
    }

    /**
     * Sends the enter-DFU command on an io thread. Casting to Object lets the stream carry
     * whatever type enterDfu emits, and each emission shows the DFU toast on the main thread.
     */
    private void enterDfu() {
        connect(mDeviceAddress)
                .flatMap(new Function<ScribeDevice, Observable<Object>>() {
                    @Override
                    public Observable<Object> apply(ScribeDevice device) throws Exception {
                        return device.enterDfu().cast(Object.class)
                                .subscribeOn(Schedulers.io());
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<Object>() {
                    @Override
                    public void onNext(Object o) {
                        Toast.makeText(RunscribeApp.getAppContext(), R.string.dfu_mode, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(Throwable e) {
                        LOG.warn("Failed to enter DFU mode.", e);

                        if (e instanceof ConnectionException) {
                            showDeviceDisconnectedDialog(R.string.could_not_connect);
                        }
                    }
                });
    }

    /**
     * Posts the dialog through runOnUiThread so any callback can call it. The message resource
     * varies by action, for example scribe_disconnected_msg_clear for clearing and
     * could_not_connect elsewhere.
     */
    private void showDeviceDisconnectedDialog(final int msgResId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(ToolsActivity.this)
                        .setTitle(R.string.device_disconnected)
                        .setMessage(msgResId)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Writes the raw data flag, reads configuration command 43526 back, and saves the value the
     * device reports, not the requested one, in the user device record; the button text is then
     * refreshed from the saved record. A device that does not apply an enable request therefore
     * leaves the button offering enable again.
     */
    private void enableRawData(final boolean enable) {
        showProgressDialog(getString(enable ?
                R.string.enabling_raw_data_progress_msg :
                R.string.disabling_raw_data_progress_msg));

        // if we aren't connected then we will wait a bit before trying to connect
        int delay = mRunscribeServiceSubject.blockingFirst().isConnected(mDeviceAddress) ? 0 : 1500;

        connect(mDeviceAddress)
                .delay(delay, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<ScribeDevice>() {
                    @Override
                    public void onNext(ScribeDevice scribeDevice) {
                        scribeDevice
                                // enabling/disabling raw data...
                                .setRawDataEnabled(enable)
                                // check if it is enabled now for sure
                                .flatMap(new Function<WriteConfigurationResponse, ObservableSource<ReadConfigurationResponse>>() {
                                    @Override
                                    public ObservableSource<ReadConfigurationResponse> apply(WriteConfigurationResponse writeConfigurationResponse) throws Exception {
                                        ReadConfigurationCommand configurationCommand = new ReadConfigurationCommand(
                                                43526);
                                        return scribeDevice.sendReadConfiguration(configurationCommand);//read configuration
                                    }
                                })
                                .observeOn(AndroidSchedulers.mainThread())
                                // get response and update user's device in database
                                .flatMap(new Function<ReadConfigurationResponse, ObservableSource<UserDevice>>() {
                                    @Override
                                    public ObservableSource<UserDevice> apply(final ReadConfigurationResponse response) throws Exception {
                                        // Runs on the main thread, from the observeOn above,
                                        // because it closes the progress dialog and shows feedback
                                        // before the database update starts.
                                        dismissDialog();

                                        // Enabling ends with a dialog the user must acknowledge,
                                        // while disabling only shows a toast.
                                        if (response.isRawData()) {
                                            new AlertDialog.Builder(ToolsActivity.this)
                                                    .setTitle(R.string.raw_data_logging_alert_title)
                                                    .setMessage(R.string.enabled_raw_data_alert_msg)
                                                    .setPositiveButton(android.R.string.ok, null)
                                                    .show();
                                        } else {
                                            Toast.makeText(ToolsActivity.this, R.string.disabled_raw_data_alert_msg, Toast.LENGTH_SHORT).show();
                                        }

                                        // then look up the device and update it with new values
                                        final UserDeviceDAO userDeviceDAO = new UserDeviceDAO();
                                        // Returning the lookup and save stream means the final
                                        // subscriber receives the updated record rather than the
                                        // configuration response.
                                        return userDeviceDAO
                                                .findUserDevice(mDeviceAddress)
                                                .flatMap(new Function<UserDevice, ObservableSource<UserDevice>>() {
                                                    @Override
                                                    public ObservableSource<UserDevice> apply(UserDevice device) throws Exception {
                                                        // The stored flag follows the read-back value,
                                                        // keeping the database in step with the device.
                                                        device.setRawDataEnabled(response.isRawData());

                                                        // finally update the device in the database
                                                        return userDeviceDAO.insertOrUpdateUserDevice(device);
                                                    }
                                                });
                                    }
                                })
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new CustomFullObserver<UserDevice>() {
                                    @Override
                                    public void onNext(UserDevice userDevice) {
                                        updateRawDataSection(userDevice);
                                    }

                                    // Errors from the write, the read-back, the lookup or the save
                                    // all arrive here, after the outer connection has succeeded.
                                    @Override
                                    public void onError(Throwable e) {
                                        LOG.error("Error enabling/disabling Raw Data.", e);

                                        dismissDialog();
                                        Toast.makeText(ToolsActivity.this, R.string.error_raw_data_alert_msg,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                    }

                    @Override
                    public void onError(Throwable e) {
                        LOG.error("Failed to enable/disable Raw Data.", e);

                        dismissDialog();

                        // Connection failures get the disconnected dialog; other failures before
                        // the write only get a toast.
                        if (e instanceof ConnectionException) {
                            showDeviceDisconnectedDialog(R.string.could_not_connect);
                        } else {
                            Toast.makeText(ToolsActivity.this, R.string.error_raw_data_alert_msg,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Button and description describe the action opposite to the stored state: an enabled device
     * shows the disable texts, and a disabled one shows the enable texts.
     */
    private void updateRawDataSection(UserDevice userDevice) {
        if (userDevice.isRawDataEnabled()) {
            binding.btnRawData.setText(R.string.btn_disable_raw_data);
            binding.rawDataDescription.setText(R.string.btn_disable_raw_data_description);
        } else {
            binding.btnRawData.setText(R.string.btn_enable_raw_data);
            binding.rawDataDescription.setText(R.string.btn_enable_raw_data_description);
        }
    }

    /**
     * Inflates the tools layout binding that the base class exposes as the binding field used
     * throughout this screen.
     */
    @Override
    protected ActivityToolsBinding getViewBinding() {
        return ActivityToolsBinding.inflate(getLayoutInflater());
    }
}
