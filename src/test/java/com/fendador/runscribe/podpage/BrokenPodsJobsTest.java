/*
 * Builds on PodPageSetup for the host, the pods and the stored and onServer lookups. It covers
 * pods the app cannot use as they are: firmware below the server's minimum, a pod without a
 * software revision, a pod in its bootloader, a pod stored with no address, pods that are only on
 * the server, and a server that refuses the pod list. Dialog text is read through dialogMessage,
 * so the waits can poll it while no dialog is open.
 */
package com.fendador.runscribe.podpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.fendador.runscribe.activity.DetectedServerDevicesActivity;
import com.fendador.runscribe.activity.HomeActivity;
import com.fendador.runscribe.activity.firmware.FirmwareUpgradeActivity;
import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.model.UserDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.pod.PodStandIn;

/** Outdated, unavailable and address-less pods, and pods only on the server. */
@RunWith(RobolectricTestRunner.class)
public class BrokenPodsJobsTest extends PodPageSetup {

    /**
     * Extra pod addresses beside the setup's LEFT and RIGHT.
     */
    private static final String THIRD = "C4:7A:10:00:00:03";
    private static final String FOURTH = "C4:7A:10:00:00:04";

    private String dialogMessage() {
        // Returns an empty string when no dialog is open, so the startsWith, endsWith and equals
        // checks in the waits return false rather than throw.
        return host.openDialog() == null ? "" : String.valueOf(((TextView) host.openDialog().findViewById(android.R.id.message)).getText());
    }

    private static UserDevice bySerial(String serial) {
        // Looks a pod up by serial, for a pod whose stored address is not known yet; returns null
        // when none is stored.
        return new UserDeviceDAO().findUserDeviceBySerialNumber(serial).blockingFirst(null);
    }

    @Test
    public void outdatedPodsAreRemovedOrSentToTheUpdate() throws Exception {
        signIn();
        // Both pods must have reported their hardware before the minimum is raised.
        host.until("both stored", 20000, () -> stored(LEFT).getHardwareVersion() != null
                && stored(RIGHT).getHardwareVersion() != null);
        // The server raises the minimum protocol of their hardware, which the app reads as it
        // resumes; then the user leaves the app for a while and comes back.
        host.server.configure("min_protocol_v3", 3.18);
        host.pressHome().returnToApp();
        host.pressHome().pass(2000);
        host.returnToApp();
        host.until("the first outdated pod", 60000, () -> dialogMessage().endsWith("needs a firmware update before it can be used."));
        // Which pod is asked about first is not fixed, so the message's leading name decides which
        // address the rest of the test uses.
        String first = dialogMessage().startsWith("Left laces") ? LEFT : RIGHT;
        // The serial is read now because the stored row is gone after Remove.
        String serial = stored(first).getSerialNumber();
        host.tap("Remove");
        host.until("removed", 10000, () -> stored(first) == null);
        assertNull(onServer(serial));
        String other = first.equals(LEFT) ? "Right laces" : "Left laces";
        host.until("the other outdated pod", 30000, () -> dialogMessage().startsWith(other + " needs a firmware update"));
        host.tap("Install");
        host.current(FirmwareUpgradeActivity.class);
    }

    @Test
    public void aPodWithoutTheSoftwareRevisionIsOfferedTheUpdate() throws Exception {
        // a pod of the first generation: its Device Information has no software revision
        start(pod -> pod.hardware(1).withoutSoftwareRevision(), pod -> pod);
        // Only the right pod is awaited before the dialog for the left one.
        signIn(RIGHT);
        host.until("the update offered", 60000, () -> dialogMessage().equals(
                "Left laces needs a firmware update before it can be used."));
    }

