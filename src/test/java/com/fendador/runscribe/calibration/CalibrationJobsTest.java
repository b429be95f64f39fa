/*
 * Drives whole calibration flows through AppHost. Each test starts the host, adds two PodStandIn
 * pods with fixed addresses and serials (the left one set up uncalibrated, tilted or on older
 * hardware), signs in, and waits until both are linked. It then taps through the screens and
 * checks both the UI and what each pod recorded. close() in @After tears the host down, even when
 * a test fails midway.
 */
package com.fendador.runscribe.calibration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fendador.runscribe.activity.CalibrationWarningActivity;
import com.fendador.runscribe.activity.HomeActivity;
import com.fendador.runscribe.activity.calibration.MountingCalibrationActivity;
import com.fendador.runscribe.activity.tools.ToolsActivity;
import com.fendador.runscribe.start.AppHost;
import com.fendador.runscribe.ui.MountingCalibrationGraphView;
import com.fendador.runscribe.ui.MountingCalibrationGraphView.CalibrationGraphState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.pod.PodStandIn;

/** Pod calibration and mounting calibration, from the launcher against the pod stand-in (tall screen: the drawer shows every pod). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class CalibrationJobsTest {

    private static final String LEFT = "C4:7A:10:00:00:01";
    private static final String RIGHT = "C4:7A:10:00:00:02";

    private AppHost host;

    @After
    public void close() {
        // host stays null if AppHost.start() threw, and skipping close then avoids a second
        // exception on top of the first.
        if (host != null) {
            host.close();
        }
    }

    /** Signs in as the coach, whose two pods are on the server, and waits until both are connected. */
    private void signIn() {
        host.launchFromLauncher();
        host.signIn("coach@example.com", "coach-pass");
        // Polls host.service for up to 40000 ms until both addresses report connected.
        host.until("pods connected", 40000, () -> host.service.isConnected(LEFT) && host.service.isConnected(RIGHT));
    }

    /** Opens the pod's page from the drawer and taps its "needs calibration" banner. */
    private void calibrateFromBanner(String podName) {
        host.current(HomeActivity.class);
        host.navigate();
        host.tap(podName);
        // The tap on warning_banner waits until the banner text is found, so it never runs before
        // the page shows it.
        host.until("calibration banner", 10000, () -> host.find("This pod needs calibration") != null);
        host.tap("warning_banner");
        host.current(CalibrationWarningActivity.class);
    }

    private void shows(String text, long ms) {
        host.until(text, ms, () -> host.find(text) != null);
    }

    /**
     * This casts without a check: an id that finds another view type throws ClassCastException,
     * and a missing id throws NullPointerException.
     */
    private CalibrationGraphState graph(String id) {
        return ((MountingCalibrationGraphView) host.find(id)).getState();
    }

    @Test
    public void podCalibrationRunsTheStepsOnThePodsMenu() throws Exception {
        host = AppHost.start();
        PodStandIn left = PodStandIn.add(LEFT, "0a1b2c3d4e5f6071").uncalibrated(1, 2, 3);
        PodStandIn.add(RIGHT, "0a1b2c3d4e5f6072");
        signIn();
        calibrateFromBanner("Left laces");

        shows("Calibrate flat", 5000);
        host.tap("calibration_button");
        shows("Calibrate motion", 10000);
        host.tap("calibration_button");
        shows("Mounting calibration", 10000);
        host.tap("calibration_button");
        shows("LEFT LACES", 5000);
        host.tap("device_calibration_graph");
        // Tapping the graph starts the mounting step; SUCCESS is awaited for up to 20 s before the
        // complete menu item is used.
        host.until("mounting calibrated", 20000, () -> graph("device_calibration_graph") == CalibrationGraphState.SUCCESS);
        host.menu("complete");
        host.current(HomeActivity.class);
        assertTrue(left.calibrated());
        // A polling() of 0 after completion checks that the pod's stream was stopped on leaving.
        assertEquals(0, left.polling());
    }

    @Test
    public void aCalibrationRefusedForALostPodCanBeTriedAgain() throws Exception {
        host = AppHost.start();
        PodStandIn left = PodStandIn.add(LEFT, "0a1b2c3d4e5f6071").uncalibrated();
        PodStandIn.add(RIGHT, "0a1b2c3d4e5f6072");
        signIn();
        calibrateFromBanner("Left laces");

        // Takes the left pod out of range and waits until the service itself reports the link
        // lost. The tap below therefore meets a disconnected pod, rather than racing the
        // disconnect.
        left.inRange(false);
        host.until("link lost", 10000, () -> !host.service.isConnected(LEFT));
        host.tap("calibration_button");
        shows("The pod must be connected to do this.", 5000);
        host.tap("OK");
        // After the OK, the button must be enabled again; if it stayed disabled, the user could
        // not retry.
        assertTrue("the user can try again", host.find("calibration_button").isEnabled());
    }

    @Test
    public void dmpCalibrationRebootsThePodAndReadsItsDiagnostics() throws Exception {
        host = AppHost.start();
        // hardware 2.0 has no AHRS: its calibration is the DMP's, done by a reboot
        PodStandIn left = PodStandIn.add(LEFT, "0a1b2c3d4e5f6071").hardware(2).protocol("2.9").uncalibrated();
        PodStandIn.add(RIGHT, "0a1b2c3d4e5f6072");
        signIn();
        calibrateFromBanner("Left laces");

        shows("Pod calibration", 5000);
        host.tap("Start calibration");
        assertTrue(host.openDialog() != null);
        // Waits for both the pod's own calibrated flag and the reconnection within 15 s; the
        // diagnostics wait is separate and longer.
        host.until("pod rebooted and reconnected", 15000, () -> left.calibrated() && host.service.isConnected(LEFT));
        // the first diagnostics check comes 40 s after the reconnection
        shows("Calibration complete", 60000);
        // Reads the flag from the service's connected-device object, not from PodStandIn, so this
        // checks what the app took from the diagnostics.
        assertTrue(host.service.getConnectedDevice(LEFT).isDmpCalibrated());
    }

    @Test
    public void theCalibrationStepsComeFromThePodsConfigurationAndTheCaller() throws Exception {
        host = AppHost.start();
        // before protocol 3.9 the pod has no sequence: flat, then motion
        PodStandIn.add(LEFT, "0a1b2c3d4e5f6071").protocol("3.8").uncalibrated();
        // from 3.9 an empty sequence stands for flat, then mounting
        PodStandIn.add(RIGHT, "0a1b2c3d4e5f6072").uncalibrated();
        signIn();

        calibrateFromBanner("Left laces");
        host.tap("calibration_button");
        shows("Calibrate motion", 10000);
        // back() leaves the warning screen, so the next calibrateFromBanner starts from
        // HomeActivity, which it asserts.
        host.back();

        calibrateFromBanner("Right laces");
        host.tap("calibration_button");
        shows("Mounting calibration", 10000);
        host.back();

        // Tools calibrates one step alone
        host.tap("tools");
        host.current(ToolsActivity.class);
        host.tap("btn_calibrate_motion");
        host.current(CalibrationWarningActivity.class);
        host.tap("calibration_button");
        shows("Calibration complete", 10000);
    }

    @Test
    public void mountingCalibrationWaitsUntilEachPrimaryPodLiesLevel() throws Exception {
        host = AppHost.start();
        // The left pod starts tilted and the right one level, so the two graphs are expected to
        // end in different states.
        PodStandIn left = PodStandIn.add(LEFT, "0a1b2c3d4e5f6071").tilt(10);
        PodStandIn right = PodStandIn.add(RIGHT, "0a1b2c3d4e5f6072");
        signIn();
        host.tap("calibration_button");
        host.current(MountingCalibrationActivity.class);

        // the primary pods light up in their colours: green on the left, blue on the right
        host.until("pods lit", 10000, () -> left.led()[0] == 13 && right.led()[0] == 13);
        assertArrayEquals(new int[]{13, 10, 0, 255, 0}, left.led());
        assertArrayEquals(new int[]{13, 10, 0, 0, 255}, right.led());
        // tap returns the host, so the two taps can be chained.
        host.tap("next_button").tap("continue_button");
        host.until("LEDs dimmed", 5000, () -> left.led()[0] == 0 && right.led()[0] == 0);

        host.tap("left_device_calibration_graph");
        host.until("right pod calibrated", 20000, () -> graph("right_device_calibration_graph") == CalibrationGraphState.SUCCESS);
        // the tilted pod keeps its count at zero
        assertEquals(CalibrationGraphState.RUNNING, graph("left_device_calibration_graph"));
        // While the left pod waits, it keeps its polling value of 0x80, and btn_complete stays
        // hidden because one graph is still running.
        assertEquals(0x80, left.polling());
        assertFalse(host.find("btn_complete").isShown());

        left.tilt(0);
        host.until("left pod calibrated", 20000, () -> graph("left_device_calibration_graph") == CalibrationGraphState.SUCCESS);
        // Both pods must be back at a polling value of 0 before Complete is tapped.
        host.until("streams stopped", 5000, () -> left.polling() == 0 && right.polling() == 0);
        host.tap("btn_complete");
        host.current(HomeActivity.class);
    }
}
