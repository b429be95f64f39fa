/*
 * Robolectric tests for firmware: the check and download that runs on sign-in and relaunch, the
 * install from a pod's page through FirmwareUpgradeActivity, and the stop on low battery. cached
 * reads what FirmwareService has stored for hardware 3.0. openPodPageBanner signs in and waits for
 * the pod page's install banner, and the two install tests use it. Those two add a PodStandIn pod
 * at LEFT before launching, so that the app finds it. They then check the pod's protocol and
 * bootloader state, the stored firmware version and the activity result.
 */
package com.fendador.runscribe.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleCallback;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.fendador.runscribe.activity.DfuActivity;
import com.fendador.runscribe.activity.HomeActivity;
import com.fendador.runscribe.activity.firmware.FirmwareUpgradeActivity;
import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.model.FirmwareInfo;
import com.fendador.runscribe.rest.RunscribeApiManager;
import com.fendador.runscribe.service.FirmwareService;
import com.fendador.runscribe.start.AppHost;
import com.fendador.scribesdk.model.HardwareVersion;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.pod.PodStandIn;

/** From the launcher: the firmware check and cache, and an install from the pod page. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareJobsTest {

    /**
     * The address used both for the pod and for looking up the stored device.
     */
    private static final String LEFT = "C4:7A:10:00:00:01";

    private AppHost host;

    @After
    public void close() {
        if (host != null) {
            host.close();
        }
    }

    /**
     * Builds a new FirmwareService on each call and blocks for the first value read from its
     * cache, so every poll sees the cache as it is now.
     */
    private FirmwareInfo cached() {
        return new FirmwareService(host.app, RunscribeApiManager.getApiService())
                .readCachedFirmwareInfo(HardwareVersion.SCRIBE_HW_V3_0).blockingFirst();
    }

    private void openPodPageBanner(String version) {
        host.signIn("coach@example.com", "coach-pass");
        host.navigate().tap("Left laces");
        // The banner text includes the version offered, so waiting for it also checks which
        // firmware is on offer.
        host.until("install banner", 20000, () -> host.find("Install firmware " + version) != null);
    }

    @Test
    public void homeDownloadsANewerImageAndRefusesADamagedOne() throws Exception {
        host = AppHost.launch();
        host.signIn("coach@example.com", "coach-pass");
        // The first sign-in fills the cache with 3.21.
        host.until("3.21 cached", 10000, () -> "3.21".equals(cached().getVersion()));

        host.server.publishFirmware("3.0", "3.22");
        // The relaunch runs the check again, which picks up the newly published 3.22.
        host.relaunch();
        host.until("3.22 cached", 10000, () -> "3.22".equals(cached().getVersion()));
        String path = cached().getFilePath();
        // The image is stored in a directory whose name ends in FIRMWARES.
        assertTrue(new File(path).getParentFile().getName().endsWith("FIRMWARES"));

        // the served image no longer has the CRC-32 the server lists: the cache keeps 3.22 and its file
        host.server.publishFirmware("3.0", "3.23");
        host.server.damageFirmware("3.0");
        host.relaunch();
        // Nothing appears that could end a wait here, so a fixed 3 s lets the check finish before
        // the cache is read.
        host.pass(3000);
        assertEquals("3.22", cached().getVersion());
        // The same path shows the stored 3.22 file was kept, not replaced.
        assertEquals(path, cached().getFilePath());
    }

    @Test
    public void installFromThePodPage() throws Exception {
        // Collects every Activity that reaches CREATED, so that DfuActivity is seen even though it
        // closes at once.
        List<Activity> created = new ArrayList<>();
        // the monitor holds its callbacks weakly: this one is kept for the test
        ActivityLifecycleCallback opened = (activity, stage) -> {
            if (stage == Stage.CREATED) {
                created.add(activity);
            }
        };
        // Registered before the host starts, so the activity is captured however early it is
        // created.
        ActivityLifecycleMonitorRegistry.getInstance().addLifecycleCallback(opened);
        host = AppHost.start();
        PodStandIn pod = PodStandIn.add(LEFT, "0a1b2c3d4e5f6071");
        host.launchFromLauncher();
        openPodPageBanner("3.21");
        host.tap("btn_install_firmware");
        // Kept so that its result can be read after it has finished.
        FirmwareUpgradeActivity upgrade = host.current(FirmwareUpgradeActivity.class);
        host.until("success page", 30000, () -> host.find("The pod now runs firmware 3.21.") != null);
        assertEquals("3.21", pod.protocol());
        assertFalse(pod.inBootloader());
        // The stored device record shows 3.21 as well as the pod.
        assertEquals("3.21", new UserDeviceDAO().findUserDevice(LEFT).blockingFirst().getFirmwareVersion());

        // the DFU service's notification opens DfuActivity, which gives the screen back at once
        Notification notification = shadowOf(host.app.getSystemService(NotificationManager.class))
                .getNotification(no.nordicsemi.android.dfu.DfuBaseService.NOTIFICATION_ID);
        notification.contentIntent.send();
        host.settle();
        assertTrue(created.stream().anyMatch(a -> a instanceof DfuActivity));
        assertTrue(host.current() instanceof FirmwareUpgradeActivity);

        host.tap("finished");
        host.current(HomeActivity.class);
        // The finished upgrade returns RESULT_OK with the pod's address and the new version as
        // extras.
        assertEquals(Activity.RESULT_OK, shadowOf(upgrade).getResultCode());
        assertEquals(LEFT, shadowOf(upgrade).getResultIntent().getStringExtra(FirmwareUpgradeActivity.EXTRA_DEVICE_ADDRESS));
        assertEquals("3.21", shadowOf(upgrade).getResultIntent().getStringExtra(FirmwareUpgradeActivity.EXTRA_FIRMWARE_VERSION));
        ActivityLifecycleMonitorRegistry.getInstance().removeLifecycleCallback(opened);
    }

    @Test
    public void aLowBatteryStopsTheInstallBeforeDfu() throws Exception {
        host = AppHost.start();
        // Hardware 2 on protocol 2.6 is offered 2.9; the battery level of 5 is what should trigger
        // the dialog.
        PodStandIn pod = PodStandIn.add(LEFT, "0a1b2c3d4e5f6071").hardware(2).protocol("2.6").battery(5);
        host.launchFromLauncher();
        openPodPageBanner("2.9");
        host.tap("btn_install_firmware");
        host.current(FirmwareUpgradeActivity.class);
        host.until("low battery dialog", 20000, () -> host.openDialog() != null);
        TextView message = host.openDialog().findViewById(android.R.id.message);
        assertEquals("The battery is too low for a firmware update. Recharge the pod and try again.",
                message.getText().toString());
        host.tap("OK");
        host.current(HomeActivity.class);
        // After the dialog the pod never entered its bootloader and still runs 2.6.
        assertFalse(pod.inBootloader());
        assertEquals("2.6", pod.protocol());
    }
}
