/*
 * Builds a support archive from the app's log directory plus three generated reports, and hands
 * back the archive path. The public Observable reads the stored devices and builds one ordered map
 * per device, from a live status read when the device is connected and from stored values
 * otherwise. A shared counter, advanced by the loop and by asynchronous observer callbacks,
 * decides when every device has been handled. At that point the private zipAppLogs writes device,
 * profile/device JSON and logcat files into log-zip, removes older zips, builds the archive and
 * deletes the three temporary files.
 */
package com.fendador.runscribe.util;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import android.content.Context;
import android.os.Build;

import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.Session;
import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.dao.UserProfileDAO;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.runscribe.rest.model.UserProfile;
import com.fendador.runscribe.service.RunscribeService;
import com.fendador.scribesdk.CustomFullObserver;
import com.fendador.scribesdk.command.StatusResponse;
import com.fendador.scribesdk.model.ScribeDevice;

import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static helpers and a logger, so there is no per-instance state to set up.
 */
public class ZipLogsHelper {
    private static final Logger LOG = LoggerFactory.getLogger(ZipLogsHelper.class);

    /**
     * Lets the subscription code, which runs inside anonymous classes, log through the same class
     * logger.
     */
    static Logger getLog() { return LOG; }

    /**
     * Thin forwarder to getDeviceMap; the raw Map return type is what the observer callbacks add
     * to the shared list.
     */
    static Map buildDeviceMap(Context context, StatusResponse status, UserDevice device) {
        return getDeviceMap(context, status, device);
    }

    /**
     * Forwards to the private list-taking zipAppLogs overload and returns its result, either an
     * archive path or null when zipping failed.
     */
    static String zipLogsForDevices(Context context, List<Map<String, Object>> deviceMaps) {
        return zipAppLogs(context, deviceMaps);
    }

    /**
     * A LinkedHashMap keeps insertion order, so Gson writes the keys in the order they are put
     * here.
     */
    private static Map<String, Object> getDeviceMap(Context context, StatusResponse status, UserDevice device) {
        Map<String, Object> deviceMap = new LinkedHashMap<>();
        deviceMap.put("Name", device.getName());
        deviceMap.put("FW version", device.getFirmwareVersion());
        deviceMap.put("HW version", device.getHardwareVersion());
        deviceMap.put("Serial number", device.getSerialNumber());
        deviceMap.put("LED Color", LedColorUtils.getColorName(context, device.getLedColor()));
        // Only 0 maps to Heel or Left; any other stored value, such as 1 or 2, gives Laces or
        // Right.
        deviceMap.put("Location", device.getMountLocation() == 0 ? "Heel" : "Laces");
        deviceMap.put("Side", device.getMountFoot() == 0 ? "Left" : "Right");
        // A non-null status means a live read succeeded; otherwise stored battery and storage
        // values are used, and the file count is reported as 0 because it is only known from a
        // live status.
        if (status != null) {
            // The double percent sign prints a literal percent, so 87 becomes "87%", with digits
            // formatted by the default locale.
            deviceMap.put("Battery", String.format(Locale.getDefault(), "%d%%", status.getBatteryPercent()));
            deviceMap.put("Storage Used", String.format(Locale.getDefault(), "%d%%", status.getFlashUsedPercent()));
            deviceMap.put("Number of Files", status.getFileCount());
        } else {
            deviceMap.put("Battery", String.format(Locale.getDefault(), "%d%%", device.getBatteryLevel()));
            deviceMap.put("Storage Used", String.format(Locale.getDefault(), "%d%%", device.getStorageUsed()));
            deviceMap.put("Number of Files", 0);
        }
        // The preference key is per serial number; when nothing is stored, getLong returns 0 and
        // the Date is the epoch start.
        String lastSyncTimePrefsKey = String.format("scribe.prefs.last_sync_time_%s", device.getSerialNumber());
        long lastSyncTime = RunscribeApp.getGlobalPreferences(context).getLong(lastSyncTimePrefsKey, 0);
        deviceMap.put("Last Sync Time", new Date(lastSyncTime));
        return deviceMap;
    }

