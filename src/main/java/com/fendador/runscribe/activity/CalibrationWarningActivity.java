/*
 * Android screen that walks one connected sensor pod through a single calibration or a queued AHRS
 * sequence of flat, motion and mounting steps. newIntent packs the device address, name,
 * calibration type and step list into extras; onCreate unpacks them and picks the matching layout,
 * and the calibration button's click handler dispatches to the run method for the current type or
 * the head of the queue. The DMP path reboots the pod, arms a timeout, waits for a matching
 * connection event on the bus, then polls diagnostics on a timer with a retry budget. Flat and
 * motion steps send one command each; on success they either show the result or pop their type
 * from the shared queue and show the next step. Mounting is handed to CalibrateMountingController,
 * which reports back through the listener field; onDestroy cancels the timers and unregisters from
 * the bus so no pending task reaches this screen afterwards.
 */
package com.fendador.runscribe.activity;

import io.reactivex.ObservableSource;

import android.animation.Animator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import io.reactivex.android.schedulers.AndroidSchedulers;

import com.fendador.runscribe.ConfigurationManager;
import com.fendador.runscribe.R;
import com.fendador.runscribe.activity.calibration.CalibrateMountingController;
import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.databinding.ActivityCalibrationWarningBinding;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.runscribe.service.RunscribeService;
import com.fendador.runscribe.ui.MountingCalibrationGraphView;
import com.fendador.scribesdk.Constants;
import com.fendador.scribesdk.CustomFullObserver;
import com.fendador.scribesdk.command.PerformCalibrationResponse;
import com.fendador.scribesdk.command.PerformDiagnosticsResponse;
import com.fendador.scribesdk.command.StatusResponse;
import com.fendador.scribesdk.event.ScribeConnectionEvent;
import com.fendador.scribesdk.model.DeviceState;
import com.fendador.scribesdk.model.Foot;
import com.fendador.scribesdk.model.Placement;
import com.fendador.scribesdk.model.ScribeDevice;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.squareup.otto.Subscribe;

public class CalibrationWarningActivity extends ScribeServiceActivity<ActivityCalibrationWarningBinding> {

  /**
   * Extra keys written by newIntent and read back in onCreate; the two must use the same keys.
   */
  private static final String EXTRA_DEVICE_ADDRESS =
      "scribe.calibration.device_address";
  private static final String EXTRA_DEVICE_NAME = "scribe.calibration.device_name";
  private static final String EXTRA_CALIBRATION_TYPE = "scribe.calibration.type";
  private static final String EXTRA_CALIBRATION_SEQ = "scribe.calibration.seq";

  /**
   * Address of the pod being calibrated; used to fetch the connected device from the service and
   * to filter bus connection events.
   */
  private String mDeviceAddress;
  /**
   * Stays null when the type extra holds an int that no CalibrationType matches, and onCreate then
   * sets no type-specific layout.
   */
  private CalibrationType mCalibrationType;
  /**
   * Remaining AHRS steps, with index 0 as the next one to run. The flat and motion handlers remove
   * their own type only after a successful result, so a failed step stays at the head.
   */
  private List<CalibrationType> mCalibrationSequence;
  /**
   * Seconds between the pod reconnecting after reboot and the first diagnostics check; converted
   * to 40000 ms in deviceRebootComplete.
   */
  private static final int INITIAL_STATUS_CHECK_DELAY = 40;
  /**
   * Seconds between diagnostics retries; 5 becomes 5000 ms per retry.
   */
  private static final int STATUS_CHECK_TIMER_INTERVAL = 5;
  private ProgressDialog mProgressDialog;
  /**
   * Both limits come from ConfigurationManager in onCreate and are read only on the DMP path.
   */
  private int mRebootWaitSeconds;
  private int mMaxRetryCount;
  /**
   * True only from runDefaultCalibration until resetWaitRebootState; while false the bus listener
   * ignores CONNECTED events.
   */
  private boolean mWaitingForReboot;
  /**
   * Set to zero in onCreate and only incremented afterwards, so failed and not-yet-calibrated
   * checks draw on one shared retry budget.
   */
  private int mStatusRetryCount;
  /**
   * Timeout timer and task for the reboot wait; resetWaitRebootState cancels both and nulls them
   * so the failure task cannot fire after a reconnect.
   */
  private Timer mRebootTimer;
  private TimerTask mRebootTimerTask;
  /**
   * Only one status-check timer exists at a time; newStatusCheckTimer cancels the previous one
   * before creating another.
   */
  private Timer mStatusCheckTimer;
  /**
   * Read by onCreateOptionsMenu to show the Complete item; set true only after a successful
   * mounting calibration.
   */
  private boolean mShowMenu;

