/*
 * Keeps the launcher's app shortcuts in line with login, the user's devices and the recording
 * state. updateShortcutItems is the entry point: it checks the session, loads the user's devices
 * through UserDeviceDAO, reads recording and travel-mode state from DeviceControlManager, builds a
 * shortcut list and passes it to a private helper that drives the system ShortcutManager. Each
 * shortcut opens HomeActivity with its own ID stored under the SHORTCUT_TYPE extra, which is the
 * only thing telling the actions apart. The helpers need API 25 (N_MR1), and only
 * updateShortcutItems checks the level, so they must be reached through it.
 */
package com.fendador.runscribe.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.fendador.runscribe.R;
import com.fendador.runscribe.Session;
import com.fendador.runscribe.activity.HomeActivity;
import com.fendador.runscribe.btle.DeviceControlManager;
import com.fendador.runscribe.btle.DeviceControlManager.RecordingState;
import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.model.UserDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ShortcutsManager {
    /**
     * Extra key for the chosen action; the ID strings below serve both as ShortcutInfo IDs and as
     * the values stored under this key.
     */
    public static final String SHORTCUT_TYPE = "Shortcut-type";

    public static final String SHORTCUT_START = "Shortcut-Start";
    public static final String SHORTCUT_PAUSE_RESUME = "Shortcut-PauseResume";
    public static final String SHORTCUT_STOP = "Shortcut-Stop";
    public static final String SHORTCUT_LAP = "Shortcut-Lap";
    public static final String SHORTCUT_TRAVEL_MODE = "Shortcut-TravelMode";
    public static final String SHORTCUT_SYNC = "Shortcut-Sync";

    /**
     * NEW_TASK lets the launcher start the activity from outside the app's task, and CLEAR_TOP
     * reuses an existing HomeActivity, clearing activities above it, instead of stacking another
     * copy.
     */
    private static Intent createShortcutIntent(Context context, String type) {
        Intent shortcutIntent = new Intent(Intent.ACTION_VIEW, null, context, HomeActivity.class);
        shortcutIntent.putExtra(SHORTCUT_TYPE, type);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return shortcutIntent;
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    private static ShortcutInfo createSyncShortcutItem(Context context) {
        return new ShortcutInfo.Builder(context, SHORTCUT_SYNC)
                .setShortLabel("Sync")
                .setIcon(Icon.createWithResource(context, R.drawable.ic_sync))
                .setIntent(createShortcutIntent(context, SHORTCUT_SYNC))
                .build();
    }

    /**
     * Besides removing dynamic shortcuts, all six IDs are disabled so copies the user pinned to
     * the home screen are greyed out too, since removing dynamic shortcuts does not remove pinned
     * ones.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    private static void removeAllShortcuts(Context context) {
        final List<String> disabledMessage =
                Arrays.asList(SHORTCUT_START, SHORTCUT_PAUSE_RESUME, SHORTCUT_STOP, SHORTCUT_LAP, SHORTCUT_TRAVEL_MODE, SHORTCUT_SYNC);

        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

        shortcutManager.removeAllDynamicShortcuts();
        shortcutManager.disableShortcuts(disabledMessage);
    }

    /**
     * Pinned shortcuts outlive setDynamicShortcuts, so when any exist the IDs in the new list are
     * enabled and every other known ID disabled; e.g. while recording, with LAP, STOP and
     * PAUSE_RESUME listed, a pinned START or SYNC is disabled. setDynamicShortcuts then replaces
     * the whole dynamic set.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    private static void showShortcuts(Context context, List<ShortcutInfo> shortcuts) {
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

        if (shortcutManager.getPinnedShortcuts().size() > 0) {
            List<String> disabledMessage =
                    new ArrayList<>(Arrays.asList(SHORTCUT_START, SHORTCUT_PAUSE_RESUME, SHORTCUT_STOP, SHORTCUT_LAP, SHORTCUT_TRAVEL_MODE, SHORTCUT_SYNC));
            List<String> enabledMessage = new ArrayList<>();
            String id;

            for (ShortcutInfo shortcut : shortcuts) {
                id = shortcut.getId();

                disabledMessage.remove(id);
                enabledMessage.add(id);
            }

            shortcutManager.disableShortcuts(disabledMessage);
            shortcutManager.enableShortcuts(enabledMessage);
        }

        shortcutManager.setDynamicShortcuts(shortcuts);
    }

    /**
     * Used when the user has devices but none on protocol 2.6 or newer. Sync is enabled explicitly
     * because an earlier removeAllShortcuts call may have disabled it, while pinned recording
     * shortcuts are disabled.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    private static void showSyncShortcutOnly(Context context) {
        List<String> disabledMessage =
                Arrays.asList(SHORTCUT_START, SHORTCUT_PAUSE_RESUME, SHORTCUT_STOP, SHORTCUT_LAP, SHORTCUT_TRAVEL_MODE);
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

        shortcutManager.removeAllDynamicShortcuts();
        shortcutManager.disableShortcuts(disabledMessage);
        shortcutManager.enableShortcuts(Collections.singletonList(SHORTCUT_SYNC));
        shortcutManager.setDynamicShortcuts(Collections.singletonList(createSyncShortcutItem(context)));
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    public static void updateShortcutItems(Context context, boolean travelModeEnabled) {
        // @TargetApi only quiets lint; without this runtime check the ShortcutManager calls below
        // would fail on devices older than API 25.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }

        DeviceControlManager dcm;
        Session s = Session.get();
        UserDeviceDAO userDeviceDAO;
        List<UserDevice> devices;
        boolean showStart = true;
        boolean deviceWithTravelMode = false;
        boolean hasDevice = false;

        if (!s.isAuthenticated()) {
            removeAllShortcuts(context);

            return;
        }

        userDeviceDAO = new UserDeviceDAO();

        // blockingGet waits on the calling thread until the DAO's stream completes, so this method
        // blocks its caller while the device list loads.
        devices = userDeviceDAO.listUserV2Devices().toList().blockingGet();

        for (UserDevice device : devices) {
            // Only devices on protocol 2.6 or newer count toward recording shortcuts, and travel
            // mode is noted only among those devices.
            if (device.getProtocol().isAtLeast("2.6")) {
                hasDevice = true;

                if (device.isTravelModeEnabled()) {
                    deviceWithTravelMode = true;
                }
            }
        }

        // With no qualifying device, users who still have older devices get Sync alone, and users
        // with no devices get nothing.
        if (!hasDevice) {
            if (devices.size() > 0) {
                showSyncShortcutOnly(context);
            } else {
                removeAllShortcuts(context);
            }

            return;
        }

        List<ShortcutInfo> shortcutInfoList = new ArrayList<>();

        dcm = DeviceControlManager.getInstance();

        RecordingState recordingState = dcm.getRecordingState();

        // Recording or paused shows the in-session controls; any other state shows Sync and,
        // outside travel mode, Start.
        if (recordingState == RecordingState.RECORDING ||
                recordingState == RecordingState.PAUSED) {
            showStart = false;
        }

        if (showStart) {
            // When the caller reports travel mode, trust the stored device flags instead of the live manager state
            if (!travelModeEnabled) {
                // A false flag from the caller falls back to DeviceControlManager's current
                // travel-mode state.
                travelModeEnabled = dcm.isTravelModeEnabled();
            } else {
                travelModeEnabled = deviceWithTravelMode;
            }

            shortcutInfoList.add(createSyncShortcutItem(context));

            // In travel mode the list holds only Sync, since Start recording is left out.
            if (!travelModeEnabled) {
                shortcutInfoList.add(
                        new ShortcutInfo.Builder(context, SHORTCUT_START)
                                .setShortLabel("Start recording")
                                .setIcon(Icon.createWithResource(context, R.drawable.ic_rec))
                                .setIntent(createShortcutIntent(context, SHORTCUT_START))
                                .build());
            }
        } else {
            // Lap appears only while actively recording; when paused the list is just Stop and
            // Resume.
            if (recordingState == RecordingState.RECORDING) {
                shortcutInfoList.add(
                        new ShortcutInfo.Builder(context, SHORTCUT_LAP)
                                .setShortLabel("Lap")
                                .setIcon(Icon.createWithResource(context, R.drawable.ic_lap))
                                .setIntent(createShortcutIntent(context, SHORTCUT_LAP))
                                .build());
            }

            shortcutInfoList.add(
                    new ShortcutInfo.Builder(context, SHORTCUT_STOP)
                            .setShortLabel("Stop recording")
                            .setIcon(Icon.createWithResource(context, R.drawable.ic_stop))
                            .setIntent(createShortcutIntent(context, SHORTCUT_STOP))
                            .build());
            // One ID serves both pause and resume: the label follows the current state, but the
            // icon is always the pause icon.
            shortcutInfoList.add(
                    new ShortcutInfo.Builder(context, SHORTCUT_PAUSE_RESUME)
                            .setShortLabel(
                                    recordingState == RecordingState.RECORDING ?
                                            "Pause recording" : "Resume recording")
                            .setIcon(Icon.createWithResource(context, R.drawable.ic_pause))
                            .setIntent(createShortcutIntent(context, SHORTCUT_PAUSE_RESUME))
                            .build());
        }

        showShortcuts(context, shortcutInfoList);
    }
}