    /**
     * Scans the public fields of VERSION_CODES by reflection and appends the name of every field
     * whose value equals the running SDK level, for example " : P : sdk=28" on API 28.
     */
    private static String getOSVersion() {
        StringBuilder builder = new StringBuilder();
        builder.append("android : ").append(Build.VERSION.RELEASE);

        Field[] fields = Build.VERSION_CODES.class.getFields();
        for (Field field : fields) {
            String fieldName = field.getName();
            int fieldValue = -1;

            try {
                // The fields are static, so the object passed to getInt is ignored; a field that
                // cannot be read as an int throws, is printed, and keeps -1, which never equals a
                // real SDK level.
                fieldValue = field.getInt(new Object());
            } catch (IllegalArgumentException | IllegalAccessException | NullPointerException e) {
                e.printStackTrace();
            }

            if (fieldValue == Build.VERSION.SDK_INT) {
                builder.append(" : ").append(fieldName).append(" : ");
                builder.append("sdk=").append(fieldValue);
            }
        }
        return builder.toString();
    }

    /**
     * Returns a plain text block with no trailing newline; the caller prints it first in
     * device.log.
     */
    private static String readSysInfo() {
        String sysinfo = "Debug-infos:";
        sysinfo += "\n Runscribe VersionCode: 315";
        sysinfo += "\n Runscribe VersionName: 2.4.7";

        sysinfo += "\n " + getOSVersion();
        sysinfo += "\n OS API Level: " + Build.VERSION.SDK_INT;
        sysinfo += "\n Device: " + Build.DEVICE;
        sysinfo += "\n Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")";

