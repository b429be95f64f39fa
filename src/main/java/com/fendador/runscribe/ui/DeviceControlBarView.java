/*
 * Shows a two-state control bar for connected sensor devices: a main bar (record, travel mode,
 * LEDs, sync, calibration) and, while a recording runs, a recording bar (pause, stop, lap, timer).
 * User clicks are turned into calls on the shared DeviceControlManager singleton, and the manager
 * reports back through a listener that switches bars, shows dialogs and drives a one-second timer.
 * Bus events, Bluetooth broadcasts and an LED-count stream keep the button states current. The
 * bus, the broadcast receiver and the LED subscription are set up in onAttachedToWindow and
 * released in onDetachedFromWindow. Every listener callback that touches widgets casts the view's
 * context to Activity, so the view must live in an Activity.
 */
package com.fendador.runscribe.ui;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import com.fendador.runscribe.R;
import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.Session;
import com.fendador.runscribe.activity.UIUtils;
import com.fendador.runscribe.btle.DeviceControlManager;
import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.runscribe.service.event.DeviceDeletedEvent;
import com.fendador.runscribe.service.event.UserDeviceUpdatedEvent;
import com.fendador.runscribe.util.ShortcutsManager;
import com.fendador.scribesdk.Constants;
import com.fendador.scribesdk.CustomFullObserver;
import com.fendador.scribesdk.event.ScribeConnectionEvent;
import com.fendador.scribesdk.model.DeviceState;
import com.fendador.scribesdk.model.Foot;
import com.fendador.scribesdk.model.HardwareVersion;
import com.fendador.scribesdk.model.ScribeDevice;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.squareup.otto.Subscribe;

import io.reactivex.schedulers.Schedulers;

/**
 * Custom View for device control bar. Handles device control bar events.
 */

public class DeviceControlBarView extends RelativeLayout implements View.OnClickListener {

    private static final Logger LOG = LoggerFactory.getLogger(DeviceControlBarView.class);
    private LinearLayout mMainBar;
    private DeviceControlBarButton mRecButton;
    private DeviceControlBarButton mZzzButton;
    private DeviceControlBarButton mLedButton;
    public DeviceControlBarButton mSyncButton;
    public DeviceControlBarButton mCalibrationButton;
    public LinearLayout mCalibrationButtonLayout;
    private LinearLayout mRecordingBar;
    private TextView mRecordingTimerTextView;
    private DeviceControlBarButton mPauseButton;
    private DeviceControlBarButton mStopButton;
    private DeviceControlBarButton mLapButton;
    private TextView mLapCounterTextView;
    private TextView mRecDevicesNumTextView;

    /**
     * Last recording state this view has drawn; updateRecordingState compares the manager's state
     * against it and redraws only when the two differ.
     */
    private DeviceControlManager.RecordingState mState = DeviceControlManager.RecordingState.IDLE;

    // Recording timer
    private int mTimeSeconds;
    private int mTimeMinutes;
    /**
     * The three timer fields always hold a normalized count: seconds and minutes stay in 0..59 and
     * carry into the next field on each tick or when set from a device time.
     */
    private int mTimeHours;

    // Handler to update the recording timer
    private Handler mHandler = new Handler();
    /**
     * Both flags are set only by updateButtons, so until it first runs the Rec and travel-mode
     * buttons stay disabled even when a capable device is connected.
     */
    private boolean mRecordingSupported;
    private boolean mTravelModeSupported;
    /**
     * True while a recording was found on a device but its elapsed time is still unread; the timer
     * then shows "--:--", and startTimer and stopTimer both return without acting.
     */
    private boolean mUnknownRecordingTime;
    private ProgressBar mRecProgressBar;
    private ProgressBar mStopProgressBar;
    private TextView mStartRecBadge;
    /**
     * Kept so onDetachedFromWindow can dispose the LED subscription and onAttachedToWindow can
     * tell whether it must subscribe again.
     */
    private Disposable mLedsDisposable;

