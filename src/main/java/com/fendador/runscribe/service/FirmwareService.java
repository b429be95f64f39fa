/*
 * Keeps one checked firmware image on disk for each hardware version, with its metadata stored as
 * JSON in the global preferences, and refreshes both from the server. getLatestFirmware and
 * updateCachedFirmwares fetch the server's firmware list and hand each hardware version to
 * downloadIfNewer. That method compares the server entry with what readCachedFirmwareInfo returns;
 * on any version difference it downloads the image, checks its size and CRC32, and passes the
 * bytes to saveImageAndUpdateCache. readCachedFirmwareInfo checks the stored file again on each
 * read and, if the check fails, clears the entry and emits a blank instance. Every reader and
 * writer builds its preference key with getFirmwareKey.
 */
package com.fendador.runscribe.service;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;

import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.model.FirmwareInfo;
import com.fendador.runscribe.rest.RunscribeApiService;
import com.fendador.runscribe.rest.model.LatestFirmwaresResult;
import com.fendador.runscribe.util.ISO8601;
import com.fendador.scribesdk.Constants;
import com.fendador.scribesdk.model.HardwareVersion;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.CRC32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.reactivex.schedulers.Schedulers;

/**
 * Responsible for checking latest firmware versions on the server, downloading them
 * if necessary, and caching the most recent known copy.
 */
public class FirmwareService {

    private static final Logger LOG = LoggerFactory.getLogger(FirmwareService.class);

    /**
     * Lower bound in bytes for both downloaded and cached images; an image of 61439 bytes is
     * rejected in downloadIfNewer and wiped in readCachedFirmwareInfo.
     */
    private static final long FIRMWARE_MIN_FILESIZE_BYTES = 61440L;

    private final Context mContext;
    /**
     * Supplies both the firmware list request and the image download; the context is used for the
     * private firmware directory and for preferences.
     */
    private final RunscribeApiService mApiService;


    public FirmwareService(Context context, RunscribeApiService apiService) {
        mContext = context;
        mApiService = apiService;

    }

    /**
     * Emits the firmware info for one hardware version, using the server when it answers and the
     * cache otherwise. The three-argument flatMap maps the response, an error and completion
     * separately, so a failed list request is logged and replaced by the cached info instead of
     * reaching the subscriber. Errors raised later inside downloadIfNewer's download still
     * propagate.
     */
    public Observable<FirmwareInfo> getLatestFirmware(final HardwareVersion hwVersion) {
        return mApiService
                .checkLatestFirmwares()
                .subscribeOn(Schedulers.io())
                .flatMap(response -> {
                    LatestFirmwaresResult firmwaresResult = response.body();
                    if (firmwaresResult != null) {
                        return downloadIfNewer(firmwaresResult, hwVersion);
                    } else {
                        // A response with no body, such as a non-2xx reply, falls back to the
                        // cache just like a network error.
                        return readCachedFirmwareInfo(hwVersion);
                    }
                }, err -> {
                    LOG.warn("Unable to retrieve latest firmware version from the server.", err);
                    return readCachedFirmwareInfo(hwVersion);
                }, () -> Observable.<FirmwareInfo>empty());
    }

    /**
     * Refreshes the cache for the four versions listed below, emitting one FirmwareInfo per
     * version as the merged streams finish. Unlike getLatestFirmware, a missing body becomes an
     * error, and a failed list request is not caught here.
     */
    public Observable<FirmwareInfo> updateCachedFirmwares() {
        return mApiService
                .checkLatestFirmwares()
                .subscribeOn(Schedulers.io())
                .flatMap(response -> {
                    LatestFirmwaresResult firmwaresResult = response.body();
                    if (firmwaresResult == null) {
                        return Observable.<FirmwareInfo>error(new IOException("Latest firmwares result is null"));
                    }
                    return Observable.merge(
                            downloadIfNewer(firmwaresResult, HardwareVersion.SCRIBE_HW_V1_0),
                            downloadIfNewer(firmwaresResult, HardwareVersion.SCRIBE_HW_V2_0),
                            downloadIfNewer(firmwaresResult, HardwareVersion.SCRIBE_HW_V3_0),
                            downloadIfNewer(firmwaresResult, HardwareVersion.SCRIBE_HW_V4_0)
                    );
                });
    }

