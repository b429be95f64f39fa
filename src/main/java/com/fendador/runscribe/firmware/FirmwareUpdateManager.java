/*
 * Sends a firmware image to a scribe through the Nordic DFU service and republishes the service's
 * broadcasts as FirmwareEvent values on one BehaviorSubject. startFirmwareUpdate registers the
 * broadcast receiver on its first call. Hardware at SCRIBE_HW_V3_0 or later then starts through
 * DfuServiceInitiator, and the returned controller is kept. Older hardware gets an UpdateJob,
 * which runJob turns into a service intent with explicit extras. The receiver maps progress codes,
 * log levels and errors to events or log lines, and an error drops the job. The singleton's job,
 * controller and subject are shared by every caller, and abortFirmwareUpdate acts on whichever of
 * the job and controller exist.
 */
package com.fendador.runscribe.firmware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fendador.scribesdk.Constants;
import com.fendador.scribesdk.model.HardwareVersion;

import io.reactivex.subjects.BehaviorSubject;

import java.io.File;

import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FirmwareUpdateManager {

  /**
   * No setters, so an event keeps its constructor values; fields a constructor skips keep their
   * defaults (progress 0 outside PROGRESS, errorCode 0 unless given).
   */
  public static class FirmwareEvent {

    private EventType type;
    private int       progress;
    private Throwable t;
    private int       errorCode;

    public FirmwareEvent(EventType type) {
      this.type = type;
    }

    /**
     * Shorthand for an ERROR event carrying the throwable, with errorCode 0.
     */
    public FirmwareEvent(Throwable t) {
      this(EventType.ERROR, t);
    }

    public FirmwareEvent(final EventType type, final Throwable t) {
      this(type, t, 0);
    }

    public FirmwareEvent(final EventType type, final Throwable t, final int errorCode) {
      this.type = type;
      this.t = t;
      this.errorCode = errorCode;
    }

    /**
     * The receiver builds this only for progress above 0, so PROGRESS events carry 1 or more.
     */
    public FirmwareEvent(final int progress) {
      this.type = EventType.PROGRESS;
      this.progress = progress;
    }

    public Throwable getError() {
      return t;
    }

    public int getErrorCode() {
      return errorCode;
    }

    public int getProgress() {
      return progress;
    }

    public EventType getType() {
      return type;
    }
  }

  /**
   * NADA is the neutral value that clearStatuses publishes so the subject's remembered latest
   * event is reset.
   */
  public enum EventType {
    NADA,
    CONNECTING,
    STARTED,
    PROGRESS,
    VALIDATING,
    COMPLETED,
    ABORTED,
    RESETTING,
    ERROR
  }

  private static final Logger LOG = LoggerFactory.getLogger(FirmwareUpdateManager.class);

  private static final boolean ALLOW_RETRIES = false;

  /**
   * Eager singleton; the private constructor prevents other instances, so every caller shares one
   * job, controller and subject.
   */
  private static final FirmwareUpdateManager _instance = new FirmwareUpdateManager();

  private static final String BROADCAST_ERROR    = "no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR";
  private static final String BROADCAST_LOG      = "no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG";
  private static final String BROADCAST_PROGRESS = "no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS";

  /**
   * Set only on the v3-or-later path; abortFirmwareUpdate uses it to stop that transfer.
   */
  private DfuServiceController controller;

  /**
   * Parameters for the pre-v3 path, filled by startFirmwareUpdate and read by runJob,
   * abortFirmwareUpdate and getDeviceAddress.
   */
  private class UpdateJob {

    Context context;
    String  deviceName;
    String  deviceAddress;
    String  filePath;
    int     updateType = 0;
  }

  /**
   * This receiver listens to events broadcast by the DFU service.
   */
  private final BroadcastReceiver mDfuUpdateReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
          final String action = intent.getAction();

          if (BROADCAST_PROGRESS.equals(action)) {
            // A missing extra reads as 0, which handleProgressCode ignores, so nothing is
            // published.
            final int progress = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0);
            LOG.info(Constants.LoggingMarker.FIRMWARE, "Firmware transfer progress: {}%", progress);
            // Positive values are percentages; zero and negative values are state codes. For
            // example 42 publishes PROGRESS 42 and -4 publishes VALIDATING.
            if (progress > 0) {
              FirmwareUpdateManager.this.mFirmwareEventSubject.onNext(new FirmwareEvent(progress));
            } else {
              handleProgressCode(progress);
            }
          } else if (BROADCAST_LOG.equals(action)) {
            final String logMessage = intent.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_LOG_INFO");
            // A missing level defaults to 5 and logs as info. Levels other than 5, 10, 15 and 20
            // match no case and are not logged, and 15 and 20 are logged without the FIRMWARE
            // marker.
            int level = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_LOG_LEVEL", 5);

            switch (level) {
              case 10: {
                LOG.info(Constants.LoggingMarker.FIRMWARE, logMessage);
                break;
              }

              case 5: {
                LOG.info(Constants.LoggingMarker.FIRMWARE, logMessage);
                break;
              }

              case 15: {
                LOG.warn(logMessage);
                break;
              }

              case 20: {
                LOG.error(logMessage);
                break;
              }
            }
          } else if (BROADCAST_ERROR.equals(action)) {
            // The error code is only logged; the published ERROR event carries no throwable and an
            // errorCode of 0.
            final int errorCode = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", -10);
            LOG.error("Error occurred, type = {}", errorCode);
            FirmwareUpdateManager.this.mFirmwareEventSubject.onNext(new FirmwareEvent(EventType.ERROR));
            // Dropping the job means getDeviceAddress returns null afterwards and a later abort
            // sends no pre-v3 abort broadcast.
            mJob = null;
          }
        }
      };
  private       UpdateJob                         mJob;
  /**
   * Becomes true after the first registration and is never reset here, so the receiver is
   * registered at most once on the application context.
   */
  boolean mIsBound = false;
  /**
   * BehaviorSubject replays the latest event to each new subscriber, so a screen that subscribes
   * mid-transfer sees the current state at once.
   */
  private BehaviorSubject<FirmwareEvent> mFirmwareEventSubject = BehaviorSubject.create();

  private FirmwareUpdateManager() {

  }

  /**
   * Only -1, -2, -4, -6, -7 and -8 map to events; codes such as -3, -5 or 0 publish nothing.
   */
  private void handleProgressCode(int progress) {
    switch (progress) {
      case -1: {
        publishEvent(EventType.CONNECTING);
        break;
      }

      case -2: {
        publishEvent(EventType.STARTED);
        break;
      }

      case -4: {
        publishEvent(EventType.VALIDATING);
        break;
      }

      case -6: {
        publishEvent(EventType.COMPLETED);
        break;
      }

      case -7: {
        publishEvent(EventType.ABORTED);
        break;
      }

      case -8: {
        publishEvent(EventType.RESETTING);
        break;
      }
    }
  }

  private static IntentFilter makeDfuUpdateIntentFilter() {
    final IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(BROADCAST_PROGRESS);
    intentFilter.addAction(BROADCAST_ERROR);
    intentFilter.addAction(BROADCAST_LOG);
    return intentFilter;
  }

  /**
   * The job and controller checks are independent. With a pre-v3 job, an abort broadcast is sent
   * through the job's context with action extra 2. With a live v3 controller, that transfer is
   * aborted. When there is no controller or it has already aborted, only the error is logged, even
   * if the pre-v3 broadcast was sent.
   */
  public void abortFirmwareUpdate() {
    if (mJob != null) { // Not for V3 Devices
      Intent extras = new Intent("no.nordicsemi.android.dfu.broadcast.BROADCAST_ACTION");
      extras.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_ACTION", 2);
      mJob.context.sendBroadcast(extras);
    }
    if (controller != null && !controller.isAborted()) {
      controller.abort();
    } else {
      LOG.error("Firmware update process for v3 hardware is already aborted");
    }
  }

  /**
   * Publishing NADA replaces any stale COMPLETED or ERROR as the value replayed to later
   * subscribers.
   */
  public void clearStatuses() {
    publishEvent(EventType.NADA);
  }

  private void publishEvent(final EventType eventType) {
    mFirmwareEventSubject.onNext(new FirmwareEvent(eventType));
  }

  /**
   * Requires mJob to be set; startFirmwareUpdate assigns it just before calling. Packet receipt
   * notifications on with value 10 and no bond restore match the settings the v3 initiator uses.
   */
  private void runJob() {
    LOG.info(Constants.LoggingMarker.FIRMWARE, "Transferring firmware to device with address {}", mJob.deviceAddress);
    Intent intent = new Intent(mJob.context, FirmwareIntentService.class);
    intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_UPDATE_TYPE", mJob.updateType);
    intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", mJob.deviceAddress);
    intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_NAME", mJob.deviceName);
    intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_MIME_TYPE", "application/octet-stream");
    intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_TYPE", 4);
    intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH", mJob.filePath);
    intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_PRN_ENABLED", true);
    intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_PRN_VALUE", 10);
    intent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_RESTORE_BOND", false);
    mJob.context.startService(intent);
  }

  public static FirmwareUpdateManager getInstance() {
    return _instance;
  }

  /**
   * Returns the subject itself, so subscribers share the manager's stream and replayed value.
   */
  public BehaviorSubject<FirmwareEvent> firmwareEventPublisher() {
    return mFirmwareEventSubject;
  }

  /**
   * Null when no pre-v3 job exists, including during v3 transfers, which never set mJob.
   */
  public String getDeviceAddress() {
    if (mJob != null) {
      return mJob.deviceAddress;
    }
    return null;
  }

  public void startFirmwareUpdate(Context context,
                                  String deviceAddress,
                                  String deviceName,
                                  HardwareVersion hardwareVersion,
                                  File file) {

    // The receiver is registered before the service starts, so its earliest broadcasts are not
    // missed.
    if (!mIsBound) {
      LOG.info(Constants.LoggingMarker.FIRMWARE, "Binding the broadcast listener.");
      LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(mDfuUpdateReceiver, makeDfuUpdateIntentFilter());
      mIsBound = true;
    }
    // Hardware at v3.0 or later uses the initiator API, which packages the image as a zip URI and
    // returns a controller.
    if (hardwareVersion.isAtLeast(HardwareVersion.SCRIBE_HW_V3_0)) {
      final DfuServiceInitiator initiator =
          new DfuServiceInitiator(deviceAddress)
              .setDeviceName(deviceName)
              .setKeepBond(false)
              .setPacketsReceiptNotificationsEnabled(true)
              .setPacketsReceiptNotificationsValue(10);
      initiator.setZip(Uri.fromFile(file), file.getPath());

      controller = initiator.start(context, FirmwareIntentService.class);
    } else {
      mJob = new UpdateJob();
      // Storing the application context lets the job outlive the calling activity for later abort
      // broadcasts.
      mJob.context = context.getApplicationContext();
      mJob.deviceAddress = deviceAddress;
      mJob.deviceName = deviceName;
      mJob.filePath = file.getPath();
      // Hardware at v1.5 or later gets update type 0, older hardware gets 1.
      mJob.updateType = hardwareVersion.isAtLeast(HardwareVersion.SCRIBE_HW_V1_5) ? 0 : 1;
      runJob();
    }
  }
}