    /**
     * Only the Bluetooth off transition is handled here, where it disables the main buttons;
     * turning Bluetooth back on re-enables nothing by itself, and buttons come back through later
     * connection events.
     */
    private final BroadcastReceiver mBluetoothStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        enableMainButtons(false);
                        break;
                    default:
                        break;
                }
            }
        }
    };
    // Event bus listener
    private final Object mBusListener = new Object() {
        /**
         * Handle device connection state change event
         *
         * @param event device connection event
         */
        @Subscribe
        public void onDeviceConnectionEvent(ScribeConnectionEvent event) {
            // Connection events that arrive while no user is signed in are dropped before any
            // button is touched.
            if (!Session.get().isAuthenticated()) {
                LOG.warn("Will not process connection event, user is not authenticated");
                return;
            }

            // Update main buttons
            if (event.getDevice().getState() == DeviceState.CONNECTED) {
                // Enable main buttons
                enableMainButtons(true);
            } else if (event.getDevice().getState() == DeviceState.DISCONNECTED) {
                // Refresh main buttons if not recording
                if (mState == null || mState == DeviceControlManager.RecordingState.IDLE) {
                    // While a recording is running or paused the main buttons are left alone, so a
                    // device dropping out mid-recording does not re-enable Rec.
                    enableMainButtons(true);
                }
            }
            // Runs for every connection event, including states other than connected or
            // disconnected, and re-reads the stored device list before setting the buttons again.
            updateButtons();
        }

        /**
         * Handle deviceDeleted event
         */
        @Subscribe
        public void onDeviceDeletedEvent(final DeviceDeletedEvent event) {
            ((Activity) getContext()).runOnUiThread(this::refreshAfterDeviceDeleted);
        }

        /**
         * Handle userDeviceUpdated event
         */
        @Subscribe
        public void onUserDeviceUpdatedEvent(final UserDeviceUpdatedEvent event) {
            ((Activity) getContext()).runOnUiThread(this::refreshAfterDeviceUpdated);
        }

        // Delete and update events lead to the same refresh; both run on the UI thread through
        // runOnUiThread in the handlers above.
        private void refreshAfterDeviceDeleted() {
            updateButtons();
            updateShortcutItems();
        }

        private void refreshAfterDeviceUpdated() {
            updateButtons();
            updateShortcutItems();
        }
    };

    /**
     * Recording timer thread
     */
    private Runnable updateTimerThread = new Runnable() {
        // Each run adds one second, carries into minutes and hours, and redraws the text; for
        // example 00:59 becomes 01:00, and 59:59 becomes 01:00:00.
        public void run() {
            mTimeSeconds++;
            if (mTimeSeconds >= 60) {
                mTimeSeconds = 0;
                mTimeMinutes++;
            }
            if (mTimeMinutes >= 60) {
                mTimeMinutes = 0;
                mTimeHours++;
            }
            String curTime;
            // The hours field appears only once at least one hour has passed, so the text switches
            // from "mm:ss" to "hh:mm:ss" at the first hour.
            if (mTimeHours > 0) {
                curTime = String.format(Locale.getDefault(), "%02d:%02d:%02d", mTimeHours,
                        mTimeMinutes, mTimeSeconds);
            } else {
                curTime = String.format(Locale.getDefault(), "%02d:%02d", mTimeMinutes, mTimeSeconds);
            }
            mRecordingTimerTextView.setText(curTime);
            // The tick schedules itself again only while the manager reports RECORDING; once
            // paused or stopped the chain ends, and the counters keep their values until stopTimer
            // resets them.
            if (DeviceControlManager.getInstance().getRecordingState() == DeviceControlManager.RecordingState.RECORDING) {
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Recording listener
     */
    private DeviceControlManager.DeviceControlManagerListener deviceControlManagerListener =
            new DeviceControlManager.DeviceControlManagerListener() {

                /**
                 * Show message that we could not stop recording on scribes
                 */
                @Override
                public void notifyDidFailToStopRecording() {
                    // Returns before reaching the Activity cast and the dialog when the view has
                    // no context.
                    if (getContext() == null) {
                        LOG.warn("notifyDidFailToStopRecording context null");
                        return;
                    }

                    LOG.info("notifyDidFailToStopRecording");
                    // Show user message to try again
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // The order matters here for the same reason: hide the Stop progress
                            // bar first, or the enableAllButtons call below keeps every button
                            // disabled.
                            showStopButtonProgressBar(false);
                            enableAllButtons(true);
                            // Show dialog box
                            new AlertDialog.Builder(getContext())
                                    .setTitle(R.string.error)
                                    .setMessage(R.string.stop_recording_timeout_msg)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            LOG.info(Constants.LoggingMarker.USER_ACTION, "User wants to wait a bit more before the app" +
                                                    " connect and stop recording");
                                            // Yes asks the manager to keep waiting only while this
                                            // view still shows a non-idle state; if the view has
                                            // already gone idle, the request is only logged.
                                            if (mState != DeviceControlManager.RecordingState.IDLE) {
                                                DeviceControlManager.getInstance().continueWaitingForStoppingRecording();
                                            } else {
                                                LOG.warn("Trying to start the recording stop timer when all devices are processed");
                                            }
                                        }
                                    })
                                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            LOG.info(Constants.LoggingMarker.USER_ACTION, "User don't want to wait for stopping recording");
                                            // After giving up the wait, the view re-reads the
                                            // manager's state so that an IDLE result switches back
                                            // to the main bar.
                                            DeviceControlManager.getInstance().stopWaitingForStoppingRecording();
                                            updateRecordingState();
                                        }
                                    })
                                    .show();
                        }
                    });
                }

                /**
                 * Recording state changed
                 */
                @Override
                public void onRecordingStateChanged() {
                    // The manager may call this off the UI thread, so the redraw is posted to the
                    // Activity's UI thread.
                    LOG.info("onRecordingStateChanged");
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateRecordingState();
                        }
                    });
                }

                /**
                 * Travel mode state changed
                 */
                @Override
                public void onTravelModeStateChanged() {
                    LOG.info("onTravelModeStateChanged");
                    // Update travel mode button and rec buttons
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateTravelModeButtonState();
                            updateShortcutItems();
                        }
                    });
                }

                /**
                 * Recording devices number changed
                 */
                @Override
                public void numberOfRecordingDevicesChanged() {
                    // The on-screen count is the size of the manager's recording-device list at
                    // the moment of the callback.
                    int listNumer = DeviceControlManager.getInstance().getListOfRecordingDevices().size();
                    mRecDevicesNumTextView.setText(String.valueOf(listNumer));
                }

                /**
                 * A device was found in recording state
                 */
                @Override
                public void foundDeviceInRecordingState() {
                    LOG.info("foundDeviceInRecordingState");
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Takes over a recording that was found on a device only when the view
                            // is idle; if the view already shows a recording, the callback changes
                            // nothing.
                            if (mState == DeviceControlManager.RecordingState.IDLE) {
                                LOG.info("Update Device Control Bar because we found the device that is in recording state");
                                mState = DeviceControlManager.getInstance().getRecordingState();
                                // The elapsed time is not known yet, so the timer shows "--:--"
                                // and stays still until didReadRecordingTime supplies a value.
                                mUnknownRecordingTime = true;
                                updateShortcutItems();
                                showRecordingState();
                                if (mState == DeviceControlManager.RecordingState.PAUSED) {
                                    showPauseRecordingState();
                                }
                            }
                        }
                    });
                }

                /**
                 * Set recording time
                 */
                @Override
                public void didReadRecordingTime(final long recordingTime) {
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LOG.info("didReadRecordingTime: {} sec", recordingTime);
                            // Converts the current timer to seconds so a device time is applied
                            // only when it is ahead of what is shown; equal or smaller values are
                            // ignored and never move the timer back.
                            long currentTimerValueInSeconds = mTimeHours * 60 * 60 + mTimeMinutes * 60 + mTimeSeconds;
                            if (recordingTime > currentTimerValueInSeconds) {
                                // Splits total seconds into fields; for example 3725 gives 5
                                // seconds, 3725 / 60 % 60 = 2 minutes and 3725 / 3600 = 1 hour,
                                // and the first tick one second later shows 01:02:06.
                                mTimeSeconds = (int) (recordingTime % 60);
                                mTimeMinutes = (int) (recordingTime / 60 % 60);
                                mTimeHours = (int) (recordingTime / 3600);
                                if (mUnknownRecordingTime) {
                                    LOG.info("Replace --:-- by recording time received from device");
                                    mUnknownRecordingTime = false;
                                }
                                LOG.info("Start recording time because it was in unknown state");
                                // The unknown flag is cleared before this call, so startTimer is
                                // not skipped and the text replaces "--:--" on the first tick.
                                startTimer();
                            }
                        }
                    });
                }

                /**
                 * Sleeping devices found while enabling travel mode
                 */
                @Override
                public void notifyDidFindSleepingDevicesWhenEnablingTravelMode(List<UserDevice> sleepingDevices) {
                    LOG.info("notifyDidFindSleepingDevicesWhenEnablingTravelMode");
                    // The list is held in a local so the dialog's Yes handler can pass it back to
                    // the manager.
                    List<UserDevice> list = sleepingDevices;
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Ask if travel mode should be enabled on sleeping devices too
                            new AlertDialog.Builder(getContext())
                                    .setTitle(R.string.sleeping_devices_popup_title)
                                    .setMessage(R.string.sleeping_devices_popup_msg)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            LOG.info(Constants.LoggingMarker.USER_ACTION, "Enable Travel mode on sleeping devices as well");
                                            // Yes hands exactly the reported sleeping devices back
                                            // to the manager; No closes the dialog and changes
                                            // nothing.
                                            DeviceControlManager.getInstance().enableTravelModeOnSleepingDevices(list);
                                        }
                                    })
                                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                        }
                    });
                }

                @Override
                public void notifyDidNotFindActiveDevicesToStartRecording() {
                    LOG.info("notifyDidNotFindActiveDevicesToStartRecording");
                    // Show user message to try again
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // The Rec progress bar has to be hidden before enableAllButtons,
                            // because enableMainButtons keeps the main buttons disabled while that
                            // bar is visible.
                            showRecButtonProgressBar(false);
                            enableAllButtons(true);
                            // Show dialog box
                            new AlertDialog.Builder(getContext())
                                    .setTitle(R.string.device_control_bar_not_ready_title)
                                    .setMessage(R.string.device_control_bar_not_ready_msg)
                                    .setPositiveButton(R.string.device_control_bar_not_ready_try_again_btn, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            LOG.info(Constants.LoggingMarker.USER_ACTION, "Try again button pressed");
                                            // Try again repeats the full Rec flow, including the
                                            // Bluetooth check and showing the progress bar again.
                                            recButtonPressed();
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, null)
                                    .show();
                        }
                    });
                }
            };

    /**
     * Every constructor ends in init, so the layout is inflated and the manager listener is set
     * however the view is created.
     */
    public DeviceControlBarView(Context context) {
        super(context);
        init();
    }

    public DeviceControlBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DeviceControlBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DeviceControlBarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Disables | Enables all buttons based on the flag
     *
     * @param enable flag to turn on/off all buttons
     */
    private void enableAllButtons(boolean enable) {
        // Turns the recording-bar buttons on or off and then hands the same, possibly lowered,
        // flag to enableMainButtons.
        if (enable) {
            // Keep buttons disabled while stopping is in progress
            if (mStopProgressBar.getVisibility() == View.VISIBLE) {
                // While the Stop progress bar is visible an enable request is turned into a
                // disable, so no button can be pressed while a stop is still pending.
                enable = false;
            }
            mPauseButton.setEnabled(enable);
            mStopButton.setEnabled(enable);
            // Lap stays disabled while the manager reports PAUSED, even when everything else is
            // enabled.
            mLapButton.setEnabled(enable
                    && DeviceControlManager.getInstance().getRecordingState() != DeviceControlManager.RecordingState.PAUSED);
        } else {
            mPauseButton.setEnabled(false);
            mStopButton.setEnabled(false);
            mLapButton.setEnabled(false);
        }
        // The lap counter text follows the Lap button's enabled state, so it looks dimmed whenever
        // Lap cannot be used.
        mLapCounterTextView.setEnabled(mLapButton.isEnabled());
        enableMainButtons(enable);
    }

    /**
     * Enables | Disables main buttons based on the flag
     *
     * @param enable flag to turn on/off main buttons
     */
    private void enableMainButtons(boolean enable) {
        // Enabling is asynchronous: two queries run and each sets its own buttons when its result
        // reaches the main thread; disabling is immediate.
        final DeviceControlManager deviceControlManager = DeviceControlManager.getInstance();
        if (enable) {
            // While a start is in progress (Rec spinner visible) an enable request becomes a
            // disable.
            if (mRecProgressBar.getVisibility() == View.VISIBLE) {
                enableMainButtons(false);
                return;
            }
            // Get connected scribe devices
            if (deviceControlManager.getRunscribeService() == null) {
                // Without a service the method returns before either query, leaving every button
                // as it was.
                LOG.warn("Attempt to get list of connected devices when there is no RunScribeService instance");
                return;
            }

            // The calibration button depends on the user's primary devices: the layout is shown
            // only if both a left-foot and a right-foot device use protocol 3.9 or newer, and it
            // is enabled only if one of those left or right devices is connected.
            new UserDeviceDAO().userPrimaryDevices().observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new CustomFullObserver<List<UserDevice>>() {
                        @Override
                        public void onError(Throwable e) {
                            LOG.error("Error getting the list of primary devices.", e);
                            mCalibrationButton.setEnabled(false);
                        }

                        @Override
                        public void onNext(List<UserDevice> userDevices) {
                            // With fewer than two primary devices calibration is disabled, and the
                            // layout's visibility is left as it was.
                            if (userDevices.size() < 2) {
                                mCalibrationButton.setEnabled(false);
                                return;
                            }

                            boolean canCalibrate = false;
                            boolean isLeftSupported = false;
                            boolean isRightSupported = false;

                            for (UserDevice device : userDevices) {
                                if (device.getMountFoot() == Foot.LEFT.getCode()) {
                                    if (device.getProtocol().isAtLeast("3.9")) {
                                        isLeftSupported = true;
                                    }
                                    if (deviceControlManager.getRunscribeService().isConnected(device.getAddress())) {
                                        canCalibrate = true;
                                    }
                                } else if (device.getMountFoot() == Foot.RIGHT.getCode()) {
                                    if (device.getProtocol().isAtLeast("3.9")) {
                                        isRightSupported = true;
                                    }
                                    if (deviceControlManager.getRunscribeService().isConnected(device.getAddress())) {
                                        canCalibrate = true;
                                    }

                                }
                            }

                            if (!isLeftSupported || !isRightSupported) {
                                mCalibrationButtonLayout.setVisibility(View.GONE);
                            } else {
                                mCalibrationButtonLayout.setVisibility(View.VISIBLE);
                                mCalibrationButton.setEnabled(canCalibrate);
                            }
                        }
                    });

            // The second query collects the connected devices into one list, so the buttons are
            // decided once from the complete set.
            deviceControlManager.getRunscribeService().listConnectedDevices().toList().toObservable()
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new CustomFullObserver<List<ScribeDevice>>() {
                @Override
                public void onError(Throwable e) {
                    LOG.error("Error getting the list of connected devices.", e);
                }

                @Override
                public void onNext(List<ScribeDevice> connectedDevices) {
                    boolean canEnable = false;
                    boolean noSupported = false;
                    boolean isLedSupported = false;
                    // LEDs count as supported if any connected device reports hardware v2.0 or
                    // newer; a device with no hardware version never counts.
                    for (ScribeDevice d : connectedDevices) {
                        if (d.getHardwareVersion() != null && d.getHardwareVersion().isAtLeast(HardwareVersion.SCRIBE_HW_V2_0)) {
                            isLedSupported = true;
                        }
                        if (d.getProtocol().isAtLeast("2.6")) {
                            canEnable = true;
                            // Only devices with protocol 2.6 or newer allow recording, and for
                            // each one the badge flag is set again, true when its battery is not
                            // above the threshold for its battery type and hardware or its motion
                            // sensor is not calibrated; the value left from the last such device
                            // in the list is the one used.
                            noSupported = !(d.isBatteryLevelAbove(UserDevice.getMinBatteryChargeThreshold(d.getBatteryType(), d.getHardwareVersion()))
                                    && d.isDmpCalibrated());
                        }
                    }
                    // Enable recording buttons
                    if (canEnable) {
                        // Rec also needs travel mode to be off and the stored device list to
                        // support recording; the travel-mode button depends only on that stored
                        // support flag.
                        mRecButton.setEnabled(!deviceControlManager.isTravelModeEnabled() && mRecordingSupported);
                        mZzzButton.setEnabled(mTravelModeSupported);
                    } else {
                        mRecButton.setEnabled(false);
                        mZzzButton.setEnabled(false);
                    }

                    mLedButton.setEnabled(isLedSupported);
                    // Sync needs at least one connected device of any protocol.
                    mSyncButton.setEnabled(connectedDevices.size() > 0);

                    // The warning badge is shown only when Rec actually ends up enabled, so a
                    // disabled Rec never carries the badge.
                    if (noSupported && mRecButton.isEnabled()) {
                        mStartRecBadge.setVisibility(View.VISIBLE);
                    } else {
                        mStartRecBadge.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            // Disabling also hides the start badge so it cannot stay visible on a disabled Rec
            // button.
            mRecButton.setEnabled(false);
            mStartRecBadge.setVisibility(View.GONE);
            mLedButton.setEnabled(false);
            mZzzButton.setEnabled(false);
            mSyncButton.setEnabled(false);
            mCalibrationButton.setEnabled(false);
        }
    }

    /**
     * Initial method to configure the view
     */
    @SuppressLint("CheckResult")
    private void init() {
        // The layout must be inflated into this view before any findViewById below, or every
        // lookup returns null.
        View.inflate(getContext(), R.layout.device_control_bar, this);

        // Register listener for DeviceControlManager instance
        DeviceControlManager.getInstance().setListener(deviceControlManagerListener);

        // The main bar and the recording bar are both in the inflated layout; the show*State
        // methods switch which one is visible.
        mMainBar = (LinearLayout) findViewById(R.id.main_view);
        mRecButton = (DeviceControlBarButton) findViewById(R.id.rec_button);
        mRecProgressBar = (ProgressBar) findViewById(R.id.rec_progress_bar);
        mStartRecBadge = (TextView) findViewById(R.id.badge);
        mZzzButton = (DeviceControlBarButton) findViewById(R.id.zzz_button);
        mLedButton = (DeviceControlBarButton) findViewById(R.id.led_button);
        mSyncButton = (DeviceControlBarButton) findViewById(R.id.sync_button);
        mCalibrationButton = (DeviceControlBarButton) findViewById(R.id.calibration_button);
        mCalibrationButtonLayout = (LinearLayout) findViewById(R.id.calibration_button_layout);
        mRecordingBar = (LinearLayout) findViewById(R.id.recording_view);
        mRecordingTimerTextView = (TextView) findViewById(R.id.recording_timer_text_view);
        mPauseButton = (DeviceControlBarButton) findViewById(R.id.pause_button);
        mStopButton = (DeviceControlBarButton) findViewById(R.id.stop_button);
        mStopProgressBar = (ProgressBar) findViewById(R.id.stop_progress_bar);
        mLapButton = (DeviceControlBarButton) findViewById(R.id.lap_button);
        mLapCounterTextView = (TextView) findViewById(R.id.lap_counter_text_view);
        mRecDevicesNumTextView = (TextView) findViewById(R.id.rec_devices_num_tv);

        // Add on click listeners
        mRecButton.setOnClickListener(this);
        mZzzButton.setOnClickListener(this);
        mLedButton.setOnClickListener(this);
        mPauseButton.setOnClickListener(this);
        mStopButton.setOnClickListener(this);
        mLapButton.setOnClickListener(this);
        mCalibrationButton.setOnClickListener(this);

        // Set button selected color
        int zzzColor = ResourcesCompat.getColor(getResources(), R.color.led_blue_app, null);
        // Select colors tint the Zzz, LED and Pause buttons when they are in the selected state.
        mZzzButton.setSelectColor(zzzColor);
        int ledColor = ResourcesCompat.getColor(getResources(), R.color.led_green_app, null);
        mLedButton.setSelectColor(ledColor);
        int pauseColor = ResourcesCompat.getColor(getResources(), R.color.led_yellow_app, null);
        mPauseButton.setSelectColor(pauseColor);

        // Subscribes once here; onAttachedToWindow subscribes again only if the detach handler has
        // since disposed this subscription.
        subscribeToLedsState();

        // Initially show the number of devices that can be recorded
        int listNumer = DeviceControlManager.getInstance().getListOfRecordingDevices().size();
        mRecDevicesNumTextView.setText(String.valueOf(listNumer));
    }

    private void subscribeToLedsState() {
        // The stream emits how many devices have LEDs on, and the LED button is selected exactly
        // when that count is above zero.
        mLedsDisposable = DeviceControlManager.getInstance().getDevicesWithEnabledLeds().getSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(integer -> {
                    // Set led button selected if there are leds enabled
                    if (integer > 0) {
                        mLedButton.setSelected(true);
                    } else {
                        mLedButton.setSelected(false);
                    }
                });
    }

    /**
     * Toggles the LEDs when the user presses on this button.
     */
    private void ledButtonPressed() {
        // The manager toggles the LEDs itself; the button's selected state changes later through
        // the LED count stream, not here.
        LOG.info(Constants.LoggingMarker.USER_ACTION, "Led button pressed");
        DeviceControlManager.getInstance().swapLedsState(getContext());
    }

    /**
     * Pause timer
     */
    private void pauseTimer() {
        // Removes only the pending tick, so the time shown and the counters stay as they were,
        // ready for startTimer to go on from there.
        mHandler.removeCallbacks(updateTimerThread);
    }

    /**
     * Show alert that Bluetooth is off
     */
    private void showBluetoothOffAlertWithMessage(String messageBody) {
        // Used by pause and stop to say why the action was refused.
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.device_control_bar_bluetooth_off_title)
                .setMessage(messageBody)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Show pause recording state
     */
    private void showPauseRecordingState() {
        // Reads the manager's state after the pause call, so the UI follows whatever state the
        // manager reports rather than assuming a toggle.
        mState = DeviceControlManager.getInstance().getRecordingState();
        // RECORDING resumes the ticks and enables Lap; PAUSED freezes the time, marks Pause as
        // selected and disables Lap. Any other state changes nothing.
        if (mState == DeviceControlManager.RecordingState.RECORDING) {
            startTimer();
            mPauseButton.setSelected(false);
            mLapButton.setEnabled(true);
            mLapCounterTextView.setEnabled(true);
        } else if (mState == DeviceControlManager.RecordingState.PAUSED) {
            // Pausing keeps the elapsed time; a later resume continues from the frozen value.
            pauseTimer();
            mPauseButton.setSelected(true);
            mLapButton.setEnabled(false);
            mLapCounterTextView.setEnabled(false);
        }
    }

    /**
     * Hide button show progress bar
     *
     * @param show flag to hide/show the button
     */
    private void showRecButtonProgressBar(boolean show) {
        // The Rec button and its spinner take the same slot; exactly one of the two is visible
        // after each call.
        if (show) {
            mRecButton.setVisibility(View.GONE);
            mRecProgressBar.setVisibility(View.VISIBLE);
        } else {
            mRecProgressBar.setVisibility(View.GONE);
            mRecButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Show recording state
     */
    private void showRecordingState() {
        // Change the Device Control Div View layout to recording mode
        showRecButtonProgressBar(false);
        // Comes after hiding the Rec spinner so the enable request is not turned into a disable.
        enableAllButtons(true);
        // "--:--" marks a recording found on a device whose time is still unknown; otherwise the
        // count starts from zero.
        mRecordingTimerTextView.setText(mUnknownRecordingTime ? "--:--" : "00:00");

        // Fades the main bar out over 300 ms, then swaps the bars and fades the recording bar in
        // over 500 ms; the timer starts at once and does not wait for the animation.
        Animation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(300);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mMainBar.setVisibility(View.GONE);
                mRecordingBar.setVisibility(View.VISIBLE);
                // Animate recording bar
                Animation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                alphaAnimation.setDuration(500);
                mRecordingBar.startAnimation(alphaAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });
        mMainBar.startAnimation(alphaAnimation);
        // Does nothing when the recording time is unknown, leaving "--:--" in place.
        startTimer();
    }

    /**
     * Hide button show progress bar
     *
     * @param show flag to hide/show the button
     */
    private void showStopButtonProgressBar(boolean show) {
        // The Stop button and its spinner share one slot; the spinner's visibility is also what
        // enableAllButtons checks to keep buttons disabled.
        if (show) {
            mStopButton.setVisibility(View.GONE);
            mStopProgressBar.setVisibility(View.VISIBLE);
        } else {
            mStopProgressBar.setVisibility(View.GONE);
            mStopButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Show stop recording state
     */
    private void showStopRecordingState() {
        // Change the Device Control Div View layout back to the main bar
        mUnknownRecordingTime = false;
        // The unknown-time flag is cleared first so that stopTimer below really resets the
        // counters instead of returning early.
        mLapCounterTextView.setText("0");
        // The Stop spinner must be hidden before enableAllButtons, which otherwise keeps every
        // button disabled while it is visible.
        showStopButtonProgressBar(false);
        enableAllButtons(true);

        // Same two-step fade as showRecordingState in the other direction: the recording bar fades
        // out in 300 ms, then the main bar fades in over 500 ms.
        Animation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(300);

        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mRecordingBar.setVisibility(View.GONE);
                mMainBar.setVisibility(View.VISIBLE);
                // Animate main bar
                Animation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                alphaAnimation.setDuration(500);
                mMainBar.startAnimation(alphaAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });
        mRecordingBar.startAnimation(alphaAnimation);
        // Resets the counters and text to 00:00 for the next recording.
        stopTimer();
    }

    /**
     * Start timer
     */
    private void startTimer() {
        // With an unknown recording time the timer is not started; didReadRecordingTime clears the
        // flag and starts it.
        if (mUnknownRecordingTime) {
            LOG.info("Ignore starting recording timer because we have auto recording");
            return;
        }
        // Removing before posting ensures only one tick chain is scheduled, so repeated starts
        // cannot make the timer count faster than once per second.
        mHandler.removeCallbacks(updateTimerThread);
        mHandler.postDelayed(updateTimerThread, 1000);
    }

    /**
     * Stop recording timer and reset the counter.
     */
    private void stopTimer() {
        // Skipped while the time is unknown; showStopRecordingState clears the flag before calling
        // here so a stop always resets.
        if (mUnknownRecordingTime) {
            LOG.info("Ignore stopping recording timer because we have auto recording");
            return;
        }
        // The counters are set to zero along with removing the tick, unlike pauseTimer, which
        // keeps them.
        mHandler.removeCallbacks(updateTimerThread);
        mTimeSeconds = 0;
        mTimeMinutes = 0;
        mTimeHours = 0;
        String curTime = String.format(Locale.getDefault(), "%02d:%02d", mTimeMinutes,
                mTimeSeconds);
        mRecordingTimerTextView.setText(curTime);
    }

    /**
     * Update recording state
     */
    private void updateRecordingState() {
        // Compared with the cached state so repeated notifications of the same state do not replay
        // the bar animations.
        DeviceControlManager.RecordingState state = DeviceControlManager.getInstance().getRecordingState();
        if (state == mState) {
            // Nothing to change
            return;
        }

        // Update saved
        mState = state;
        // Shortcuts are refreshed on every real state change, including to PAUSED.
        updateShortcutItems();
        // Update UI
        if (state == DeviceControlManager.RecordingState.RECORDING) {
            // Only RECORDING and IDLE switch bars; PAUSED updates the cached state and shortcuts
            // only, and the pause look is set by showPauseRecordingState.
            showRecordingState();
        } else if (state == DeviceControlManager.RecordingState.IDLE) {
            showStopRecordingState();
        }
    }

    /**
     * Update shortcut items.
     */
    private void updateShortcutItems() {
        // The shortcut update runs on a new thread and completes without emitting items; failures
        // are only logged.
        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                ShortcutsManager.updateShortcutItems(getContext(), false);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.newThread()).subscribe(new CustomFullObserver<Object>() {
            @Override
            public void onError(Throwable e) {
                LOG.error("Error updating shortcuts.", e);
            }
        });
    }

    /**
     * Update\Check travel mode button state
     */
    private void updateTravelModeButtonState() {
        // Travel mode selects the Zzz button and disables Rec; leaving travel mode enables Rec
        // here without checking device support.
        if (DeviceControlManager.getInstance().isTravelModeEnabled()) {
            mZzzButton.setSelected(true);
            mRecButton.setEnabled(false);
        } else {
            mZzzButton.setSelected(false);
            mRecButton.setEnabled(true);
        }
    }

    /**
     * "Add event" button pressed.
     */
    public void lapButtonPressed() {
        LOG.info(Constants.LoggingMarker.USER_ACTION, "Lap button pressed");
        // The lap counter text is changed only in the success callback; no failure callback is
        // given here, so a failed annotation leaves the text as it was.
        DeviceControlManager.getInstance().annotateFileWithLapEventWithSuccessBlock(new DeviceControlManager.CompletionCallback() {
            @Override
            public void onSuccess() {
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the manager's lap counter minus one; for example a counter of 3
                        // displays "2".
                        int count = DeviceControlManager.getInstance().mLapCounter - 1;
                        mLapCounterTextView.setText(String.format(Locale.getDefault(), "%d", count));
                    }
                });
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Register to react on Bluetooth state change
        final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Each registration here has a matching unregister in onDetachedFromWindow, and both must
        // stay paired, because unregistering a receiver or bus listener that was never registered
        // throws.
        getContext().registerReceiver(mBluetoothStateChangeReceiver, filter);
        // Register bus listener
        RunscribeApp.getBus().register(mBusListener);
        // Re-subscribes only after a detach has disposed the stream; the first attach reuses the
        // subscription created in init.
        if (mLedsDisposable == null || mLedsDisposable.isDisposed()) {
            subscribeToLedsState();
        }
    }

    /**
     * Handle touch event on buttons.
     *
     * @param view view that was clicked
     */
    @Override
    public void onClick(View view) {
        // Dispatches by view id; calibration clicks and any other ids fall through to the default
        // branch and do nothing.
        switch (view.getId()) {
            case R.id.rec_button:
                recButtonPressed();
                break;
            case R.id.zzz_button:
                zzzButtonPressed();
                break;
            case R.id.led_button:
                ledButtonPressed();
                break;
            case R.id.pause_button:
                pauseButtonPressed();
                break;
            case R.id.stop_button:
                stopButtonPressed();
                break;
            case R.id.lap_button:
                lapButtonPressed();
                break;
            default:
                // Do nothing
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases what onAttachedToWindow registered, plus the LED subscription, so a detached
        // view receives no broadcasts, bus events or LED updates.
        super.onDetachedFromWindow();

        // Un-register from Bluetooth state change
        getContext().unregisterReceiver(mBluetoothStateChangeReceiver);
        // Un-register from global bus
        RunscribeApp.getBus().unregister(mBusListener);
        if (mLedsDisposable != null) {
            mLedsDisposable.dispose();
        }
    }

    /**
     * Event handler for pause button pressed.
     */
    public void pauseButtonPressed() {
        LOG.info(Constants.LoggingMarker.USER_ACTION, "Pause button pressed");
        // Pause with Bluetooth off shows an alert and leaves the recording state unchanged.
        if (!UIUtils.isBluetoothEnabled()) {
            LOG.warn("Unable to pause/resume recording on scribes because Bluetooth is off");
            showBluetoothOffAlertWithMessage(getContext().getString(R.string.device_control_bar_bluetooth_off_pause_msg));
            return;
        }

        // The pause call is made first so that showPauseRecordingState reads the state that
        // follows it.
        DeviceControlManager.getInstance().pauseRecording();
        showPauseRecordingState();
        updateShortcutItems();
    }

    /**
     * Event handler for Rec button pressed.
     */
    public void recButtonPressed() {
        LOG.info(Constants.LoggingMarker.USER_ACTION, "Rec button pressed");
        // Unlike pause and stop, Rec with Bluetooth off only logs and shows no alert.
        if (!UIUtils.isBluetoothEnabled()) {
            LOG.warn("Unable to start recording on scribes because Bluetooth is off");
            return;
        }

        // Disable buttons and show progress while recording starts
        enableAllButtons(false);
        // The spinner stays until onRecordingStateChanged reaches showRecordingState or the
        // no-active-devices callback hides it.
        showRecButtonProgressBar(true);
        DeviceControlManager.getInstance().startRecording();
    }

    /**
     * Event handler for stop button pressed.
     */
    public void stopButtonPressed() {
        // Stop with Bluetooth off shows an alert and leaves the recording running.
        LOG.info(Constants.LoggingMarker.USER_ACTION, "Stop button pressed");
        if (!UIUtils.isBluetoothEnabled()) {
            LOG.warn("Unable to stop recording on scribes because Bluetooth is off");
            showBluetoothOffAlertWithMessage(getContext().getString(R.string.device_control_bar_bluetooth_off_stop_msg));
            return;
        }
        // Buttons are disabled and the Stop spinner shown so nothing can be pressed until the
        // manager reports IDLE or that the stop failed.
        enableAllButtons(false);
        showStopButtonProgressBar(true);
        // The timer is only frozen here; it is reset when the IDLE state reaches
        // showStopRecordingState.
        pauseTimer();
        // Reset Pause button selected state
        if (mPauseButton.isSelected()) {
            // Clears the paused look so the next recording starts with Pause unselected.
            mPauseButton.setSelected(false);
        }
        // The result arrives later through onRecordingStateChanged or
        // notifyDidFailToStopRecording.
        DeviceControlManager.getInstance().stopRecording();
    }

    /**
     * Update the button enabled/disabled status.
     */
    public void updateButtons() {
        DeviceControlManager deviceControlManager = DeviceControlManager.getInstance();
        // Reads the whole stored device list synchronously, waiting until the query finishes
        // before the buttons are set.
        List<UserDevice> listUserDevices = new UserDeviceDAO().listUserDevices().toList().blockingGet();
        // With no stored devices every button is disabled; the travel-mode button is refreshed
        // first only if travel mode is still on.
        if (listUserDevices.size() == 0) {
            // No devices
            if (deviceControlManager.isTravelModeEnabled()) {
                updateTravelModeButtonState();
            }
            enableAllButtons(false);
        } else {
            // Both support flags are reset before the loop so they become false again once no
            // stored device uses protocol 2.6 or newer.
            mRecordingSupported = false;
            mTravelModeSupported = false;
            for (UserDevice userDevice : listUserDevices) {
                if (userDevice.getProtocol().isAtLeast("2.6")) {
                    mRecordingSupported = true;
                    mTravelModeSupported = true;
                }
            }
            // Travel-mode state is applied before enableAllButtons so that the connected-device
            // check can then set the final Rec state.
            updateTravelModeButtonState();
            // The buttons are enabled only while Bluetooth is on, and then only as far as the
            // connected devices allow.
            enableAllButtons(UIUtils.isBluetoothEnabled());
        }
    }

    /**
     * Event handler for travel mode button pressed.
     */
    public void zzzButtonPressed() {
        LOG.info(Constants.LoggingMarker.USER_ACTION, "Travel Mode button pressed");
        // Only asks the manager to toggle; the Zzz and Rec buttons change when
        // onTravelModeStateChanged arrives.
        DeviceControlManager.getInstance().swapTravelMode();
    }
}
