/*
 * Drives the pod setup wizard end to end through AppHost. Each test starts the host, adds pods
 * with PodStandIn (address and serial, and optionally signal strength, name or bootloader mode),
 * launches from the launcher and signs in or registers. It then taps through the screens and
 * checks the stored UserDevice rows, the devices the server lists and the AA04 configuration bytes
 * written into the pod. Every wait goes through AppHost.until, which polls in 20 ms slices and
 * allows three times the given timeout. close() runs after every test, including one that failed
 * before starting the host.
 */
package com.fendador.runscribe.setup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.fendador.runscribe.Session;
import com.fendador.runscribe.activity.EULAActivity;
import com.fendador.runscribe.activity.HomeActivity;
import com.fendador.runscribe.activity.SignInActivity;
import com.fendador.runscribe.activity.firmware.FirmwareUpgradeActivity;
import com.fendador.runscribe.activity.firmware.InstallFirmwareFragment.InstallType;
import com.fendador.runscribe.activity.setup.DeviceSetupActivity;
import com.fendador.runscribe.activity.setup.FootSelectFragment;
import com.fendador.runscribe.activity.setup.MountSelectFragment;
import com.fendador.runscribe.activity.setup.NoBluetoothFragment;
import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.dao.UserProfileDAO;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.runscribe.rest.RunscribeApiManager;
import com.fendador.runscribe.rest.model.ServerDevice;
import com.fendador.runscribe.start.AppHost;
import com.fendador.runscribe.util.LedColorUtils;
import com.fendador.scribesdk.model.Placement;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import stubs.pod.PodStandIn;