    /**
     * Runs inside a flatMap on an io thread, so blockingFirst blocks that thread only.
     * readCachedFirmwareInfo emits one value in each branch that returns normally, so
     * localFirmwareInfo is either the stored info or a blank instance.
     */
    private Observable<FirmwareInfo> downloadIfNewer(LatestFirmwaresResult latestFirmwares, HardwareVersion version) {
        LatestFirmwaresResult.LatestFirmwareInfo newFirmwareInfo = latestFirmwares.getLatestFirmwareInfo(version);
        final FirmwareInfo localFirmwareInfo = readCachedFirmwareInfo(version).blockingFirst();

        if (newFirmwareInfo == null || newFirmwareInfo.getVersion() == null) {
            LOG.warn("Something wrong with server firmware for v{} HW. Using a cached one.",
                    version.getVersion());
            // With no usable server entry, the cached value (possibly blank) is returned as is.
            return Observable.just(localFirmwareInfo);
        }

        // readISODate gives null when the server timestamp can't be parsed, so the date may be
        // null here.
        final FirmwareInfo serverFirmwareInfo = new FirmwareInfo(newFirmwareInfo.getVersion(),
                readISODate(newFirmwareInfo.getUpdatedAt()), version);

        // Expected size and CRC are stored with the info so that readCachedFirmwareInfo can check
        // the file again on later reads.
        serverFirmwareInfo.setExpectedFileSize(newFirmwareInfo.getFilesize());
        serverFirmwareInfo.setExpectedCrc(newFirmwareInfo.getCrc());

        // Only equality keeps the cached copy; any other difference, whichever version is higher,
        // goes on to a download.
        if (serverFirmwareInfo.isVersionEqual(localFirmwareInfo)) {
            LOG.info("Client has sufficient firmware version for v{} hardware. Using it (cached).",
                    version.getVersion());
            return Observable.just(localFirmwareInfo);
        } else {
            LOG.info("Server version {} is newer than the cached version {} for v{} hardware. Attempting server image download.",
                    serverFirmwareInfo, localFirmwareInfo, version.getVersion());
            try {
                // The server provides a fully-qualified image URL; only its path is passed to the API.
                URL fullPath = new URL(newFirmwareInfo.getLocation());
                LOG.info(Constants.LoggingMarker.NETWORK, "Downloading firmware using path {}", fullPath.getPath());
                // The download is lazy: nothing is fetched until the returned Observable is
                // subscribed.
                Observable<FirmwareInfo> download = mApiService
                        .downloadFirmware(fullPath.getPath())
                        .subscribeOn(Schedulers.io())
                        .flatMap(response -> {
                            if (response.body() == null) {
                                return Observable.<FirmwareInfo>error(new IOException("Firmware data is null"));
                            } else {
                                byte[] firmwareData = response.body().source().readByteArray();

                                // Checks run in order: exact server size when given, then the
                                // minimum size, then CRC32 when given. The first failure becomes
                                // an error and nothing is written to disk.
                                if (newFirmwareInfo.getFilesize() != null && firmwareData.length != newFirmwareInfo.getFilesize()) {
                                    return Observable.<FirmwareInfo>error(new IOException(
                                            String.format("The firmware image size of %d Kb is not equal to server specified filesize of %d Kb.",
                                                    firmwareData.length,
                                                    newFirmwareInfo.getFilesize())));
                                }

                                if (firmwareData.length < FIRMWARE_MIN_FILESIZE_BYTES) {
                                    return Observable.<FirmwareInfo>error(new IOException(
                                            String.format("The firmware file size (%d Kb) is less than %d Kb",
                                                    firmwareData.length,
                                                    FIRMWARE_MIN_FILESIZE_BYTES)));
                                }

                                if (newFirmwareInfo.getCrc() != null) {
                                    CRC32 crc = new CRC32();
                                    crc.update(firmwareData);
                                    long actualCrc32 = crc.getValue();
                                    // CRC32.getValue yields an unsigned 32-bit value in a long,
                                    // compared with the server's CRC after unboxing.
                                    if (actualCrc32 != newFirmwareInfo.getCrc()) {
                                        return Observable.<FirmwareInfo>error(new IOException(
                                                String.format("The firmware crc of %d is not equal to server specified crc of %d",
                                                actualCrc32,
                                                newFirmwareInfo.getCrc())));
                                    }
                                }

                                try {
                                    // The metadata is saved only after every check has passed, so
                                    // the stored JSON always points to an image that passed them
                                    // at download time.
                                    saveImageAndUpdateCache(serverFirmwareInfo, firmwareData, version);
                                    return Observable.just(serverFirmwareInfo);
                                } catch (IOException ioErr) {
                                    LOG.error("Error saving firmware image to disk.", ioErr);
                                    return Observable.<FirmwareInfo>error(ioErr);
                                }
                            }
                        });

                return download;
            } catch (MalformedURLException err) {
                LOG.error("Unable to parse download URL for firmware image.", err);
                // A malformed URL fails only this hardware version's stream; in
                // updateCachedFirmwares the merge then ends with this error.
                return Observable.error(err);
            }
        }
    }

