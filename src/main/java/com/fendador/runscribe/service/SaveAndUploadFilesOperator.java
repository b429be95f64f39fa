/*
 * Works as an RxJava operator inside a scribe sync stream. During the download it records each
 * file in the RunFile store and passes on only progress events whose state or percent changed.
 * When the download completes, it uploads every downloaded RunFile of the device, emitting one
 * FILE_UPLOAD event per file, and only then completes downstream. After all uploads succeed, and
 * if the delete preference allows, it reads the device status and erases files, choosing chip or
 * marked erase from file count, free flash and battery, and notes low-battery devices in session
 * preferences.
 */
package com.fendador.runscribe.service;

import io.reactivex.Observable;
import io.reactivex.ObservableOperator;
import io.reactivex.Observer;

import android.content.Context;
import android.content.SharedPreferences;

import com.fendador.runscribe.ConfigurationManager;
import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.dao.DeviceTimeDAO;
import com.fendador.runscribe.dao.RunFileDAO;
import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.model.DeviceTime;
import com.fendador.runscribe.model.RunFile;
import com.fendador.runscribe.model.RunFileStatus;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.runscribe.rest.RunscribeApiManager;
import com.fendador.runscribe.rest.model.UploadResult;
import com.fendador.scribesdk.ByteUtils;
import com.fendador.scribesdk.CustomFullObserver;
import com.fendador.scribesdk.command.EraseFilesCommand;
import com.fendador.scribesdk.command.EraseFilesResponse;
import com.fendador.scribesdk.command.StatusResponse;
import com.fendador.scribesdk.model.ScribeDevice;
import com.fendador.scribesdk.model.SyncProgress;

import io.reactivex.disposables.Disposable;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.reactivex.schedulers.Schedulers;

public class SaveAndUploadFilesOperator implements ObservableOperator<SyncProgress, SyncProgress> {
  private static final Logger LOG = LoggerFactory.getLogger(SaveAndUploadFilesOperator.class);
  private final ScribeDevice mRunscribeDevice;
  private final Context mContext;
  /**
   * Pattern for the upload's start and client times: millisecond precision plus the zone offset.
   */
  private final String ISO_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ";
  /**
   * Last forwarded state and percent. They start as null and 0, so the first event passes unless
   * its state is null and its percent is 0. They belong to the operator instance, so applying the
   * same instance to more than one stream shares them.
   */
  private SyncProgress.State mLastState;
  private int mLastTotalPercentTransferred;

  public SaveAndUploadFilesOperator(ScribeDevice runscribeDevice, Context context) {
    mRunscribeDevice = runscribeDevice;
    mContext = context;
  }

  /**
   * Calculates CRC32 of the file
   *
   * @param actualPath path of the file
   * @return CRC32 of the contents or 0 if the file reading failed
   */
  private long calculateCrc32(String actualPath) {
    File file = new File(actualPath);
    try {
      byte[] bytes = ByteUtils.readFile(file);
      Checksum checksumCRC32 = new CRC32();
      // The checksum covers every byte of the array that readFile returns.
      checksumCRC32.update(bytes, 0, bytes.length);
      return checksumCRC32.getValue();

    } catch (IOException e) {
      LOG.error("Failed to read file to calculate crc", e);
    }

    // The 0 returned on a read failure is stored as the file's CRC in the same way as a computed
    // value, so the two cannot be told apart later.
    return 0;
  }