    @Test
    public void aPodFoundInItsBootloaderIsOfferedTheUpdateOrIgnored() throws Exception {
        // the right pod's bootloader advertises at MAC+1, an address that no other pod holds
        start(pod -> pod, PodStandIn::inBootloaderMode);
        // No pod is awaited: an empty address list lets the wait pass at once after sign-in.
        signIn(new String[0]);
        host.until("the update offered", 90000, () -> dialogMessage().equals(
                "Right laces is in firmware update mode. Install the firmware to use it again."));
        host.tap("Ignore");
        // Six seconds give the app time to raise the dialog again if Ignore did not hold.
        host.pass(6000);
        assertNull("not offered again", host.openDialog());
        assertNotNull("the pod stays", stored(RIGHT));
        assertTrue(host.current() instanceof HomeActivity);
    }

    @Test
    public void aPodStoredWithoutAddressIsFoundByItsName() throws Exception {
        start(pod -> pod, pod -> pod);
        PodStandIn.add(THIRD, "0a1b2c3d4e5f6073");
        // The server lists the third pod with a null address, so the app must store the address it
        // finds in range, send it to the server and then link the pod.
        host.server.addScribe("coach@example.com", "0a1b2c3d4e5f6073", null, "left", "heel");
        signIn(LEFT, RIGHT);
        host.until("address found", 60000, () -> THIRD.equals(bySerial("0a1b2c3d4e5f6073").getAddress()));
        host.until("address on the server", 10000, () -> THIRD.equals(onServer("0a1b2c3d4e5f6073").bluetoothAddress));
        host.until("linked", 30000, () -> host.service.isConnected(THIRD));
    }

    @Test
    public void podsOnlyOnTheServerAreDeletedThereOrKept() throws Exception {
        start(pod -> pod, pod -> pod);
        PodStandIn.add(THIRD, "0a1b2c3d4e5f6073");
        PodStandIn.add(FOURTH, "0a1b2c3d4e5f6074");
        signIn(LEFT, RIGHT);
        // Another phone of the coach adds two pods to the account; later the app is opened again
        // (the profile is asked of the server at most once in 2 s).
        host.server.addScribe("coach@example.com", "0a1b2c3d4e5f6073", THIRD, "left", "heel");
        host.server.addScribe("coach@example.com", "0a1b2c3d4e5f6074", FOURTH, "right", "heel");
        // 2.5 s passes so the relaunch falls outside the 2 s window and the profile is fetched
        // again.
        host.pass(2500);
        host.relaunch();
        // The relaunch lands on the list of pods found only on the server.
        host.current(DetectedServerDevicesActivity.class);
        assertTrue(textOf("complete_button", "Save all"));
        // the row's check box
        ((View) host.find("left heel (RunScribe-6073)").getParent()).findViewById(com.fendador.runscribe.R.id.checkBox).performClick();
        host.settle();
        // With a row checked, the button turns from keeping all the pods to removing the checked
        // ones.
        assertTrue(textOf("complete_button", "Remove selected"));
        host.tap("complete_button");
        host.until("closed", 10000, () -> !host.isOpen(DetectedServerDevicesActivity.class));
        host.until("the checked pod deleted on the server", 10000, () -> onServer("0a1b2c3d4e5f6073") == null);
        // The unchecked pod is stored with the name the server gave it and linked; the checked one
        // is never stored.
        host.until("the other stored and linked", 30000, () -> stored(FOURTH) != null && host.service.isConnected(FOURTH));
        assertNull(stored(THIRD));
        assertEquals("right heel", stored(FOURTH).getName());
    }

    @Test
    public void podsStayWhenTheServerCannotListThem() throws Exception {
        signIn();
        // The server can't give the pod list for a while; later the app is opened again.
        host.server.refuse("GET v2/scribes");
        host.pass(2500);
        host.relaunch();
        host.until("Home", 10000, () -> host.current() instanceof HomeActivity);
        host.pass(2000);
        // The failed list must not be read as an empty one: both pods stay stored and linked.
        assertNotNull(stored(LEFT));
        assertNotNull(stored(RIGHT));
        assertTrue("still linked", host.service.isConnected(LEFT) && host.service.isConnected(RIGHT));
    }
}
