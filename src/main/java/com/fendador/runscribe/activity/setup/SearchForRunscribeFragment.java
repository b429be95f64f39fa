/*
 * Drives the device-search step of setup. It scans for nearby pods, picks the one with the
 * strongest signal, and either connects to it or fetches the latest firmware image and launches
 * the upgrade activity. After a successful upgrade it waits, reconnects, erases stored files when
 * the battery allows, and advances the setup. mIsRunning (set in onResume and onPause) and
 * mHandler (set in onAttach and onDetach) decide whether late asynchronous results still navigate,
 * are ignored, or disconnect the pod.
 */
package com.fendador.runscribe.activity.setup;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import io.reactivex.android.schedulers.AndroidSchedulers;

import com.fendador.runscribe.R;
import com.fendador.runscribe.activity.SpellFragment;
import com.fendador.runscribe.activity.firmware.FirmwareUpgradeActivity;
import com.fendador.runscribe.activity.firmware.InstallFirmwareFragment.InstallType;
import com.fendador.runscribe.databinding.FragmentOobeSearchingBinding;
import com.fendador.runscribe.model.FirmwareInfo;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.runscribe.rest.RunscribeApiManager;
import com.fendador.runscribe.service.FirmwareService;
import com.fendador.runscribe.service.RunscribeService;
import com.fendador.scribesdk.Constants;
import com.fendador.scribesdk.CustomFullObserver;
import com.fendador.scribesdk.command.DisplayLedResponse;
import com.fendador.scribesdk.command.EraseFilesCommand;
import com.fendador.scribesdk.model.DeviceState;
import com.fendador.scribesdk.model.HardwareVersion;
import com.fendador.scribesdk.model.Placement;
import com.fendador.scribesdk.model.ScribeDevice;
import com.fendador.scribesdk.scanner.BaseScanResult;
import com.fendador.scribesdk.scanner.DfuDeviceScanResult;
import com.fendador.scribesdk.scanner.ScribeDeviceScanResult;

import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"PMD.GodClass", "PMD.TooManyMethods"})
public class SearchForRunscribeFragment extends SpellFragment<FragmentOobeSearchingBinding> {

  private static final int FIRMWARE_UPGRADE_REQUEST_CODE = 201;
  private static final Logger LOG = LoggerFactory.getLogger(SearchForRunscribeFragment.class);

  // Address of the pod being upgraded or reconnected. It is set before the upgrade starts and
  // again after it completes, and is used to forget or disconnect that pod.
  private String mDeviceAddress;
  // Set once an upgrade activity is launched, so that returning to this fragment does not restart
  // the scan in onResume.
  private boolean mFirmwareUpgrading;
  // Created in onAttach and cleared in onDetach. Callbacks test it for null to tell whether the
  // fragment is still attached.
  private Handler mHandler;
  // Install type of the last launched upgrade. reconnectToDevice uses it to choose scan-only mode.
  private InstallType mInstallFirmwareType;
  private boolean mIsRunning;
  // Mount placement name read from the spell book. A sacral placement restricts which scan results
  // are kept.
  private String mPlacement;
  // Counts post-upgrade reconnection attempts. reconnectToDevice increments it before each try,
  // and DeviceRecoveryObserver compares it with 3.
  private int mPostUpdateConnectionAttempts = 0;

