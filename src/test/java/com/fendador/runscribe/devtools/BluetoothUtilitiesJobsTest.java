/*
 * Robolectric tests that drive the developer Bluetooth utilities end to end against a PodStandIn
 * pod. scanAndConnect is the shared setup: it starts AppHost, adds the pod, signs in, opens the
 * utilities from the navigation drawer, scans, stops the scan, opens the pod's info screen and
 * connects. The host and pod fields it fills are then used by each test and by close. Each test
 * then sends commands through buttons and reads the reply from the "result" text, through command
 * and result, before checking the pod's own state.
 */
package com.fendador.runscribe.devtools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.fendador.runscribe.btle.BluetoothActivity;
import com.fendador.runscribe.start.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.pod.PodStandIn;

/** The developer Bluetooth utilities, from Home's drawer for an administrator, against the pod stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothUtilitiesJobsTest {

    /**
     * Set by scanAndConnect; stays null if a test fails before AppHost.start returns, which close
     * checks for.
     */
    private AppHost host;
    private PodStandIn pod;

    /**
     * Runs after every test, even a failed one, so an open host does not leak into the next test.
     */
    @After
    public void close() {
        if (host != null) {
            host.close();
        }
    }

    /** The seeded administrator opens the utilities, scans, and connects to a new pod from its info screen. */
    private void scanAndConnect() throws Exception {
        // The pod must be added after start and before launchFromLauncher so that the scan can
        // find it.
        host = AppHost.start();
        // Not at MAC+1 of the coach's own pods: the scan leaves those out as their DFU addresses.
        pod = PodStandIn.add("C4:7A:10:00:00:10", "0a1b2c3d4e5f6080");
        host.launchFromLauncher();
        host.signIn("coach@example.com", "coach-pass");
        host.navigate().tap("Developer utilities");
        host.current(BluetoothActivity.class);
        // The same menu item starts and stops the scan: the first press shows the spinner and the
        // second hides it.
        host.menu("bt_scan_button");
        assertEquals(View.VISIBLE, host.find("progress_spinner").getVisibility());
        host.until("the pod listed", 5000, () -> host.find("RunScribe-6080") != null);
        host.menu("bt_scan_button");
        assertEquals(View.GONE, host.find("progress_spinner").getVisibility());
        host.tap("RunScribe-6080");
        assertNotNull(host.find("Not Connected"));
        // Waits up to 10 s, longer than the 5 s the scan gets, for the info screen to show
        // "Connected".
        host.menu("bt_connect_button").until("connected", 10000, () -> host.find("Connected") != null);
        assertTrue(pod.connected());
    }

    private String result() {
        return String.valueOf(((TextView) host.find("result")).getText());
    }

    /**
     * Taps a command button and polls for up to 5 s until the result text starts with the reply
     * type's prefix. Older text that starts with a different prefix does not end the wait early.
     */
    private void command(String button, String reply) {
        host.tap(button).until(reply, 5000, () -> result().startsWith(reply));
    }

    @Test
    public void scanConnectReadStatusAndConfigurationThenDisconnect() throws Exception {
        scanAndConnect();
        host.menu("bt_connect_button");
        command("status_button", "StatusResponse");
        assertTrue(result(), result().contains("mBatteryPercent: 80;"));
        command("read_config", "ReadConfigurationResponse");
        assertTrue(result(), result().contains("configPoint: aa04;"));
        command("manufacturer_button", "Fendador");

        // The disconnect item is pressed from the screen before this one, so back must come first.
        host.back().menu("bt_disconnect_button");
        // Both sides must agree: the pod has dropped the link and the app's service no longer
        // reports it connected.
        host.until("disconnected", 5000, () -> !pod.connected() && !host.service.isConnected(pod.address()));
    }

    @Test
    public void commandsWriteTheConfigurationLightTheLedReadFileInfoAndEnterDfu() throws Exception {
        scanAndConnect();
        // Gives the pod a 300 s run that started ten minutes ago, so the file-info command below
        // has a file to report on.
        pod.run(System.currentTimeMillis() / 1000 - 600, 300);
        host.menu("bt_connect_button");

        host.tap("write_config").type("sample_rate", "1").type("sensitivity", "2").type("timeout", "30")
                .type("device_filter", "0").type("packet_delay", "0").type("min_conn_interval", "10")
                .type("max_conn_interval", "20").type("slave_latency", "0").type("led", "2").type("foot", "1")
                .type("placement", "0").type("stride_rate", "80");
        command("submit", "WriteConfigurationResponse");
        // Only bytes 0 to 2 and 7 to 15 of the written block are compared; bytes 3 to 6 are not
        // checked.
        byte[] block = pod.configuration(0xAA02);
        assertArrayEquals(new byte[]{2, 0, 1}, Arrays.copyOfRange(block, 0, 3));
        assertArrayEquals(new byte[]{1, 2, 3, 80, 0, 0, 10, 20, 0}, Arrays.copyOfRange(block, 7, 16));

        host.tap("led_red").until("red", 5000, () -> pod.led()[0] == 1);
        // new int[5] is all zeros, so "off" means every one of the pod's five LED values is 0.
        host.tap("led_off").until("off", 5000, () -> Arrays.equals(pod.led(), new int[5]));

        host.tap("file_info");
        command("submit", "FileInfoResponse");
        // The size in the reply must equal the byte length of the pod's first file, with the
        // trailing comma so that a longer number cannot match.
        assertTrue(result(), result().contains("mFileSize=" + pod.files().get(0).length + ","));

        // Entering DFU drops the link, so the wait ends only when the pod is in its bootloader and
        // the screen shows "Not Connected" again.
        host.tap("enter_dfu").until("DFU mode", 10000, () -> pod.inBootloader() && host.find("Not Connected") != null);
        assertFalse(pod.connected());
    }
}
