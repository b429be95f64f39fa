package com.fendador.runscribe.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.activity.HomeActivity;
import com.fendador.runscribe.activity.sync.SingleSyncActivity;
import com.fendador.runscribe.dao.RunFileDAO;
import com.fendador.runscribe.model.RunFileStatus;
import com.fendador.runscribe.start.AppHost;
import com.fendador.runscribe.util.ShortcutsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import stubs.pod.PodStandIn;

/** The rules sync rests on: which erase follows a sync, and the errors that offer a retry. */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {

    private static final String ADDRESS = "C4:7A:10:00:00:05";

    private AppHost host;
    private PodStandIn pod;

    @After
    public void close() {
        if (host != null) {
            host.close();
        }
    }

    /** The runner signed in with one pod that holds a run of the given length. */
    private void signInWithOnePod(int runSeconds) throws Exception {
        host = AppHost.start();
        pod = PodStandIn.add(ADDRESS, "0a1b2c3d4e5f6075").run(System.currentTimeMillis() / 1000 - 86400, runSeconds);
        host.server.addScribe("runner@example.com", pod.serial(), ADDRESS, "left", "laces");
        host.launchFromLauncher();
        host.signIn("runner@example.com", "runner-pass");
        host.until("pod connected", 20000, () -> host.service.isConnected(ADDRESS));
    }

    /** SYNC on the dashboard, until the sync screen says it is complete; then back to the dashboard. */
    private void sync() {
        host.tap("sync_button");
        host.current(SingleSyncActivity.class);
        host.until("sync complete", 20000, () -> host.find("Sync complete") != null);
    }

    private void finish() {
        host.tap("finished_button");
        host.until("pod connected", 10000, () -> host.service.isConnected(ADDRESS));
    }


    private int runFiles(RunFileStatus status) {
        return new RunFileDAO().findByDevice(ADDRESS, status).toList().blockingGet().size();
    }

    @Test
    public void theEraseFollowsTheSettingTheThresholdsAndTheBattery() throws Exception {
        signInWithOnePod(600);
        // "delete runs after sync" off: the run stays on the pod
        RunscribeApp.getGlobalPreferences(host.app).edit().putBoolean("scribe.prefs.delete.runs", false).commit();
        sync();
        host.pass(1000);
        assertEquals(-1, pod.lastErase());
        assertEquals(1, pod.files().size());
        assertEquals(1, runFiles(RunFileStatus.UPLOADED));

        // on again, and the pod counts as full at one file: chip erase, the battery allows it
        RunscribeApp.getGlobalPreferences(host.app).edit().putBoolean("scribe.prefs.delete.runs", true).commit();
        host.server.configure("clear_flash_threshold_file_count", 1);
        finish();
        sync();
        host.until("chip erase", 5000, () -> pod.lastErase() == 2);
        assertTrue(pod.files().isEmpty());

        // full again, but the battery is below what an erase needs: marked erase, and the pod's name
        // is kept for the dashboard's low-battery warning
        pod.run(System.currentTimeMillis() / 1000 - 3600, 600).battery(5);
        host.server.configure("min_voltage_erase_v3.0", 3400);
        finish();
        sync();
        host.until("marked erase", 5000, () -> pod.lastErase() == 3);
        assertTrue(pod.files().isEmpty());
        assertEquals(Collections.singleton("left laces"), RunscribeApp.getSessionPreferences(host.app)
                .getStringSet("scribe.prefs.low_battery_devices", null));
    }

    @Test
    public void errorsOfferARetryAndKeepTheRunOnThePod() throws Exception {
        signInWithOnePod(6 * 3600);
        host.server.pauseUploads(true);

        // the link drops as the sync starts
        host.tap("sync_button");
        pod.inRange(false);
        host.until("error dialog", 15000, () -> host.find("Sync error") != null);
        pod.inRange(true);

        // read in full, but the server refuses the upload: the run stays downloaded and on the pod
        host.tap("Retry");
        host.until("error dialog", 20000, () -> host.find("Sync error") != null);
        assertEquals(1, runFiles(RunFileStatus.DOWNLOADED));
        assertEquals(-1, pod.lastErase());
        assertEquals(1, pod.files().size());

        host.server.pauseUploads(false);
        host.tap("Retry");
        host.until("sync complete", 20000, () -> host.find("Sync complete") != null);
        host.until("run erased", 5000, () -> pod.files().isEmpty());
        assertEquals(1, runFiles(RunFileStatus.UPLOADED));
    }

    @Test
    public void withBluetoothOffTheSyncShortcutAsksForItThenSyncs() throws Exception {
        signInWithOnePod(600);
        // the phone's Bluetooth goes off, and with it the pod's link
        pod.inRange(false);
        host.until("link dropped", 10000, () -> !host.service.isConnected(ADDRESS));
        host.setBluetooth(false);
        pod.inRange(true);

        // the launcher's Sync shortcut (ShortcutsTest follows the set the app publishes)
        host.app.startActivity(new Intent(Intent.ACTION_VIEW, null, host.app, HomeActivity.class)
                .putExtra(ShortcutsManager.SHORTCUT_TYPE, ShortcutsManager.SHORTCUT_SYNC)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        host.current(SingleSyncActivity.class);
        host.until("no Bluetooth", 5000, () -> host.find("Turn on Bluetooth") != null);
        host.tap("Turn on Bluetooth");
        host.until("sync complete", 20000, () -> host.find("Sync complete") != null);
        host.until("run erased", 5000, () -> pod.files().isEmpty());
        assertEquals(1, runFiles(RunFileStatus.UPLOADED));
    }
}