  private static final Logger LOG =
      LoggerFactory.getLogger(CalibrationWarningActivity.class);
  /**
   * Created only in prepareForMountingCalibration, so onPause and onDestroy null-check it before
   * use.
   */
  private CalibrateMountingController mCalibrateMountingController;

  /**
   * Receives callbacks from the mounting controller and turns them into menu updates, alerts or a
   * fresh calibration start.
   */
  private CalibrateMountingController.CalibrateMountingControllerListener listener =
      new CalibrateMountingController.CalibrateMountingControllerListener() {
          // Starts mounting calibration only when the controller's pod is connected and its graph
          // is NOT_RUNNING; a graph in any other state is logged and left alone, and a
          // disconnected pod gets the standard alert.
          private void startCalibrationIfConnected(
              final RunscribeService service)
              throws Exception {
            boolean connected =
                service.isConnected(mCalibrateMountingController.getDevice().getAddress());

            if (connected) {
              LOG.info("Pod connected. We can start mounting calibration...");
              if (mCalibrateMountingController.getGraphState()
                  == MountingCalibrationGraphView.CalibrationGraphState.NOT_RUNNING) {
                mCalibrateMountingController.startCalibration();
              } else {
                LOG.info("Attempt to start calibration for left pod when it is not possible");
              }
            } else {
              UIUtils.showDeviceDisconnectedAlert(CalibrationWarningActivity.this);
            }
          }

          // invalidateOptionsMenu makes the framework rebuild the menu, and onCreateOptionsMenu
          // then reads the new mShowMenu value; any state other than SUCCESS leaves Complete
          // hidden.
          @Override
          public void didCompleteCalibration() {
            if (mCalibrateMountingController.getGraphState()
                == MountingCalibrationGraphView.CalibrationGraphState.SUCCESS) {
              mShowMenu = true;
              invalidateOptionsMenu();
            }
          }

          @Override
          public void didTouchCircleWhenCalibrationIsNotRunning() {
            LOG.info(
                "Did touch mounting calibration circle. Going to start calibration from"
                    + " scratch");

            // Takes the first service emitted by the subject and runs the connection check with
            // it.
            mRunscribeServiceSubject.firstElement().toObservable()
                .forEach(service -> startCalibrationIfConnected(service));
          }

          // Looks up the stored user device by address and, on the main thread, shows a failure
          // alert naming where the pod is mounted, with a matching placement image.
          @Override
          public void notifyBadCalibration(final ScribeDevice device) {
            UserDeviceDAO userDeviceDAO = new UserDeviceDAO();
            userDeviceDAO.findUserDevice(device.getAddress())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<UserDevice>() {
                    @Override
                    public void onNext(
                        final UserDevice userDevice) {
                      LOG.info("Alert must showing up");
                      // A null user device produces no alert; only the log line above is written.
                      if (userDevice != null) {
                        Placement placement = Placement.fromCode(userDevice.getMountLocation());
                        Foot foot = Foot.fromCode(userDevice.getMountFoot());

                        String title = getString(R.string.calibration_failed);
                        final String placmentStr;
                        // Sacral placement is named without a foot; for the other placements any
                        // foot other than LEFT is labelled right.
                        if (placement == Placement.SACRAL) {
                          placmentStr = getString(R.string.sacral_lowcase);
                        } else {
                          placmentStr = foot == Foot.LEFT ? getString(R.string.left_lowcase)
                              : getString(R.string.right_lowcase);
                        }

                        String message =
                            getString(R.string.calibration_failed_msg, placmentStr);
                        // Placements outside HEEL, LACES and SACRAL leave imgResId at 0.
                        int imgResId = 0;
                        switch (placement) {
                          case HEEL:
                            imgResId = R.layout.layout_heel_image;
                            break;
                          case LACES:
                            imgResId = R.layout.layout_laces_image;
                            break;
                          case SACRAL:
                            imgResId = R.layout.layout_sacral_image;
                            break;
                        }

                        // The OK button has no listener, so pressing it only dismisses the alert.
                        new AlertDialog.Builder(CalibrationWarningActivity.this)
                            .setTitle(title)
                            .setMessage(message)
                            .setView(imgResId)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                      }
                    }

                    @Override
                    public void onError(final Throwable e) {
                      LOG.error("Cannot get device with address {} from database", device.getAddress());
                    }
                  }
                );
          }