  // Connects to the chosen pod through the first service the subject emits. The resulting device
  // updates are then handled on the main thread.
  private void connectFoundDevice(final String deviceAddress) {
    LOG.info("Connect to found device with address {}", deviceAddress);
    mRunscribeServiceSubject.firstElement()
        .toObservable()
        .flatMap(new Function<RunscribeService, ObservableSource<ScribeDevice>>() {
          @Override
          public ObservableSource<ScribeDevice> apply(RunscribeService service) throws Exception {
            return service.connectNewDevice(deviceAddress, false);
          }
        })
        .filter(new Predicate<ScribeDevice>() {
          @Override
          public boolean test(ScribeDevice device) throws Exception {
            return device.getState() == DeviceState.CONNECTED
                || device.getState() == DeviceState.FIRMWARE_UPGRADE_REQUIRED;
          }
        })
        .doOnNext(device -> {
          if (device.getState() == DeviceState.CONNECTED) {
            if (mIsRunning) {
              lightGreenLed(device)
                  .subscribe(new CustomFullObserver<DisplayLedResponse>() {
                    @Override
                    public void onError(final Throwable e) {
                      LOG.error("Failed to light up LED.", e);
                    }
                  });
            } else {
              LOG.info("Scan screen has been left without waiting the result. "
                  + "Disconnecting scribe...");
              device.disconnect();
            }
          }
        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new CustomFullObserver<ScribeDevice>() {
          @Override
          public void onNext(final ScribeDevice device) {
            // A null handler means the fragment was detached, so the result is ignored.
            if (mHandler != null) {
              if (device.getState() == DeviceState.FIRMWARE_UPGRADE_REQUIRED) {
                LOG.warn("AHH! Firmware upgrade is REQUIRED. Hardware: {}", device.getHardwareVersion());
                initiateFirmwareUpgrade(device.getAddress(),
                    device.getHardwareVersion(),
                    InstallType.NORMAL);
              } else if (mIsRunning) {
                LOG.info("Moving to Device Found screen");
                scribe("DEVICE_ADDRESS_KEY", device.getAddress());
                scribe("HARDWARE_VERSION_KEY", device.getHardwareVersion()
                    .getVersion());
                getWizard().useSpell(new DeviceFoundFragment());
              }
            }
          }

          @Override
          public void onError(Throwable throwable) {
            // A connection failure leads to the not-found screen, but only while the fragment is
            // still attached.
            if (mHandler != null) {
              LOG.warn("Failed to connect to a scribe", throwable);
              handleDeviceNotFound();
            }
          }
        });
  }

  // Forgets the stale pod record, records the install type for the later reconnection, builds the
  // upgrade intent and starts the activity. The result comes back in onActivityResult under
  // FIRMWARE_UPGRADE_REQUEST_CODE.
  private void doFirmwareUpgrade(FirmwareInfo firmwareInfo,
                                 final String filePath,
                                 final InstallType installType) {
    LOG.info("Firmware image {} is available now, path {}. "
            + "Starting upgrade process.",
        firmwareInfo,
        filePath);

    // blockingFirst waits until the service subject has emitted a service.
    mRunscribeServiceSubject.blockingFirst().forgetOutdatedDevice(mDeviceAddress);

    mInstallFirmwareType = installType;
    final String firmwareVersion = firmwareInfo.getVersion();
    final Intent intent = FirmwareUpgradeActivity.newIntent(mActivity,
        mDeviceAddress,
        null,
        firmwareInfo.getHardwareVersion(),
        firmwareVersion,
        filePath,
        installType,
        17);
    // Must be set before the upgrade activity covers this one, so that the onResume on return
    // skips the scan.
    mFirmwareUpgrading = true;

    LOG.info("Moving to Firmware Upgrade screen. Intent with address = {}, "
            + "version = {}, path = {}, installType = {}, flags = {}",
        mDeviceAddress,
        firmwareVersion,
        filePath,
        installType.name(),
        17);
    startActivityForResult(intent, FIRMWARE_UPGRADE_REQUEST_CODE);
  }

  // Returns the result with the highest RSSI. For example, results at -70 and -55 yield the -55
  // one. On a tie the first one iterated wins, and HashSet order is unspecified. An empty set
  // returns null, so the caller checks the size first.
  private BaseScanResult findNearestDevice(Set<BaseScanResult> devices) {
    LOG.info("Going to find nearest device");
    BaseScanResult nearestDevice = null;
    for (BaseScanResult device : devices) {
      LOG.info("{}: rssi {}", device.getDeviceAddress(), device.getRssi());
      if (nearestDevice == null
          || device.getRssi() > nearestDevice.getRssi()) {
        nearestDevice = device;
      }
    }
    return nearestDevice;
  }

  private void handleDeviceNotFound() {
    // Navigation only happens while the screen is resumed.
    if (mIsRunning) {
      LOG.info("Moving to Device Not Found screen");
      getWizard().useSpell(new DeviceNotFoundFragment());
    }
  }

  // Stores the address and asks FirmwareService for the latest image for this hardware version. A
  // download error shows a toast and closes the wizard. Nothing at all happens when the fragment
  // has no activity.
  private void initiateFirmwareUpgrade(final String deviceAddress,
                                       final HardwareVersion hardwareVersion,
                                       final InstallType installType) {
    mDeviceAddress = deviceAddress;
    if (mActivity != null) {
      final FirmwareService firmwareService =
          new FirmwareService(mActivity, RunscribeApiManager.getApiService());
      firmwareService.getLatestFirmware(hardwareVersion)
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new CustomFullObserver<FirmwareInfo>() {
            @Override
            public void onNext(FirmwareInfo firmwareInfo) {
              String filePath = firmwareInfo.getFilePath();
              // TextUtils.isEmpty covers both null and "", and in either case no upgrade starts
              // and nothing further happens.
              if (!TextUtils.isEmpty(filePath)) {
                LOG.info("Performing a forced firmware upgrade using firmware {}", firmwareInfo);
                doFirmwareUpgrade(firmwareInfo, filePath, installType);
              }
            }

            @Override
            public void onError(final Throwable e) {
              LOG.error("Error pulling firmware image: ", e);
              if (mActivity != null) {
                Toast.makeText(mActivity, R.string.firmware_download_error, Toast.LENGTH_LONG)
                    .show();
                getWizard().finish();
              }
            }
          });
    }
  }