        return sysinfo;
    }

    /**
     * Deletes only files ending in .zip inside log-zip; the text reports written there are left
     * for the caller to delete.
     */
    private static void removePreviousZipFiles(Context context) {
        File zipDir = new File(context.getFilesDir() + "/log-zip");
        if (zipDir.exists()) {
            File[] zipFiles = zipDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File file, String name) {
                    return name.endsWith(".zip");
                }
            });
            for (File file : zipFiles) {
                file.delete();
            }
        }
    }

    /**
     * Writes each listed file into a new archive at zipFile, replacing any existing file with that
     * name.
     */
    public static void zip(String[] files, String zipFile) throws IOException {
        final int BUFFER = 2048;

        try (FileOutputStream dest = new FileOutputStream(zipFile);
             ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest))) {
            byte data[] = new byte[BUFFER];

            for (String file : files) {
                LOG.info("Adding: {}", file);
                try (FileInputStream fi = new FileInputStream(file);
                     BufferedInputStream origin = new BufferedInputStream(fi, BUFFER)) {
                    // Entry names keep only the part after the last slash, so a path ending in
                    // /log/app.log becomes app.log; two inputs with the same base name make
                    // putNextEntry throw and abort the whole archive.
                    ZipEntry entry = new ZipEntry(file.substring(file.lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;

                    // Copies in chunks of up to 2048 bytes; read may return fewer bytes than that,
                    // and only count bytes are written, until it returns -1 at end of file.
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                }
            }
            // Closing writes the archive's central directory; the later close by
            // try-with-resources finds the stream already closed.
            out.close();
        }
    }

    /**
     * Emits exactly one value, the archive path, then completes, or signals an error when the
     * archive could not be built. Subscribing blocks on the device and profile queries, so it
     * should be subscribed to off the main thread.
     */
    public static Observable<String> zipAppLogs(final Context context, final RunscribeService runscribeService) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(final ObservableEmitter<String> emitter) throws Exception {
                // Waits for the full device list, since its size is the target the counter must
                // reach.
                List<UserDevice> userDevices = new UserDeviceDAO().listUserDevices().toList().blockingGet();
                final Integer totalNumberDevices = userDevices.size();
                // A one-element array lets the anonymous callbacks change the count, and the same
                // array serves as the lock in those callbacks.
                final Integer[] devicesInfoRetrieved = {0};
                final List<Map<String, Object>> deviceMaps = new ArrayList<>();
                // With no devices the counter could never reach the total, so the archive is built
                // at once with an empty device list.
                if (userDevices.size() == 0) {
                    String zipFileName = zipLogsForDevices(context, deviceMaps);
                    if (zipFileName == null) {
                        emitter.onError(new Throwable("Generate zip file name is null"));
                    } else {
                        emitter.onNext(zipFileName);
                        emitter.onComplete();
                    }
                    return;
                }
                for (final UserDevice userDevice : userDevices) {
                    final String address = userDevice.getAddress();
                    // A device without an address is counted but gets no map, so it is absent from
                    // the JSON; if it is the last one counted it still triggers the archive.
                    if (address == null) {
                        devicesInfoRetrieved[0]++;
                        // Both sides are boxed Integers, so equals compares their values rather
                        // than object identity.
                        if (devicesInfoRetrieved[0].equals(totalNumberDevices)) {
                            String zipFileName = zipLogsForDevices(context, deviceMaps);
                            if (zipFileName == null) {
                                emitter.onError(new Throwable("Generate zip file name is null"));
                            } else {
                                emitter.onNext(zipFileName);
                                emitter.onComplete();
                            }
                        }
                        continue;
                    }

                    // A device that is not connected gets a map built from its stored values
                    // without attempting a connection.
                    if (!runscribeService.isConnected(address)) {
                        getLog().warn("Device {} is not ready. Using local status", userDevice.getSerialNumber());
                        devicesInfoRetrieved[0]++;
                        deviceMaps.add(buildDeviceMap(context, null, userDevice));
                        if (devicesInfoRetrieved[0].equals(totalNumberDevices)) {
                            String zipFileName = zipLogsForDevices(context, deviceMaps);
                            if (zipFileName == null) {
                                emitter.onError(new Throwable("Generate zip file name is null"));
                            } else {
                                emitter.onNext(zipFileName);
                                emitter.onComplete();
                            }
                        }
                        continue;
                    }

                    // Connects with a timeout argument of 5000, then reads the device status; the
                    // result arrives later in one of the two callbacks, after this loop may
                    // already have finished.
                    runscribeService.connect(address, 5000L)
                            .flatMap(ScribeDevice::readStatus)
                            .subscribe(new CustomFullObserver<StatusResponse>() {
                        @Override
                        public void onNext(StatusResponse statusResponse) {
                            // The callbacks may run on other threads, so the increment, the list
                            // addition and the completion check are done together under the lock.
                            synchronized (devicesInfoRetrieved) {
                                devicesInfoRetrieved[0]++;

                                deviceMaps.add(buildDeviceMap(context, statusResponse, userDevice));

                                // Whichever path brings the count to the total builds the archive;
                                // with three devices, one with no address, one offline and one
                                // connected, the count reaches 3 here when the status read
                                // returns.
                                if (devicesInfoRetrieved[0].equals(totalNumberDevices)) {
                                    String zipFileName = zipLogsForDevices(context, deviceMaps);
                                    if (zipFileName == null) {
                                        emitter.onError(new Throwable("Generate zip file name is null"));
                                    } else {
                                        emitter.onNext(zipFileName);
                                        emitter.onComplete();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            synchronized (devicesInfoRetrieved) {
                                devicesInfoRetrieved[0]++;

                                deviceMaps.add(buildDeviceMap(context, null, userDevice));

                                if (devicesInfoRetrieved[0].equals(totalNumberDevices)) {
                                    String zipFileName = zipLogsForDevices(context, deviceMaps);
                                    if (zipFileName == null) {
                                        emitter.onError(new Throwable("Generate zip file name is null"));
                                    } else {
                                        emitter.onNext(zipFileName);
                                        emitter.onComplete();
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Collects absolute paths of every file currently in the log directory, then appends each
     * generated report only after it is written successfully.
     */
    private static String zipAppLogs(Context context, List<Map<String, Object>> deviceMaps) {
        File log = new File(context.getFilesDir() + "/log");
        List<String> fileList = new ArrayList<>();
        for (File f : log.listFiles()) {
            fileList.add(f.getAbsolutePath());
        }

        // mkdir creates a single level, which is enough because the app files directory already
        // exists.
        File log_out_dir = new File(context.getFilesDir() + "/log-zip");
        if (!log_out_dir.exists()) {
            log_out_dir.mkdir();
        }
        String filename = log_out_dir.toString() +"/device.log";

        LOG.info("Going to write android device info to {}", filename);

        // Any failure here is logged and device.log is left out of the archive, but the other
        // reports and the archive are still produced.
        try {
            PrintWriter pw = new PrintWriter(filename);
            pw.print(readSysInfo());

            pw.println("Output Log: Report Tool");
            DateFormat df = DateFormat.getDateTimeInstance();
            pw.println("Date: " + df.format(Calendar.getInstance().getTime()));
            pw.println("");

            pw.println(" --------------------------------");

            pw.println("ANDROID");
            pw.println("Manufacturer: " + Build.MANUFACTURER);
            pw.println("Model: " + Build.MODEL);
            pw.println("Product: " + Build.PRODUCT);
            pw.println("Device: " + Build.DEVICE);
            pw.println("Serial: " + Build.SERIAL);
            pw.println("BootLoader: " + Build.BOOTLOADER);
            pw.println("Build ID: " + Build.FINGERPRINT);
            pw.println("OS: " + Build.VERSION.RELEASE);
            pw.println("OS API Level: " + Build.VERSION.SDK_INT);
            pw.println("");

            pw.println("----------------------------------");

            pw.println("RUNSCRIBE ");
            pw.println("VersionName: 2.4.7");
            pw.println("VersionCode: 315");

            pw.println("");
            pw.flush();
            pw.close();
            fileList.add(filename);
        } catch (Exception e) {
            LOG.error("Error when gathering log file information", e);
        }

        // also add profile information to json file
        String profileinfo_filename = log_out_dir.toString() +"/config.log";
        LOG.info("Going to write profile and associated devices info to {}", profileinfo_filename);

        // Waits for the selected user's profile; its first and last name are also used to name the
        // archive.
        String selfUserId = Session.get().getSelectedUser().getUserId();
        UserProfile userProfile = new UserProfileDAO().findUserProfile(selfUserId).blockingFirst();

        // user profile information
        Map<String, Object> profileMap = new LinkedHashMap<>();
        profileMap.put("Name", String.format("%s %s", userProfile.firstName, userProfile.lastName));
        profileMap.put("Email", RunscribeApp.getGlobalPreferences(context).getString("scribe.prefs.email_addr", ""));
        profileMap.put("Units", userProfile.units);
        profileMap.put("Gender", userProfile.gender);
        profileMap.put("Weight", userProfile.weightKg);
        profileMap.put("Height", userProfile.heightCm);

        // The JSON has two top-level keys: Profile, holding the user fields, and Devices, holding
        // the list of per-device maps built earlier.
        Map<String, Object> rootMap = new LinkedHashMap<>();
        rootMap.put("Profile", profileMap);
        rootMap.put("Devices", deviceMaps);
        String json_str = new GsonBuilder()
                .setPrettyPrinting()
                .create()
                .toJson(rootMap);

        try {
            PrintWriter pws = new PrintWriter(profileinfo_filename);
            pws.print(json_str);
            pws.flush();
            pws.close();
            fileList.add(profileinfo_filename);
        } catch (Exception e) {
            LOG.error("Error writing profile and associated devices information to a file", e);
        }

        String logcat_filename = log_out_dir.toString() +"/logcat.log";
        LOG.info("Going to write logcat output to {}", logcat_filename);

        try {
            PrintWriter writer = new PrintWriter(logcat_filename);
            // The -d flag makes logcat dump the current buffer and exit, so the read loop below
            // ends; threadtime adds date, time, process and thread ids to each line.
            Process process = Runtime.getRuntime().exec("logcat -d -v threadtime");

            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                writer.println(line);
            }
            writer.flush();
            writer.close();
            fileList.add(logcat_filename);
        } catch (IOException e) {
            LOG.error("Error when trying to read logcat file", e);
        }

        // Old archives are removed before the new one is written, so only the newest archive
        // remains in log-zip.
        removePreviousZipFiles(context);
        // The archive is named firstName-lastName_ followed by the time in the pattern
        // MM.dd.yyyy_HH.mm.ss_a, using the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("MM.dd.yyyy_HH.mm.ss_a", Locale.getDefault());
        String filenamePrefix = String.format("%s-%s_%s",
                userProfile.firstName, userProfile.lastName, sdf.format(new Date()));
        String zipFileName = String.format("%s/%s.zip",
                log_out_dir.toString(), filenamePrefix);
        try {
            LOG.info("Zipping the log files");
            // When zipping fails, the returned null is turned into onError by the Observable.
            zip(fileList.toArray(new String[fileList.size()]), zipFileName);
        } catch (Exception e) {
            LOG.error("Error when zipping log files", e);
            zipFileName = null;
        }

        // The three temporary reports are deleted whether or not zipping succeeded; files in the
        // log directory are left in place.
        new File(logcat_filename).delete();
        new File(filename).delete();
        new File(profileinfo_filename).delete();

        return zipFileName;
    }
}