          @Override
          public void notifyDeviceDisconnected(final ScribeDevice device) {
            // Logged by serial number, while the alert uses the same helper as the connection
            // check above.
            LOG.warn(
                "Attempt to start/retry mounting calibration when pod {} is disconnected",
                device.getSerialNumber());
            UIUtils.showDeviceDisconnectedAlert(CalibrationWarningActivity.this);
          }
      };

  /**
   * The type travels as its int value and the sequence as a Serializable ArrayList; onCreate
   * converts both back.
   */
  public static Intent newIntent(final Context context, final String deviceAddress,
      final String name, final CalibrationType type,
      final ArrayList<CalibrationType> sequence) {
    Intent intent =
        new Intent(context, CalibrationWarningActivity.class);
    intent.putExtra(EXTRA_DEVICE_ADDRESS, deviceAddress);
    intent.putExtra(EXTRA_DEVICE_NAME, name);
    intent.putExtra(EXTRA_CALIBRATION_TYPE, type.getValue());
    intent.putExtra(EXTRA_CALIBRATION_SEQ, sequence);

    return intent;
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A missing type extra falls back to DMP's value 0, and an int with no matching type leaves
    // mCalibrationType null.
    if (getIntent() != null) {
      mDeviceAddress = getIntent().getStringExtra(EXTRA_DEVICE_ADDRESS);
      setTitle(getIntent().getStringExtra(EXTRA_DEVICE_NAME));
      this.mCalibrationType = CalibrationType.fromValue(
          getIntent().getIntExtra(EXTRA_CALIBRATION_TYPE, CalibrationType.DMP.getValue()));
      // This deserialized list is the queue that the run methods later shrink in place.
      mCalibrationSequence = (ArrayList<CalibrationType>) getIntent()
          .getSerializableExtra(EXTRA_CALIBRATION_SEQ);
    }

    // The button starts visible; the mounting, success and click paths hide it later.
    binding.calibrationButton.setVisibility(View.VISIBLE);
    if (mCalibrationType != null) {
      switch (mCalibrationType) {
        case AHRS:
          // These three flags are only logged; the step order comes from the list itself.
          final boolean flat = mCalibrationSequence.contains(CalibrationType.FLAT);
          final boolean motion = mCalibrationSequence.contains(CalibrationType.MOTION);
          final boolean mounting = mCalibrationSequence.contains(CalibrationType.MOUNTING);

          LOG.info("AHRS calibration:\n  Flat: {};\n  Motion: {};\n  Mounting: {};",
              flat, motion, mounting);

          // With no device yet, an empty queue goes straight to the success layout without a
          // status read; otherwise the head step's layout is shown and waits for a button press.
          switchToNextAHRSCalibration(null);

          break;
        case DMP:
          displayDefaultCalibration();
          break;
        case FLAT:
          displayFlatCalibration();
          break;
        case MOTION:
          displayMotionCalibration();
          break;
        case MOUNTING:
          displayMountingCalibration();
          break;
        default:
          displayDefaultCalibration();
          break;
      }
    }

    binding.toolbar.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          onBackPressed();
        }
      }
    );

    // Reboot wait and retry limits are loaded after the layout is chosen, before any click can
    // start the DMP path.
    ConfigurationManager configManager = ConfigurationManager.getInstance();
    this.mRebootWaitSeconds = configManager.getDMPReconnectWaitSeconds();
    this.mMaxRetryCount = configManager.getDMPCalibrationStatusCmdRetryCount();
    mWaitingForReboot = false;
    mStatusRetryCount = 0;

    // Paired with the unregister in onDestroy; while registered, reconnect events can trigger
    // deviceRebootComplete.
    mBus.register(mBusListener);
  }

  @Override
  protected void onDestroy() {
    // Teardown order: stop bus delivery first, then reset the mounting controller, close any
    // dialog and cancel both timers, so no queued TimerTask calls runStatusCheck or
    // deviceRebootFailed later.
    super.onDestroy();
    mBus.unregister(mBusListener);

    if (mCalibrateMountingController != null) {
      mCalibrateMountingController.reset();
    }
    dismissDialog();
    resetWaitRebootState();
    if (mStatusCheckTimer != null) {
      mStatusCheckTimer.cancel();
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
  }

  @Override
  protected void onPause() {
    // Stops an active mounting run when the screen leaves the foreground; touching the circle
    // again goes through didTouchCircleWhenCalibrationIsNotRunning.
    super.onPause();

    if (mCalibrateMountingController != null) {
      mCalibrateMountingController.stopCalibration();
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Menu interface
  ///////////////////////////////////////////////////////////////////////////
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    getMenuInflater().inflate(R.menu.mounting_calibration_fragment_menu, menu);

    final MenuItem completeMenuItem = menu.findItem(R.id.complete);
    // Visibility follows mShowMenu each time the menu is rebuilt.
    completeMenuItem.setVisible(mShowMenu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // Complete closes the screen; any other item returns false and falls through to default
    // handling.
    if (item.getItemId() == R.id.complete) {
      LOG.info("Complete pressed");
      finish();
      return true;
    }
    return false;
  }

  @Override
  protected RadioButton btnClinic() {
    return binding.toolbar.btnClinic;
  }

  @Override
  protected RadioButton btnProfile() {
    return binding.toolbar.btnProfile;
  }

  @Override
  protected int getNavigationIconResId() {
    return R.drawable.ic_back_toolbar;
  }

  @Override
  protected void initOnClickListeners() {
    // The button is disabled first to block repeat taps. Only the disconnected branch and the
    // motion and mounting switch animations enable it again.
    binding.calibrationButton.setOnClickListener(v -> {
        binding.calibrationButton.setEnabled(false);

        // Reads the service synchronously from the subject rather than waiting for an emission.
        final RunscribeService service = mRunscribeServiceSubject.getValue();

        if (service.isConnected(mDeviceAddress)) {

          binding.calibrationButton.setVisibility(View.GONE);

          // Every path except a mounting step gets the blocking spinner; mounting shows progress
          // on its graph. For example, AHRS with [MOUNTING, FLAT] shows no dialog, while AHRS with
          // [FLAT, MOTION] does.
          if (!((mCalibrationType == CalibrationType.MOUNTING)
              || (mCalibrationType == CalibrationType.AHRS
              && mCalibrationSequence.get(0) == CalibrationType.MOUNTING))) {
            showCalibrationProgress();
          }

          final ScribeDevice device = service.getConnectedDevice(mDeviceAddress);

          switch (mCalibrationType) {
            case AHRS:
              // The head of the queue decides which AHRS step runs; it is removed only once that
              // step succeeds.
              final CalibrationType nextCalibration = mCalibrationSequence.get(0);
              if (nextCalibration == CalibrationType.FLAT) {
                LOG.info(Constants.LoggingMarker.CALIBRATION, "Run flat calibration (AHRS)");
                runFlatCalibration(device);
              } else if (nextCalibration == CalibrationType.MOTION) {
                LOG.info(Constants.LoggingMarker.CALIBRATION, "Run motion calibration (AHRS)");
                runMotionCalibration(device);
              } else if (nextCalibration == CalibrationType.MOUNTING) {
                LOG.info(Constants.LoggingMarker.CALIBRATION, "Run mounting calibration (AHRS)");
                prepareForMountingCalibration();
              }
              break;
            case DMP:
              LOG.info(Constants.LoggingMarker.CALIBRATION, "Run DMP calibration");
              runDefaultCalibration(service, device);
              break;
            case FLAT:
              LOG.info(Constants.LoggingMarker.CALIBRATION, "Run flat calibration");
              runFlatCalibration(device);
              break;
            case MOTION:
              LOG.info(Constants.LoggingMarker.CALIBRATION, "Run motion calibration");
              runMotionCalibration(device);
              break;
            case MOUNTING:
              LOG.info(Constants.LoggingMarker.CALIBRATION, "Run Mounting calibration");
              prepareForMountingCalibration();
              break;
            default:
              LOG.info(Constants.LoggingMarker.CALIBRATION, "Run default calibration");
              runDefaultCalibration(service, device);
              break;
          }

        } else {
          binding.calibrationButton.setEnabled(true);
          new AlertDialog.Builder(CalibrationWarningActivity.this)
              .setTitle(R.string.device_disconnected)
              .setMessage(R.string.runscribe_must_be_connected_to_perform_action)
              .setPositiveButton(R.string.ok, null)
              .show();
        }
      }
    );
  }

  @Override
  protected LinearLayout llProfileSwitcher() {
    return binding.toolbar.llProfileSwitcher;
  }

  @Override
  protected Spinner mSpinner() {
    return binding.toolbar.toolbarSpinner;
  }

  @Override
  protected TextView mTitle() {
    return binding.toolbar.toolbarTitle;
  }

  @Override
  protected Toolbar mToolbar() {
    return binding.toolbar.toolbar;
  }

  @Override
  protected RelativeLayout rlNamedTitle() {
    return binding.toolbar.rlNamedTitle;
  }

  @Override
  protected TextView tvName() {
    return binding.toolbar.tvName;
  }

  @Override
  protected TextView tvStatus() {
    return binding.toolbar.tvStatus;

  }

  @Override
  protected ActivityCalibrationWarningBinding getViewBinding() {
    return ActivityCalibrationWarningBinding.inflate(getLayoutInflater());
  }

  /**
   * Builds the mounting controller once the service is available. The placement label is the foot
   * then the placement, joined by a space, except for sacral, which shows the placement alone.
   */
  private void prepareForMountingCalibration() {
    mRunscribeServiceSubject.firstElement().toObservable().forEach(service -> {

      ScribeDevice device = service.getConnectedDevice(mDeviceAddress);

      String placement = device.getPlacement() == Placement.SACRAL
          ? String.format("%s", device.getPlacement())
          : String.format("%s %s", device.getFoot(), device.getPlacement());

      binding.podPlacementTextView.setText(placement);

      // The controller draws into the graph view and reports through listener; the sacral flag is
      // set before prepareForCalibration is called.
      mCalibrateMountingController = new CalibrateMountingController(
          binding.deviceCalibrationGraph,
          device, listener);
      mCalibrateMountingController.setForSacralPlacement(device.getPlacement() == Placement.SACRAL);
      mCalibrateMountingController.prepareForCalibration();

      binding.calibrationLayout.setVisibility(View.VISIBLE);

    });

    // These text and visibility changes run right after subscribing, independent of when the
    // lambda above runs.
    binding.title.setText(R.string.btn_calibrate_mounting);
    binding.description.setText(
        R.string.calibrate_mounting_single_desc);
    binding.mountLayout.setVisibility(View.GONE);
    binding.calibrationButton.setVisibility(View.GONE);
  }

  /**
   * The four display methods set only text and visibility. Motion is the only one that shows
   * calibrationImage, and mounting is the only one that shows mountLayout.
   */
  private void displayDefaultCalibration() {
    binding.title.setText(R.string.runscribe_calibration_title);
    binding.description.setText(R.string.calibration_description);
    binding.calibrationButton.setText(R.string.start_calibration);
    binding.calibrationImage.setVisibility(View.GONE);
    binding.mountLayout.setVisibility(View.GONE);
  }

  private void displayFlatCalibration() {
    binding.title.setText(R.string.calibrate_flat_title);
    binding.description.setText(R.string.calibrate_flat_description);
    binding.calibrationButton.setText(R.string.calibrate_flat_title);
    binding.calibrationImage.setVisibility(View.GONE);
    binding.mountLayout.setVisibility(View.GONE);
  }

  private void displayMotionCalibration() {
    binding.title.setText(R.string.calibrate_motion_title);
    binding.description.setText(R.string.calibrate_motion_description);
    binding.calibrationButton.setText(R.string.calibrate_motion_title);
    binding.calibrationImage.setVisibility(View.VISIBLE);
    binding.mountLayout.setVisibility(View.GONE);
  }

  private void displayMountingCalibration() {
    binding.title.setText(R.string.calibrate_mounting_title);
    binding.description.setText(R.string.calibration_placement_single);
    binding.calibrationButton.setText(R.string.msg_continue);
    binding.calibrationImage.setVisibility(View.GONE);
    binding.mountLayout.setVisibility(View.VISIBLE);
  }

  /**
   * Clearing the reboot state cancels the timeout so deviceRebootFailed cannot also fire. The
   * first check is scheduled 40 s later on a fresh timer. The spinner stays open through the
   * reboot and the polling.
   */
  private void deviceRebootComplete() {
    LOG.info("Device has been reconnected after reboot. Check the calibration "
            + "status after {} seconds",
        INITIAL_STATUS_CHECK_DELAY);
    resetWaitRebootState();


    long delay = TimeUnit.SECONDS.toMillis(INITIAL_STATUS_CHECK_DELAY);

    // The TimerTask runs on the timer's own thread; runStatusCheck hands its results to the main
    // thread through observeOn.
    newStatusCheckTimer().schedule(new TimerTask() {
        @Override
        public void run() {
          runStatusCheck();
        }
      }, delay);
  }

  /**
   * Reached on the UI thread from the timeout task; the screen keeps the failure text with no
   * retry button.
   */
  private void deviceRebootFailed() {
    resetWaitRebootState();
    dismissDialog();

    binding.title.setText(R.string.device_reboot_failed);
    binding.description.setText(R.string.could_not_reconnect_scribe);
  }

  private void dismissDialog() {
    if (mProgressDialog != null && mProgressDialog.isShowing()) {
      mProgressDialog.dismiss();
    }
  }

  /**
   * Timer.cancel drops any task still scheduled on the old timer, so a newer check replaces an
   * older pending one.
   */
  private Timer newStatusCheckTimer() {
    if (mStatusCheckTimer != null) {
      mStatusCheckTimer.cancel();
    }
    mStatusCheckTimer = new Timer();
    return mStatusCheckTimer;
  }

  /**
   * Runs after the last AHRS step: reads status, stores isDmpCalibrated on the device, and shows
   * success or failure from that flag.
   */
  private void completeAHRSCalibration(final ScribeDevice device) {

    LOG.info("Read status in order to check if device is calibrated now");
    device.readStatus()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new CustomFullObserver<StatusResponse>() {
            @Override
            public void onError(final Throwable t) {
              LOG.error("Error reading device status after AHRS calibration");
              showFailedMessage();
            }

            @Override
            public void onNext(final StatusResponse statusResponse) {
              device.setCalibrated(statusResponse.isDmpCalibrated());
              if (device.isDmpCalibrated()) {
                LOG.info(
                    "Completed AHRS calibration of the device with serial number {}",
                    device.getSerialNumber());
                showCalibrationSuccess();
              } else {
                LOG.error(
                    "Device with serial number {} remains uncalibrated after AHRS calibration",
                    device.getSerialNumber());
                showFailedMessage();
              }
            }
          }
        );
  }

  /**
   * Acts only on events for this pod's address that are CONNECTED while a reboot is awaited.
   * runOnUiThread moves deviceRebootComplete onto the main thread whatever thread posted the
   * event.
   */
  private final Object mBusListener = new Object() {
      @Subscribe
      public void onRunscribeConnectionEvent(
          final ScribeConnectionEvent runscribeConnectionEvent) {
        if (runscribeConnectionEvent.getDevice().getAddress().equals(mDeviceAddress)
            && runscribeConnectionEvent.getDevice().getState() == DeviceState.CONNECTED
            && mWaitingForReboot) {
          runOnUiThread(new Runnable() {
              @Override
              public void run() {
                deviceRebootComplete();
              }
            }
          );
        }
      }
  };

  /**
   * Safe to call repeatedly: each timer piece is cancelled only if present and then nulled.
   */
  private void resetWaitRebootState() {
    mWaitingForReboot = false;
    if (mRebootTimer != null) {
      mRebootTimer.cancel();
      mRebootTimer = null;
    }
    if (mRebootTimerTask != null) {
      mRebootTimerTask.cancel();
      mRebootTimerTask = null;
    }
  }

  private void runDefaultCalibration(final RunscribeService service,
      final ScribeDevice device) {
    // The wait is given in seconds; for example, 30 becomes 30000 ms before the timeout fires.
    long rebootInterval = TimeUnit.SECONDS.toMillis(mRebootWaitSeconds);
    mRebootTimer = new Timer();
    // Reports a failed reboot unless the device reconnects before the timer fires
    mRebootTimerTask = new TimerTask() {
        @Override
        public void run() {
          LOG.error(
              "Reboot failed. {} seconds have passed, but scribe is not connected",
              mRebootWaitSeconds);
          runOnUiThread(new Runnable() {
              @Override
              public void run() {
                deviceRebootFailed();
              }
            }
          );
        }
      };

    // The timeout is armed before the reboot request, so a pod that never reconnects still ends in
    // deviceRebootFailed.
    mRebootTimer.schedule(mRebootTimerTask, rebootInterval);

    // The flag is set before the reboot is requested so that an early CONNECTED event is not
    // ignored by the bus listener.
    mWaitingForReboot = true;
    service.rebootAndReconnectScribe(device);
  }

  private void runFlatCalibration(final ScribeDevice device) {
    // Results arrive on the main thread because the handlers below change views.
    device.performFlatCalibration()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new CustomFullObserver<PerformCalibrationResponse>() {
            @Override
            public void onError(final Throwable t) {
              LOG.error("Failed to perform flat calibration", t);
              showFailedMessage();
            }

            @Override
            public void onNext(final PerformCalibrationResponse performCalibrationResponse) {
              // Responses whose status is not COMPLETE are ignored, leaving the spinner up until a
              // later response or an error.
              if (performCalibrationResponse.getCalibrationStatus()
                  == PerformCalibrationResponse.CalibrationStatus.COMPLETE) {
                // Only a result of exactly 3 counts as success here; any other completed result
                // shows the failure screen.
                if (performCalibrationResponse.getCalibrationResult() == 3) {

                  if (mCalibrationType == CalibrationType.AHRS) {
                    LOG.info("Flat Calibration completed, switch to next AHRS Calibration");
                    // remove takes the enum as an Object, so it removes the first FLAT entry
                    // rather than an entry by index.
                    mCalibrationSequence.remove(CalibrationType.FLAT);
                    switchToNextAHRSCalibration(device);
                  } else {
                    LOG.info("Flat Calibration completed");
                    showCalibrationSuccess();
                  }
                } else {
                  LOG.error("Flat Calibration failed. Result {}",
                      performCalibrationResponse.getCalibrationResult() & 0xFF);
                  showFailedMessage();
                }
              }
            }
          }
        );
  }

  private void runMotionCalibration(final ScribeDevice device) {
    device.performMotionCalibration()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new CustomFullObserver<PerformCalibrationResponse>() {
            @Override
            public void onError(final Throwable t) {
              LOG.error("Failed to perform motion calibration", t);
              showFailedMessage();
            }

            @Override
            public void onNext(final PerformCalibrationResponse performCalibrationResponse) {
              if (performCalibrationResponse.getCalibrationStatus()
                  == PerformCalibrationResponse.CalibrationStatus.COMPLETE) {
                // Same flow as flat calibration, except that success requires a result of exactly
                // 4 and the MOTION entry is popped.
                if (performCalibrationResponse.getCalibrationResult() == 4) {

                  if (mCalibrationType == CalibrationType.AHRS) {
                    LOG.info("Motion Calibration completed, switch to next AHRS Calibration");
                    mCalibrationSequence.remove(CalibrationType.MOTION);
                    switchToNextAHRSCalibration(device);
                  } else {
                    LOG.info("Motion Calibration completed");
                    showCalibrationSuccess();
                  }
                } else {
                  LOG.error("Motion Calibration failed. Result {}",
                      performCalibrationResponse.getCalibrationResult() & 0xFF);
                  showFailedMessage();
                }
              }
            }
          }
        );
  }

  /**
   * Reconnects to the pod and runs diagnostics. A failed call and a not-yet-calibrated result both
   * use up one retry, and each retry is scheduled 5 s after the response. With a limit of 3, there
   * are at most four checks: the first about 40 s after reconnect, then retries at roughly 45, 50
   * and 55 s.
   */
  private void runStatusCheck() {
    LOG.info("Run status check");
    // Runs on a timer thread, so the service is read directly from the subject.
    final RunscribeService service = mRunscribeServiceSubject.getValue();
    service.connect(mDeviceAddress)
        .flatMap(new Function<ScribeDevice, ObservableSource<PerformDiagnosticsResponse>>() {
            @Override
            public ObservableSource<PerformDiagnosticsResponse> apply(final ScribeDevice scribeDevice) throws Exception {
              return scribeDevice.performDiagnostics();
            }
          }
        )
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new CustomFullObserver<PerformDiagnosticsResponse>() {
            @Override
            public void onError(final Throwable t) {
              LOG.error("Failed to perform diagnostics", t);

              // The counter is compared before it is incremented, so a limit of N allows N retries
              // after the first check.
              if (mStatusRetryCount < mMaxRetryCount) {
                LOG.warn("Retrying (RetryCount {})", mStatusRetryCount);
                mStatusRetryCount++;
                newStatusCheckTimer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                      runStatusCheck();
                    }
                  }, TimeUnit.SECONDS.toMillis(STATUS_CHECK_TIMER_INTERVAL));
              } else {
                LOG.error(
                    "Calibration status call failed. Hit retry max. Giving up");
                showFailedMessage();
              }
            }

            @Override
            public void onNext(final PerformDiagnosticsResponse performDiagnosticsResponse) {
              if (performDiagnosticsResponse.isDmpCalibrated()) {
                // Marks the currently connected device instance as calibrated before the success
                // layout is shown.
                ScribeDevice device = service.getConnectedDevice(mDeviceAddress);
                device.setCalibrated(true);
                showCalibrationSuccess();
              } else {
                // Same retry rule as the error branch; an uncalibrated status is treated as not
                // updated yet.
                if (mStatusRetryCount < mMaxRetryCount) {
                  LOG.error(
                      "Calibration status check failed. Status not updated yet. Trying again. "
                          + "RetryCount: {}", mStatusRetryCount);
                  mStatusRetryCount++;
                  newStatusCheckTimer().schedule(new TimerTask() {
                      @Override
                      public void run() {
                        runStatusCheck();
                      }
                    }, TimeUnit.SECONDS.toMillis(STATUS_CHECK_TIMER_INTERVAL));
                } else {
                  LOG.error(
                      "Calibration status call failed. Hit retry max. Giving up");
                  showFailedMessage();
                }
              }
            }
          }
        );
  }

  /**
   * Replaces any open dialog. The spinner cannot be cancelled by the user and closes only through
   * dismissDialog on success, failure, a step switch or onDestroy.
   */
  private void showCalibrationProgress() {
    dismissDialog();

    mProgressDialog = new ProgressDialog(this);
    mProgressDialog.setTitle(R.string.calibrating_runscribe);
    mProgressDialog.setMessage(getString(R.string.please_wait));
    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    mProgressDialog.setCancelable(false);

    mProgressDialog.show();
  }

  /**
   * Hides every action control, so the screen ends in a read-only success state.
   */
  private void showCalibrationSuccess() {
    dismissDialog();
    binding.title.setText(R.string.calibration_success_title);
    binding.description.setText(R.string.calibration_success_msg);
    binding.calibrationButton.setVisibility(View.GONE);
    binding.calibrationImage.setVisibility(View.GONE);
    binding.mountLayout.setVisibility(View.GONE);
  }

  /**
   * Changes only the texts and the image and mount views; the button keeps whatever visibility it
   * already had.
   */
  private void showFailedMessage() {
    dismissDialog();

    binding.title.setText(R.string.calibration_failed_title);
    binding.description.setText(R.string.calibration_failed_description);
    binding.calibrationImage.setVisibility(View.GONE);
    binding.mountLayout.setVisibility(View.GONE);
  }

  /**
   * The image and button start fully transparent. The image fades in over 500 ms, and only when
   * that ends is the button enabled and faded in over 200 ms, so an invisible button cannot be
   * tapped.
   */
  private void switchToMotionCalibration() {
    dismissDialog();

    binding.calibrationButton.setText(R.string.calibrate_motion_title);
    binding.title.setText(R.string.calibrate_motion_title);
    binding.description.setText(R.string.calibrate_motion_description);
    binding.calibrationImage.setAlpha(0F);
    binding.calibrationButton.setAlpha(0F);
    binding.calibrationImage.setVisibility(View.VISIBLE);
    binding.mountLayout.setVisibility(View.GONE);
    binding.calibrationButton.setVisibility(View.VISIBLE);

    binding.calibrationImage.animate()
        .alpha(1F)
        .setDuration(500)
        .setListener(
            new Animator.AnimatorListener() {
              @Override
              public void onAnimationCancel(final Animator animation) {
              }

              @Override
              public void onAnimationEnd(final Animator animation) {
                binding.calibrationButton.setEnabled(true);
                binding.calibrationButton.animate().alpha(1F).setDuration(200);
              }

              @Override
              public void onAnimationRepeat(final Animator animation) {
              }

              @Override
              public void onAnimationStart(final Animator animation) {
              }
            }
        );
  }

  /**
   * Fades the motion image out over 500 ms, then removes it from layout and fades in the mount
   * layout and the button over 200 ms each. The button is enabled at that same point.
   */
  private void switchToMountingCalibration() {
    dismissDialog();

    binding.title.setText(R.string.calibrate_mounting_title);
    binding.description.setText(R.string.calibration_placement_single);
    binding.calibrationButton.setText(R.string.msg_continue);

    binding.mountLayout.setAlpha(0F);
    binding.mountLayout.setVisibility(View.VISIBLE);

    binding.calibrationButton.setAlpha(0F);
    binding.calibrationButton.setVisibility(View.VISIBLE);

    binding.calibrationImage.animate()
        .alpha(0F)
        .setDuration(500L)
        .setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animation) {

            }

            @Override
            public void onAnimationEnd(final Animator animation) {
              binding.calibrationImage.setVisibility(View.GONE);

              binding.mountLayout.animate().alpha(1F).setDuration(200);

              binding.calibrationButton.setEnabled(true);
              binding.calibrationButton.animate().alpha(1F).setDuration(200);
            }

            @Override
            public void onAnimationCancel(final Animator animation) {

            }

            @Override
            public void onAnimationRepeat(final Animator animation) {

            }
          }
        );
  }

  private void switchToNextAHRSCalibration(final ScribeDevice device) {
    // An empty queue completes the sequence: with a known device its status is read back, and
    // without one, as from onCreate, success is shown directly.
    if (mCalibrationSequence.size() == 0) {
      LOG.info("No more AHRS calibrations in the queue. Complete.");
      if (device != null) {
        completeAHRSCalibration(device);
      } else {
        showCalibrationSuccess();
      }

    } else {
      // A non-empty queue only shows the head step's layout; the step runs when the button is
      // pressed.
      final CalibrationType type = mCalibrationSequence.get(0);

      if (type == CalibrationType.FLAT) {
        LOG.info("Switch to Flat calibration (AHRS)");
        displayFlatCalibration();
      } else if (type == CalibrationType.MOTION) {
        LOG.info("Switch to Motion calibration (AHRS)");
        switchToMotionCalibration();
      } else if (type == CalibrationType.MOUNTING) {
        LOG.info("Switch to Mounting calibration (AHRS)");
        switchToMountingCalibration();
      } else {
        // DMP or AHRS in the queue cannot be run as a step and ends on the failure screen.
        LOG.error("Switching to unprocessable calibration type {}", type);
        showFailedMessage();
      }
    }
  }

  /**
   * The int values are what newIntent stores in the extra and what fromValue matches; fromValue
   * returns null for any other value, such as 5.
   */
  public enum CalibrationType {
    DMP(0),

    FLAT(1),

    MOTION(2),

    AHRS(3),

    MOUNTING(4);

    private final int mValue;

    CalibrationType(final int value) {
      mValue = value;
    }

    public static CalibrationType fromValue(final int value) {
      for (CalibrationType threshold : CalibrationType.values()) {
        if (value == threshold.getValue()) {
          return threshold;
        }
      }

      return null;
    }

    public int getValue() {
      return mValue;
    }
  }

}