/** Pairing a new pod through the setup wizard from the launcher, against the pod and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PairPodJobsTest {

    /** LED pattern of the found pod: pattern 13, 150 cycles, green. */
    private static final int[] FOUND_GREEN = {13, 150, 0, 255, 0};

    /**
     * Null until a test calls AppHost.start, which is why close() checks it.
     */
    private AppHost host;

    @After
    public void close() {
        if (host != null) {
            host.close();
        }
    }

    /** Home's drawer, scrolled to its last row, then "Add pod". */
    private void addPod() {
        // The drawer opens from the toolbar's navigation button. Its list is scrolled to the last
        // row so that the "Add pod" row is laid out, because text lookup only matches shown views.
        // settle lets the scroll finish before the tap.
        host.navigate();
        RecyclerView rows = (RecyclerView) host.find("drawer_options");
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        host.settle().tap("Add pod");
    }

    /** Waits for the Device found screen with its Next button enabled (the pod connected and lit). */
    private void found(String body) {
        // Polled between slices of main-looper time. A Next button that exists but is disabled
        // keeps the wait going.
        host.until("pod found", 20000, () -> {
            View next = host.find("next_step");
            return next != null && next.isEnabled();
        });
        // The body text is checked only after Next is enabled, so it must still be on screen at
        // that point.
        assertNotNull(host.find(body));
    }

    private void shows(String text) {
        // Matches a view by id name, or else by its trimmed text ignoring case, looking in an open
        // dialog before the activity.
        host.until(text, 20000, () -> host.find(text) != null);
    }

    /** The coach's own two pods are in range too (else the app's search for them competes with the wizard's). */
    private static void coachPodsInRange() {
        PodStandIn.add("C4:7A:10:00:00:01", "0a1b2c3d4e5f6071");
        PodStandIn.add("C4:7A:10:00:00:02", "0a1b2c3d4e5f6072");
    }

    private static UserDevice stored(String address) {
        // blockingFirst(null) yields null when the DAO emits nothing, so callers can assert that a
        // pod is not stored yet.
        return new UserDeviceDAO().findUserDevice(address).blockingFirst(null);
    }

    private static ServerDevice onServer(String serial) {
        // A linear scan of the server's device list; a null result means no device with this
        // serial is registered.
        for (ServerDevice d : RunscribeApiManager.getApiService().getScribes().blockingFirst().body().scribes) {
            if (serial.equals(d.serial)) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void pairANewPodFromAddPod() throws Exception {
        host = AppHost.start();
        coachPodsInRange();
        // Pods are added before launchFromLauncher so that they are in range from the app's first
        // scan.
        PodStandIn pod = PodStandIn.add("C4:7A:10:00:00:21", "0a1b2c3d4e5f6073");
        host.launchFromLauncher();
        host.signIn("coach@example.com", "coach-pass");
        // connected, the coach's left pod (hardware 3.0) becomes the primary left one
        host.until("a primary left pod", 30000, () -> {
            UserDevice left = stored("C4:7A:10:00:00:01");
            return left != null && left.isPrimaryPod();
        });

        addPod();
        // Waits up to 10000 ms, tripled on a busy machine, for the wizard to come on top after the
        // drawer tap.
        host.current(DeviceSetupActivity.class);
        // The laces choice is what later yields mount location 1, server placement "laces" and the
        // preferred mount checked below.
        host.tap("option_laces");
        found("Pod found.");
        // The LED read back from this pod shows that the wizard lit the new pod and not one of the
        // coach's.
        assertArrayEquals(FOUND_GREEN, pod.led());
        host.tap("next_step");
        // both sides are taken by the coach's pods: the user chooses
        assertTrue(host.describe().contains(FootSelectFragment.class.getSimpleName()));
        host.tap("left_foot");
        shows("Choose the LED colour of the left pod.");
        // Purple is stored as colour 4, the same index passed to LedColorUtils below to get the
        // RGB bytes.
        host.tap("purple_button").tap("continue_button");
        shows("Make this the primary left pod?");
        // "Setup complete" is already on screen alongside the primary question, so it is checked
        // before answering.
        assertNotNull(host.find("Setup complete"));
        host.tap("Yes").tap("Done");
        host.current(HomeActivity.class);

        // Answering Yes moved the primary flag from the coach's left pod to this one, as the
        // assertions that follow check.
        UserDevice added = stored(pod.address());
        assertEquals(pod.serial(), added.getSerialNumber());
        assertEquals("Left RunScribe", added.getName());
        assertEquals(0, added.getMountFoot());
        assertEquals(1, added.getMountLocation());
        assertEquals(4, added.getLedColor());
        assertEquals("3.0", added.getHardwareVersion());
        assertTrue(added.isPrimaryPod());
        assertFalse(stored("C4:7A:10:00:00:01").isPrimaryPod());
        // Choosing a mount also saves it as the administrator's preferred mount in the local
        // profile.
        assertEquals(Placement.LACES,
                new UserProfileDAO().findUserProfile(Session.get().getAdminUser().getUserId()).blockingFirst().preferredMount);
        ServerDevice registered = onServer(pod.serial());
        // The server's id is kept locally as remoteId, which links the stored row to the
        // registered device.
        assertEquals(registered.id, added.getRemoteId());
        assertEquals("left", registered.foot);
        assertEquals("laces", registered.placement);
        assertEquals(pod.address(), registered.bluetoothAddress);
        // AA04 as written: placement, foot, then the LED colour at 10..12
        byte[] user = pod.configuration(0xAA04);
        // getColorHex gives purple as an int. Its red, green and blue parts must equal bytes 10 to
        // 12 of AA04, while bytes 0 and 1 hold 1 for laces and 0 for left.
        int purple = LedColorUtils.getColorHex(host.app, 4, true);
        assertEquals(1, user[0]);
        assertEquals(0, user[1]);
        assertArrayEquals(new byte[]{(byte) Color.red(purple), (byte) Color.green(purple), (byte) Color.blue(purple)},
                new byte[]{user[10], user[11], user[12]});
    }

    @Test
    public void gettingStartedPairsTheNearestPodLeftThenTheSecondRight() throws Exception {
        host = AppHost.start();
        // An RSSI of -45 is stronger than -75, so near is found first and becomes the left pod,
        // and far is found second and becomes the right pod.
        PodStandIn near = PodStandIn.add("C4:7A:10:00:00:31", "0a1b2c3d4e5f6081").rssi(-45);
        PodStandIn far = PodStandIn.add("C4:7A:10:00:00:41", "0a1b2c3d4e5f6082").rssi(-75);
        host.launchFromLauncher();
        host.current(SignInActivity.class);
        // Signing in with an account that has no pods goes through the EULA and straight into the
        // wizard, instead of to Home as the coach's sign-in does.
        host.tap("sign_in").type("email_address", "new@example.com").type("password", "new-pass").tap("action_button");
        host.current(EULAActivity.class);
        host.menu("Agree");
        host.current(DeviceSetupActivity.class);
        host.tap("get_started").tap("option_laces");
        found("First pod found.");
        assertArrayEquals(FOUND_GREEN, near.led());
        host.tap("next_step");
        // the first pod of this flow is the left one, without asking
        shows("Choose the LED colour of the left pod.");
        // Continuing without picking keeps the first colour offered, so the left pod ends with 1
        // (green) and, after green is taken, the right pod with 2 (yellow).
        host.tap("continue_button");
        shows("First pod set up");
        host.tap("Set up right pod");
        assertNotNull(host.find("Searching for the second pod…"));
        found("Second pod found.");
        assertArrayEquals(FOUND_GREEN, far.led());
        host.tap("next_step");
        shows("Choose the LED colour of the right pod.");
        // green is the left pod's now: yellow is offered first
        assertFalse(host.find("green_button").isEnabled());
        host.tap("continue_button");
        shows("Done");
        host.tap("Done");
        host.current(HomeActivity.class);

        UserDevice left = stored(near.address());
        UserDevice right = stored(far.address());
        assertEquals(0, left.getMountFoot());
        assertEquals(1, left.getLedColor());
        assertEquals(1, right.getMountFoot());
        assertEquals(2, right.getLedColor());
        // Both pods from this flow become primary, one per foot, with no question asked.
        assertTrue(left.isPrimaryPod() && right.isPrimaryPod());
        assertEquals("right", onServer(far.serial()).foot);
    }

    @Test
    public void sacralKeepsOnlyRunScribeNamedPodsAndHasNoSide() throws Exception {
        host = AppHost.start();
        coachPodsInRange();
        // other has the strongest signal at -40 but carries a different name, so the sacral search
        // passes over it and finds the weaker pod at -80.
        PodStandIn other = PodStandIn.add("C4:7A:10:00:00:51", "0a1b2c3d4e5f6091").name("Scribe-6091").rssi(-40);
        PodStandIn pod = PodStandIn.add("C4:7A:10:00:00:61", "0a1b2c3d4e5f6092").rssi(-80);
        host.launchFromLauncher();
        host.signIn("coach@example.com", "coach-pass");
        addPod();
        host.current(DeviceSetupActivity.class);
        host.tap("option_sacral");
        found("Pod found.");
        assertArrayEquals(FOUND_GREEN, pod.led());
        // The skipped pod is never even connected to.
        assertFalse(other.connected());
        host.tap("next_step");
        // no foot question for a sacral pod, although both sides are taken
        shows("Choose the LED colour of the sacral pod.");
        host.tap("continue_button");
        shows("Done");
        UserDevice added = stored(pod.address());
        // A sacral pod is stored with mount location 2 and foot 0, and registered with placement
        // "sacrum".
        assertEquals(2, added.getMountLocation());
        assertEquals(0, added.getMountFoot());
        assertEquals("sacrum", onServer(pod.serial()).placement);
    }

    @Test
    public void withoutInternetTheSetupWaitsForARetry() throws Exception {
        host = AppHost.start();
        coachPodsInRange();
        PodStandIn pod = PodStandIn.add("C4:7A:10:00:00:21", "0a1b2c3d4e5f6073");
        host.launchFromLauncher();
        host.signIn("coach@example.com", "coach-pass");
        addPod();
        host.current(DeviceSetupActivity.class);
        host.tap("option_heel");
        found("Pod found.");
        host.tap("next_step").tap("right_foot");
        shows("Choose the LED colour of the right pod.");
        // The active network is saved before being cleared to null, so the same object can be
        // restored for the retry.
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.tap("continue_button");
        shows("No internet connection");
        assertNotNull(host.find("Cancel"));
        // the pod has its configuration; nothing is stored nor registered yet
        byte[] user = pod.configuration(0xAA04);
        assertEquals(0, user[0]);
        assertEquals(1, user[1]);
        assertNull(stored(pod.address()));
        assertNull(onServer(pod.serial()));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network restored, a retry registers the pod and stores it, with the server's id
        // as remoteId and foot 1 for right.
        host.tap("Try again");
        shows("Setup complete");
        assertEquals(onServer(pod.serial()).id, stored(pod.address()).getRemoteId());
        assertEquals(1, stored(pod.address()).getMountFoot());
    }

    @Test
    public void aPodInItsBootloaderIsUpdatedFirst() throws Exception {
        host = AppHost.start();
        coachPodsInRange();
        // A pod started in bootloader mode makes the mount choice open FirmwareUpgradeActivity
        // instead of the found screen.
        PodStandIn pod = PodStandIn.add("C4:7A:10:00:00:21", "0a1b2c3d4e5f6073").inBootloaderMode();
        host.launchFromLauncher();
        host.signIn("coach@example.com", "coach-pass");
        addPod();
        host.current(DeviceSetupActivity.class);
        host.tap("option_heel");
        FirmwareUpgradeActivity update = host.current(FirmwareUpgradeActivity.class);
        // the advert "DFU3-…" at the pod's address + 1 names hardware 3.0 and a new pod
        assertEquals("C4:7A:10:00:00:22", update.getIntent().getStringExtra("scribe.fua.device_address"));
        assertEquals(InstallType.DFU_DEVICE_NEW, update.getIntent().getSerializableExtra("scribe.fua.firmware_install_type"));
        // after the update the wizard reconnects to the pod, erases it and goes on
        host.until("foot question", 60000, () -> host.describe().contains(FootSelectFragment.class.getSimpleName()));
        assertFalse(pod.inBootloader());
        assertEquals(2, pod.lastErase());
    }

    @Test
    public void bluetoothOffStepTurnsItOnForTheMountQuestion() throws Exception {
        host = AppHost.start();
        coachPodsInRange();
        host.launchFromLauncher();
        host.signIn("coach@example.com", "coach-pass");
        // Bluetooth is switched off after sign-in, together with the state broadcast, so the
        // wizard opens on NoBluetoothFragment.
        host.setBluetooth(false);
        addPod();
        host.current(DeviceSetupActivity.class);
        assertTrue(host.describe().contains(NoBluetoothFragment.class.getSimpleName()));
        // The tap sends the request-enable intent. AppHost answers it by turning Bluetooth on and
        // returning RESULT_OK to the wizard.
        host.tap("btn_enable_ble");
        // the phone turned Bluetooth on; the coach has no preferred mount yet
        host.until("mount question", 5000, () -> host.describe().contains(MountSelectFragment.class.getSimpleName()));
        // The mount question offers the sacral option too.
        assertNotNull(host.find("Sacral"));
        // Going back from the mount question closes the wizard and returns to Home.
        host.back();
        host.current(HomeActivity.class);
    }
}