  /**
   * Lights up the scribe's LED.
   */
  public Observable<DisplayLedResponse> lightGreenLed(ScribeDevice device) {
    // Hardware at V1_5 or newer uses the five-argument displayLed form. Older pods take the
    // single-argument form.
    if (device.getHardwareVersion()
        .isAtLeast(HardwareVersion.SCRIBE_HW_V1_5)) {
      return device.displayLed(13, 10, 0, 255, 0);
    } else {
      return device.displayLed(2);
    }
  }

  // Assumes the host activity is a DeviceSetupActivity; the cast throws ClassCastException
  // otherwise.
  private void moveForwardAfterUpgrading() {
    ((DeviceSetupActivity) getActivity()).showNextStepAfterDeviceFound();
  }

  // Modal dialog shown once reconnection attempts run out. Try again restarts the attempts, and
  // give up closes the wizard.
  private void onFirmwareUpdateVerificationFailed(final String deviceAddress) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(getWizard());

    builder.setTitle(R.string.oobe_firmware_verify_failed_title);
    builder.setMessage(R.string.oobe_firmware_verify_failed_message);
    builder.setPositiveButton(R.string.oobe_setup_failed_try_again, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int which) {
        LOG.info(Constants.LoggingMarker.USER_ACTION,
            "User selected to keep attempting to connect to the device.");
        // Set to 1 so that the increment in reconnectToDevice makes the next try attempt #2. That
        // gives two more attempts, #2 and #3, before DeviceRecoveryObserver shows this dialog
        // again.
        mPostUpdateConnectionAttempts = 1;
        reconnectToDevice(deviceAddress);
      }
    });
    builder.setNegativeButton(R.string.oobe_firmware_verify_failed_give_up, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int which) {
        LOG.info(Constants.LoggingMarker.USER_ACTION,
            "User selected to cancel setup due to app unable to connect to verify firmware update.");
        getWizard().finish();
      }
    });

    // Not cancelable, so the user has to pick one of the two buttons.
    builder.setCancelable(false);
    builder.create()
        .show();
  }

  // Runs after a successful upgrade. It swaps the radar for a pod image matching the hardware
  // version, shows completion text, stores the address and schedules the first reconnection.
  private void onFirmwareUpgraded(final String deviceAddress,
                                  HardwareVersion hardwareVersion) {
    LOG.info("Firmware upgrade completed for address {}.", deviceAddress);

    mDeviceAddress = deviceAddress;

    binding.radarView.setVisibility(View.GONE);

    // V2_0 shares the 1.5 image. Any other version, including null, falls back to the 1.0 image.
    if (hardwareVersion == HardwareVersion.SCRIBE_HW_V4_0) {
      binding.scribe.setImageResource(R.drawable.runscribe_4_0_off);
    } else if (hardwareVersion == HardwareVersion.SCRIBE_HW_V3_0) {
      binding.scribe.setImageResource(R.drawable.runscribe_3_0_off);
    } else if (hardwareVersion == HardwareVersion.SCRIBE_HW_V1_5
        || hardwareVersion == HardwareVersion.SCRIBE_HW_V2_0) {
      binding.scribe.setImageResource(R.drawable.runscribe_1_5_off);
    } else {
      binding.scribe.setImageResource(R.drawable.runscribe_1_0_off);
    }
    binding.scribe.setVisibility(View.VISIBLE);

    binding.oobeHeader.setText(R.string.oobe_mandatory_firmware_completed_header);

    binding.oobeBodyText.setText(R.string.oobe_mandatory_firmware_completed_body);
    scribe("DEVICE_ADDRESS_KEY", deviceAddress);

    // The first reconnection attempt runs 5000 ms later on the fragment's handler.
    mHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        reconnectToDevice(deviceAddress);
      }
    }, 5000);
  }

  // Each call is one reconnection attempt, and its outcome goes to a new DeviceRecoveryObserver.
  private void reconnectToDevice(final String deviceAddress) {
    // Incremented before connecting, so the first attempt is #1. With the limit of 3 in
    // DeviceRecoveryObserver, failures on #1 and #2 are retried and a failure on #3 shows the
    // dialog.
    ++mPostUpdateConnectionAttempts;
    // Scan-only is true for every install type except DFU_DEVICE_NEW, including when no type was
    // recorded (null).
    final boolean scanOnly = mInstallFirmwareType == null
        || mInstallFirmwareType != InstallType.DFU_DEVICE_NEW;
    LOG.info("Attempting to establish connection after firmware update. Connection attempt #{}",
        mPostUpdateConnectionAttempts);
    mRunscribeServiceSubject.firstElement()
        .toObservable()
        .flatMap(new Function<RunscribeService, ObservableSource<ScribeDevice>>() {
          @Override
          public ObservableSource<ScribeDevice> apply(RunscribeService service)
              throws Exception {
            return service.connectNewDevice(deviceAddress, scanOnly);
          }
        })
        .filter(new Predicate<ScribeDevice>() {
          @Override
          public boolean test(ScribeDevice device) throws Exception {
            return device.getState() == DeviceState.CONNECTED;
          }
        })
        .onErrorResumeNext(new Function<Throwable, ObservableSource<? extends ScribeDevice>>() {
          @Override
          public ObservableSource<? extends ScribeDevice> apply(Throwable throwable) throws Exception {
            return Observable.error(
                new ConnectionException("Error connecting after the firmware update", throwable));
          }
        })
        .flatMap(new Function<ScribeDevice, ObservableSource<?>>() {
          @Override
          public ObservableSource<?> apply(ScribeDevice device) throws Exception {
            scribe("DEVICE_ADDRESS_KEY", device.getAddress());
            scribe("HARDWARE_VERSION_KEY", device.getHardwareVersion()
                .getVersion());

            // Erases the chip only when the battery voltage meets the minimum for this battery
            // type and hardware. Otherwise it emits TRUE, so the observer's onNext still advances
            // the setup.
            if (device.hasMinBatteryVoltage(UserDevice.getMinBatteryVoltageForErasing(
                device.getBatteryType(), device.getHardwareVersion()))) {
              return device.eraseFiles(EraseFilesCommand.EraseType.CHIP_ERASE, 0);
            } else {
              return Observable.just(Boolean.TRUE);
            }
          }
        })
        .subscribe(new DeviceRecoveryObserver(this, deviceAddress));
  }

  // Collects scan results into a set during the scan and picks the nearest one on completion. A
  // ScribeDeviceScanResult is connected normally. A DfuDeviceScanResult goes straight to a
  // DFU_DEVICE_NEW upgrade, with its hardware version read from the name prefix.
  private void scanForDevices() {
    LOG.info("Scanning for devices");
    // Only touched in main-thread callbacks, because observeOn comes before subscribe.
    final Set<BaseScanResult> foundDevices = new HashSet<BaseScanResult>();
    mRunscribeServiceSubject.firstElement()
        .toObservable()
        .flatMap(new Function<RunscribeService, ObservableSource<BaseScanResult>>() {
          @Override
          public ObservableSource<BaseScanResult> apply(RunscribeService service) {
            // Stops any scan already running before starting a new one.
            service.stopScan();
            return service.scanForDevices(5000, true, true);
          }
        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new CustomFullObserver<BaseScanResult>() {
          @Override
          public void onComplete() {
            // With no results, or only results filtered out for sacral placement, the not-found
            // screen is shown.
            if (foundDevices.size() > 0) {
              LOG.info("Found {} devices", foundDevices.size());
              BaseScanResult device = findNearestDevice(foundDevices);
              LOG.info("Nearest device: name {}, address {}",
                  device.getDeviceName(),
                  device.getDeviceAddress());
              if (device instanceof ScribeDeviceScanResult) {
                connectFoundDevice(device.getDeviceAddress());
              } else if (device instanceof DfuDeviceScanResult) {
                String deviceName = device.getDeviceName();
                // The prefix is everything before the first '-'. DFU4 maps to V4_0, DFU3 to V3_0,
                // and any other prefix to V2_0.
                String dfuPrefix = deviceName.substring(0, deviceName.indexOf('-'));
                HardwareVersion hardwareVersion;
                if (dfuPrefix.equals("DFU4")) {
                  hardwareVersion = HardwareVersion.SCRIBE_HW_V4_0;
                } else if (dfuPrefix.equals("DFU3")) {
                  hardwareVersion = HardwareVersion.SCRIBE_HW_V3_0;
                } else {
                  hardwareVersion = HardwareVersion.SCRIBE_HW_V2_0;
                }
                initiateFirmwareUpgrade(device.getDeviceAddress(),
                    hardwareVersion,
                    InstallType.DFU_DEVICE_NEW);
              }
            } else {
              LOG.warn("No devices found");
              handleDeviceNotFound();
            }
          }

          @Override
          public void onError(final Throwable e) {
            LOG.error("Error while scanning for devices.", e);
            handleDeviceNotFound();
          }

          @Override
          public void onNext(BaseScanResult baseScanResult) {
            // For sacral placement only names containing "RunScribe" or "DFU3" are kept. Every
            // result is kept for other placements.
            if (mPlacement.equals(Placement.SACRAL.name())) {
              if (baseScanResult.getDeviceName()
                  .contains("RunScribe") || baseScanResult.getDeviceName()
                  .contains("DFU3")) {
                foundDevices.add(baseScanResult);
              } else {
                LOG.debug("Ignore pod {} because sacral location requires v3 pods only",
                    baseScanResult.getDeviceName());
              }
            } else {
              foundDevices.add(baseScanResult);
            }
          }
        });
  }

  private void stopScanning() {
    LOG.info("Stop scanning devices");
    try {
      // blockingFirst waits for the service. Any exception is logged and swallowed so that onPause
      // can finish.
      mRunscribeServiceSubject.blockingFirst()
          .stopScan();
    } catch (Exception e) {
      LOG.warn("Error attempting to stop scanning", e);
    }
  }

  // Package-private bridges that let DeviceRecoveryObserver and its two Runnable tasks read this
  // fragment's state and call its private steps.
  static Logger getLogger() {
    return LOG;
  }

  Handler getHandler() {
    return mHandler;
  }

  int getPostUpdateConnectionAttempts() {
    return mPostUpdateConnectionAttempts;
  }

  void moveForward() {
    moveForwardAfterUpgrading();
  }

  void reconnect(String deviceAddress) {
    reconnectToDevice(deviceAddress);
  }

  void notifyVerificationFailed(String deviceAddress) {
    onFirmwareUpdateVerificationFailed(deviceAddress);
  }

  @Override
  protected void initOnClickListeners() {
    // No-op
  }

  @Override
  public boolean isHistorical() {
    return false;
  }

  // Handles only the upgrade request. Success reads the address and hardware version extras and
  // starts reconnection. Any other result code disconnects the pod at mDeviceAddress and closes
  // the wizard.
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == FIRMWARE_UPGRADE_REQUEST_CODE) {
      if (resultCode == Activity.RESULT_OK) {
        LOG.info("Firmware upgrade completed normally. Verifying things. " + "Intent = {}", data);
        final String deviceAddress = data.getStringExtra("scribe.fua.device_address");
        final HardwareVersion hardwareVersion = (HardwareVersion) data
            .getSerializableExtra("scribe.fua.hardware_version");
        onFirmwareUpgraded(deviceAddress, hardwareVersion);
      } else {
        LOG.info("Firmware upgrade process has been aborted. Disconnecting scribe {}",
            mDeviceAddress);
        mRunscribeServiceSubject.blockingFirst()
            .disconnect(mDeviceAddress);
        getWizard().finish();
      }
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    mHandler = new Handler();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mHandler = null;
  }

  @Override
  protected FragmentOobeSearchingBinding getViewBinding() {
    return FragmentOobeSearchingBinding.inflate(getLayoutInflater());
  }

  @Override
  public void onPause() {
    super.onPause();
    // Clearing this makes pending connection results disconnect the pod instead of navigating, and
    // stops handleDeviceNotFound from moving screens.
    mIsRunning = false;
    binding.radarView.stopAnimation();
    stopScanning();
  }

  @Override
  public void onResume() {
    super.onResume();
    mIsRunning = true;
    // While an upgrade is in progress or finished, returning here skips the scan and leaves the
    // flow to onActivityResult.
    if (!mFirmwareUpgrading) {
      LOG.info("onResume finished, starting scan.");
      binding.radarView.startAnimation();
      scanForDevices();
    }
  }

  // Chooses the body text. The getting-started flow with a non-sacral mount gets first-device or
  // second-device wording, depending on whether SETUP_SECOND_DEVICE_KEY is present. Every other
  // case gets the generic text. The placement is also stored here for the scan filter.
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    String userSetupSelection = getSpellBook().get("SETUP_FLOW_KEY");
    final boolean isGetStartedFlow = userSetupSelection.equals("SETUP_GETTING_STARTED_FLOW");
    mPlacement = getSpellBook().get("SETUP_MOUNT_KEY");
    if (isGetStartedFlow && !mPlacement.equals(Placement.SACRAL.name())) {
      if (!getSpellBook().containsKey("SETUP_SECOND_DEVICE_KEY")) {
        binding.oobeBodyText.setText(R.string.oobe_searching_body_first_device);
      } else {
        binding.oobeBodyText.setText(R.string.oobe_searching_body_second_device);
      }
    } else {
      binding.oobeBodyText.setText(R.string.oobe_searching_body);
    }
  }

}