  @Override
  public Observer<? super SyncProgress> apply(final Observer<? super SyncProgress> observer)
      throws Exception {
    return new Observer<SyncProgress>() {
      @Override
      public void onSubscribe(Disposable d) {
        // The upstream Disposable is passed straight down, so disposing downstream cancels the
        // download; the upload subscription made in onComplete has its own Disposable that this
        // one does not cover.
        observer.onSubscribe(d);
      }

      @Override
      public void onNext(SyncProgress syncProgress) {
        // Persisting runs before the change filter, so every FILE_INFO and FILE_TRANSFERRED event
        // is written even when it is not forwarded; the DAO calls block the thread that delivers
        // the event.
        saveIfTransferred(syncProgress);
        // Example: events in the same state at 40, 40 and 41 percent forward only the first and
        // third; a change of state is forwarded even when the percent is unchanged.
        if (syncProgress.getState() != mLastState ||
            syncProgress.getPercent() != mLastTotalPercentTransferred) {
          mLastTotalPercentTransferred = syncProgress.getPercent();
          mLastState = syncProgress.getState();
          observer.onNext(syncProgress);
        }
      }

      @Override
      public void onError(Throwable e) {
        LOG.error("Could not upload files.", e);
        // Download errors are wrapped together with the device so subscribers can tell which
        // scribe failed; upload errors from onComplete are passed on unwrapped.
        observer.onError(new SyncException(mRunscribeDevice, e));
      }

      @Override
      public void onComplete() {
        LOG.info("All files downloaded from scribe with name {}. " +
            "Uploading files...", mRunscribeDevice.getName());
        // Downstream completion waits until the upload stream ends; upload progress events skip
        // the change filter and go straight to the observer.
        SaveAndUploadFilesOperator.this.uploadFiles(mRunscribeDevice)
            .subscribe(new CustomFullObserver<SyncProgress>() {
              @Override
              public void onNext(SyncProgress syncProgress) {
                observer.onNext(syncProgress);
              }

              @Override
              public void onComplete() {
                observer.onComplete();
              }

              @Override
              public void onError(Throwable e) {
                LOG.error("Could not upload files.", e);
                observer.onError(e);
              }
            });
      }
    };
  }

  private void saveIfTransferred(SyncProgress syncProgress) {
    // FILE_INFO creates or updates the record for the file path in ONDEVICE state. It must come
    // first, because the FILE_TRANSFERRED branch looks up the record by the same path.
    if (syncProgress.getState() == SyncProgress.State.FILE_INFO) {
      RunFileDAO dao = new RunFileDAO();
      RunFile runFile = new RunFile();
      runFile.setStatus(RunFileStatus.ONDEVICE.getValue());
      runFile.setPath(syncProgress.getFile().getPath());
      runFile.setIndex(syncProgress.getFileBytes());
      runFile.setDeviceAddress(mRunscribeDevice.getAddress());
      runFile.setDatetime(syncProgress.getElapsedTime());
      runFile.setSize(syncProgress.getFileCount());
      runFile.setVoltage(syncProgress.getFileIndex());
      dao.insertOrUpdate(runFile).blockingFirst();
    } else if (syncProgress.getState() == SyncProgress.State.FILE_TRANSFERRED) {
      RunFileDAO dao = new RunFileDAO();
      // blockingFirst throws NoSuchElementException when no record exists for the path.
      RunFile runFile = dao.findByFilePath(syncProgress.getFile().getPath()).blockingFirst();
      LOG.info("Setting the RunFile status to downloaded in db");
      runFile.setStatus(RunFileStatus.DOWNLOADED.getValue());
      // The CRC is computed from the saved file on disk and stored with the DOWNLOADED status; it
      // is later sent with the upload.
      runFile.setCrc32(calculateCrc32(syncProgress.getFile().getPath()));
      dao.insertOrUpdate(runFile).blockingFirst();
    }
  }

  private boolean shouldDeleteFiles() {
    // Deleting is the default when the preference has never been set.
    return RunscribeApp.getGlobalPreferences(mContext).getBoolean("scribe.prefs.delete.runs", true);
  }