    /**
     * Writes the image to a new uniquely named file in the private FIRMWARES directory, then
     * records its path in newFirmwareInfo and stores that object as JSON under the version's key.
     * Throws IOException if the file can't be created or written.
     */
    private void saveImageAndUpdateCache(FirmwareInfo newFirmwareInfo, byte[] firmwareData, HardwareVersion version) throws IOException {
        LOG.info("Saving the image and updating the cache");
        File firmwaresDir = mContext.getDir("FIRMWARES", Context.MODE_PRIVATE);
        File outFile = File.createTempFile("firmware", "", firmwaresDir);
        LOG.info("Saving firmware image to output file {}", outFile.getPath());

        try (FileOutputStream outStream = new FileOutputStream(outFile)) {
            outStream.write(firmwareData);
            outStream.flush();
        } catch (IOException err) {
            // Removes the partial file so that a failed write leaves no orphan image; the
            // preferences are still untouched at this point.
            outFile.delete();
            throw err;
        }

        LOG.info("Image written to disk. Updating preferences with latest firmware information. File size is {}",
                outFile.length());

        newFirmwareInfo.setFilePath(outFile.getPath());

        Gson mapper = new Gson();
        String newFirmwareJson = mapper.toJson(newFirmwareInfo);
        // The old entry is read before it is overwritten, so its file can be removed afterwards.
        FirmwareInfo oldFirmwareInfo = getStoredFirmwareInfo(mContext, version);
        SharedPreferences.Editor editor = RunscribeApp.getGlobalPreferences(mContext).edit();
        editor.putString(getFirmwareKey(version), newFirmwareJson);
        // apply() persists in the background; the in-memory preferences show the new JSON
        // immediately.
        editor.apply();
        // The old image is deleted only if it had a path, that path is not the new file, and its
        // version string differs. When the versions match, the old file stays on disk.
        if (oldFirmwareInfo != null && !TextUtils.isEmpty(oldFirmwareInfo.getFilePath())
                && !oldFirmwareInfo.getFilePath().equals(outFile.getPath())
                && !TextUtils.equals(oldFirmwareInfo.getVersion(), newFirmwareInfo.getVersion())) {
            new File(oldFirmwareInfo.getFilePath()).delete();
        }
    }

    /**
     * Emits exactly one value on an io thread: either the stored info, after its file has passed
     * the checks, or a blank instance for the version. Any failed check clears the stored entry
     * and deletes its file through clearCachedFirmwareInfo, so the next read starts clean.
     */
    public Observable<FirmwareInfo> readCachedFirmwareInfo(final HardwareVersion version) {
        return Observable.create(new ObservableOnSubscribe<FirmwareInfo>() {
            @Override
            public void subscribe(ObservableEmitter<FirmwareInfo> emitter) throws Exception {
                LOG.info("Read cached firmware info for v{} hardware", version.getVersion());
                FirmwareInfo firmwareInfo = getStoredFirmwareInfo(mContext, version);

                if (firmwareInfo == null || TextUtils.isEmpty(firmwareInfo.getVersion())) {
                    clearCachedFirmwareInfo(mContext, version);
                    emitter.onNext(FirmwareInfo.createBlankInstance(version));
                    emitter.onComplete();
                    return;
                }

                String firmwarePath = firmwareInfo.getFilePath();
                File firmwareFile = new File(firmwarePath);

                boolean sizeOk = true;
                // File.length() returns 0 for a missing file, so a deleted image fails either the
                // expected-size check or the minimum-size check.
                if (firmwareInfo.getExpectedFileSize() != null && firmwareFile.length() != firmwareInfo.getExpectedFileSize()) {
                    LOG.error("The cached firmware size of {} Kb is not equal to expected size of {} Kb.",
                            firmwareFile.length(),
                            firmwareInfo.getExpectedFileSize());
                    sizeOk = false;
                } else if (firmwareFile.length() < FIRMWARE_MIN_FILESIZE_BYTES) {
                    LOG.error("Cached firmware size is less than {} Kb", FIRMWARE_MIN_FILESIZE_BYTES);
                    sizeOk = false;
                }

                if (!sizeOk) {
                    clearCachedFirmwareInfo(mContext, version);
                    emitter.onNext(FirmwareInfo.createBlankInstance(version));
                    emitter.onComplete();
                    return;
                }

                // Without a stored CRC the size checks are the only validation.
                if (firmwareInfo.getExpectedCrc() != null) {
                    boolean crcOk = true;
                    try (InputStream inputStream = new FileInputStream(firmwarePath)) {
                        CRC32 crc = new CRC32();
                        // Reads one byte at a time; CRC32.update(int) uses the low 8 bits of each
                        // value read.
                        for (int i = inputStream.read(); i != -1; i = inputStream.read()) {
                            crc.update(i);
                        }

                        if (crc.getValue() != firmwareInfo.getExpectedCrc()) {
                            LOG.error("The cached firmware crc of {} is not equal to expected crc of {}",
                                    crc.getValue(),
                                    firmwareInfo.getExpectedCrc());
                            crcOk = false;
                        }
                    } catch (IOException err) {
                        LOG.error("Error occurred while reading the cached firmware. ", err);
                        crcOk = false;
                    }

                    if (!crcOk) {
                        clearCachedFirmwareInfo(mContext, version);
                        emitter.onNext(FirmwareInfo.createBlankInstance(version));
                        emitter.onComplete();
                        return;
                    }
                }

                LOG.info("Cached firmware info for v{} hardware: version = {}, timestamp(ms) = {}",
                        version.getVersion(),
                        firmwareInfo.getVersion(),
                        firmwareInfo.getUpdatedTimestamp());
                emitter.onNext(firmwareInfo);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Emits true only when the cached image is newer than the device's firmware, as judged by
     * FirmwareInfo.isNewerThan. The result is delivered on the Android main thread.
     */
    public Observable<Boolean> isFirmwareUpdateAvailable(final String deviceName, final FirmwareInfo deviceFirmwareInfo, final HardwareVersion hwVersion) {
        return readCachedFirmwareInfo(hwVersion).flatMap(cachedFirmwareInfo -> {
            // A cached version string of "0.0" gives false without any comparison against the
            // device.
            if (cachedFirmwareInfo.getVersion().equals("0.0")) {
                LOG.warn("No cached firmware info for v{} hardware", hwVersion.getVersion());
                return Observable.just(false);
            }
            boolean isNewerFirmwareAvailable = cachedFirmwareInfo.isNewerThan(deviceFirmwareInfo);

            if (isNewerFirmwareAvailable) {
                LOG.info("Firmware update is available for device {}", deviceName);
            } else {
                LOG.info("Firmware is up to date for device {}", deviceName);
            }
            return Observable.just(isNewerFirmwareAvailable);
        }).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Returns null when the key is absent, because the default "" makes Gson.fromJson return null;
     * callers treat null as no stored firmware.
     */
    private static FirmwareInfo getStoredFirmwareInfo(Context context, HardwareVersion version) {
        SharedPreferences preferences = RunscribeApp.getGlobalPreferences(context);
        String firmwareJson = preferences.getString(getFirmwareKey(version), "");

        Gson mapper = new Gson();
        return mapper.fromJson(firmwareJson, FirmwareInfo.class);
    }

    /**
     * Converts the server's ISO 8601 timestamp to a Date, logging the failure and returning null
     * if parsing fails.
     */
    private Date readISODate(String timestamp) {
        Date result = null;
        try {
            Calendar updatedDate = ISO8601.toCalendar(timestamp);
            result = updatedDate.getTime();
        } catch (ParseException err) {
            LOG.error("Failed to parse date of latest firmware image.", err);
        }
        return result;
    }

    /**
     * Maps a hardware version to its preference key; for example, SCRIBE_HW_V3_0 gives
     * "scribe.prefs.firmware_info_v3_0". SCRIBE_HW_V1_0 and any version not listed share the
     * "_v1_0" key.
     */
    private static String getFirmwareKey(HardwareVersion version) {
        String prefsKey = "scribe.prefs.firmware_info";
        if (version == HardwareVersion.SCRIBE_HW_V4_0) {
            prefsKey += "_v4_0";
        } else if (version == HardwareVersion.SCRIBE_HW_V3_0) {
            prefsKey += "_v3_0";
        } else if (version == HardwareVersion.SCRIBE_HW_V2_0) {
            prefsKey += "_v2_0";
        } else if (version == HardwareVersion.SCRIBE_HW_V1_5) {
            prefsKey += "_v1_5";
        } else {
            prefsKey += "_v1_0";
        }
        return prefsKey;
    }

    /**
     * Static so that it can be called without a service instance. With no stored entry it does
     * nothing; otherwise it deletes the image file if it exists and then removes the preference
     * key.
     */
    public static void clearCachedFirmwareInfo(Context context, HardwareVersion version) {
        FirmwareInfo firmwareInfo = getStoredFirmwareInfo(context, version);
        if (firmwareInfo == null) {
            return;
        }

        // Delete any existing firmware files.
        String firmwarePath = firmwareInfo.getFilePath();

        if (!TextUtils.isEmpty(firmwarePath)) {
            File firmwareFile = new File(firmwarePath);
            if (firmwareFile.exists()) {
                if (firmwareFile.delete()) {
                    LOG.info("Saved firmware has been deleted.");
                } else {
                    LOG.warn("Firmware file path was saved, but could not be deleted.");
                }
            }
        }

        SharedPreferences.Editor editor = RunscribeApp.getGlobalPreferences(context).edit();
        // The key is removed even if the file could not be deleted, so the entry is dropped either
        // way.
        editor.remove(getFirmwareKey(version));
        editor.apply();
        LOG.info("Firmware prefs cleared.");
    }

}