  private Observable<SyncProgress> uploadFiles(final ScribeDevice scribe) {
    final RunFileDAO dao = new RunFileDAO();
    // Only DOWNLOADED files are picked, so a file whose upload did not mark it UPLOADED is tried
    // again on a later sync.
    return dao.findByDevice(scribe.getAddress(),
        RunFileStatus.DOWNLOADED)
        .toList()
        .toObservable()
        .flatMap(runFiles -> Observable.fromIterable(runFiles))
        .flatMap(runFile -> {
          // Runs once per file. flatMap subscribes to every file's upload without a limit, so
          // uploads can overlap on the io scheduler and finish in any order.
          final File file = new File(runFile.getPath());
          final DateFormat isoFormat = new SimpleDateFormat(ISO_DATE_FORMAT);
          // getDatetime is treated as milliseconds since the epoch and formatted in the phone's
          // default time zone.
          final String startDate = isoFormat.format(new Date(runFile.getDatetime()));
          LOG.info("Uploading file for date: {}", startDate);

          // blockingFirst throws if no UserDevice is stored for the address; this happens outside
          // the try below, so the upload stream ends with an error.
          final UserDevice userDevice = new UserDeviceDAO().findUserDevice(scribe.getAddress()).blockingFirst();
          final DeviceTimeDAO deviceTimeDAO = new DeviceTimeDAO();
          // Delta stays 0 when no DeviceTime entry matches the file time, because blockingFirst on
          // an empty result throws NoSuchElementException, which is caught below.
          int delta = 0;
          try {
            final DeviceTime deviceTime = deviceTimeDAO.findByTime(userDevice.getRemoteId(), runFile.getDatetime()).blockingFirst();
            delta = deviceTime.getDelta();
            LOG.info("File {} was recorded after some event at {}. File time is {}. Delta was {} seconds",
                file.getName(),
                new Date(deviceTime.getScribeTime()),
                new Date(runFile.getDatetime()),
                delta);
          } catch (NoSuchElementException e) {
            LOG.error("No device time found to calculate delta");
          }

          // clientTime is the phone's time when this request is built, not when the file was
          // recorded.
          String clientTime = isoFormat.format(new Date());

          // The file is sent as the multipart field 'file', under its own name, with a generic
          // binary type.
          final MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(),
              RequestBody.create(MediaType.parse("application/octet-stream"), file));

          return RunscribeApiManager.getApiService()
                  .uploadRunFile(
                      startDate,
                      runFile.getSize(),
                      runFile.getVoltage(),
                      runFile.getCrc32(),
                      clientTime,
                      delta,
                      "android",
                      "2.4.7",
                      part)
              .subscribeOn(Schedulers.io())
              .observeOn(Schedulers.io())
              .map(response -> {
                // Retrofit returns a null body for an unsuccessful response; the status then stays
                // DOWNLOADED.
                final UploadResult uploadResult = response.body();

                if (uploadResult != null) {
                  LOG.info("Uploaded file: Saving file runfile status to uploaded. {}", uploadResult);
                  //file is uploaded to server, lets change the status
                  //of the runFile.
                  runFile.setUploadId(uploadResult.id);
                  runFile.setStatus(RunFileStatus.UPLOADED.getValue());
                  runFile.setUploadId(uploadResult.id);
                }

                // The save is not awaited: the result is passed on before the write finishes, and
                // a failed write is only logged.
                dao.insertOrUpdate(runFile).subscribe
                    (new CustomFullObserver<Boolean>() {
                      @Override
                      public void onError(Throwable e) {
                        LOG.error("Error setting the runfile status to UPLOADED.", e);
                      }
                    });

                return uploadResult;
              });
        })
        .flatMap(uploadResult -> Observable.just(new SyncProgress(scribe,
            SyncProgress.State.FILE_UPLOAD)))
        .doOnComplete(() -> {
          // Runs only when every upload succeeded, and before downstream completion; an upload
          // error skips it, so nothing is erased. Nothing here waits for the status read or the
          // erase started below, and their errors are only logged.
          LOG.info("Upload complete.");
          if (shouldDeleteFiles()) {
            LOG.info("Read status of device with name {}" +
                " in order to choose the most " +
                "suitable way of erasing files", mRunscribeDevice.getName());
            //first read the status so that we know how many
            //files are on the device.
            mRunscribeDevice.readStatus().subscribe(new
                CustomFullObserver<StatusResponse>() {
                  @Override
                  public void onNext(StatusResponse status) {
                    // A blocking lookup on the thread that delivers the status.
                    UserDevice userDevice = new UserDeviceDAO().
                        findUserDevice(mRunscribeDevice.getAddress()).blockingFirst();

                    //if protocol version is above or equal to 1.10
                    //use all files, else only marked files
                    int realFilesCount;
                    if (userDevice.getProtocol()
                        .isAtLeast("1.10")) {
                      realFilesCount = status.getFileCountAll();
                    } else {
                      realFilesCount = status.getFileCount();
                    }

                    LOG.info("Found {} files on device. Flash used: {}%",
                        realFilesCount,
                        status.getFlashUsedPercent());

                    // This voltage limit depends on battery type and hardware version, and it only
                    // decides whether chip erase is allowed.
                    int minBatteryVoltageForErasing
                        = UserDevice.getMinBatteryVoltageForErasing(
                        mRunscribeDevice.getBatteryType(),
                        mRunscribeDevice.getHardwareVersion()
                    );

                    boolean deviceHasEnoughBattery =
                        mRunscribeDevice.hasMinBatteryVoltage
                            (minBatteryVoltageForErasing);

                    // Marked erase is the default. Every path below still calls eraseFiles; only
                    // the type changes.
                    EraseFilesCommand.EraseType eraseType = EraseFilesCommand.EraseType
                        .MARKED_ERASE;
                    boolean needToMarkedErase = false;

                    ConfigurationManager cm = ConfigurationManager.getInstance();
                    int clearFlashThresholdFileCount = cm.getClearFlashThresholdFileCount();
                    int clearFlashThresholdFlashFree = cm.getClearFlashThresholdFlashFree();

                    // Example: with thresholds of 50 files and 10% free, a device with 55 files
                    // and 30% free takes this branch. With enough battery it gets a chip erase;
                    // otherwise it falls back to marked erase, and needToMarkedErase records that
                    // fallback.
                    if (realFilesCount >= clearFlashThresholdFileCount ||
                        status.getFlashFreePercent() <= clearFlashThresholdFlashFree) {
                      //too many files or too little free space:
                      //erase ALL files using 'chip erase' operation
                      //if the battery allows it
                      if (deviceHasEnoughBattery) {
                        eraseType = EraseFilesCommand
                            .EraseType.CHIP_ERASE;
                        LOG.info("Chip erase is going to be performed");
                        needToMarkedErase = false;
                      } else {
                        needToMarkedErase = true;
                      }
                    } else {
                      LOG.info("Marked erase is going to be performed");
                      needToMarkedErase = false;
                    }

                    if (needToMarkedErase) {
                      LOG.warn("Marked erase is going to be performed due to low battery");
                    }

                    // Continuing the example, 55 files and 30% free stay below the fixed limits of
                    // 63 files and 1% free, so the charge check below runs. At 63 files the device
                    // goes into the full set and that check is skipped.
                    if (needToMarkedErase && (realFilesCount >= 63
                        || status.getFlashFreePercent() <= 1)) {
                      //chip erase is needed but the battery
                      //does not allow it and the device is full
                      LOG.warn("Device {} is full ({} files and " +
                              "{}%% free) and it cannot be" +
                              " cleared due to a low battery" +
                              " ({} mV)",
                          userDevice.getName(),
                          status.getFileCount(),
                          status.getFlashFreePercent(),
                          mRunscribeDevice.getBatteryVoltage());
                      //remember the device name in the set of
                      //full devices with low battery
                      SharedPreferences preferences = RunscribeApp
                          .getSessionPreferences(mContext);

                      // A copy is changed because the set returned by getStringSet must not be
                      // modified in place, and apply writes it asynchronously. Entries are names,
                      // so adding a name that is already present changes nothing.
                      Set<String> devices = new HashSet<String>(
                          preferences.getStringSet("scribe.prefs.full_devices_with_low_battery", new HashSet<String>()));
                      devices.add(userDevice.getName());
                      preferences.edit().putStringSet("scribe.prefs.full_devices_with_low_battery", devices).apply();

                    } else {
                      // This charge threshold is separate from the erase voltage limit above; it
                      // only decides whether the device is listed as low on battery.
                      int minBatteryChargeThreshold = UserDevice
                          .getMinBatteryChargeThreshold(
                              mRunscribeDevice.getBatteryType(),
                              mRunscribeDevice.getHardwareVersion()
                          );

                      //check if the battery voltage is almost low
                      boolean hasEnoughChargeAfterSync =
                          mRunscribeDevice.
                              isBatteryLevelAbove(
                                  minBatteryChargeThreshold);
                      if (!hasEnoughChargeAfterSync) {
                        //remember the device name in the set of
                        //low battery devices
                        LOG.info("Found a device with name {} that has low battery voltage after the sync.",
                            userDevice.getName());

                        SharedPreferences preferences = RunscribeApp
                            .getSessionPreferences(mContext);

                        Set<String> deviceList = new HashSet<String>(
                            preferences.getStringSet(
                                "scribe.prefs.low_battery_devices", new HashSet<String>()));

                        deviceList.add(userDevice.getName());
                        preferences.edit().putStringSet(
                            "scribe.prefs.low_battery_devices", deviceList).apply();
                      }
                    }

                    // Erasing runs in every case, chip or marked, after the lists are updated;
                    // failures are only logged.
                    mRunscribeDevice.eraseFiles(eraseType, 1)
                        .subscribe(new CustomFullObserver<EraseFilesResponse>() {
                          @Override
                          public void onError(Throwable e) {
                            LOG.error("Could not erase files off the device", e);
                          }
                        });
                  }

                  @Override
                  public void onError(Throwable e) {
                    LOG.error("Error reading device status. Files will not be erased", e);
                  }
                });
          } else {
            LOG.info("Not erasing files due to setting.");
          }
        });
  }
}
