/*
 * Builds on PodPageSetup: each test signs the coach in, opens a pod's page from the drawer and
 * edits one setting. It then checks the result in three places: the app's store through stored,
 * the server through onServer by serial, and the pod through its configuration bytes or LED. Two
 * tests add a third pod on the left heel through signInWithTwoLeftPods, so that one side has two
 * pods and only one of them can be primary.
 */
package com.fendador.runscribe.podpage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fendador.runscribe.activity.EditFootActivity;
import com.fendador.runscribe.activity.EditMountActivity;
import com.fendador.runscribe.activity.device.EditLedActivity;
import com.fendador.runscribe.btle.DeviceControlManager;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.runscribe.rest.RunscribeApiManager;
import com.fendador.scribesdk.model.Foot;
import com.fendador.scribesdk.model.Placement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.pod.PodStandIn;

/** The pod page, from its drawer row, and what it edits on the server, the pod and the phone. */
@RunWith(RobolectricTestRunner.class)
public class PodPageJobsTest extends PodPageSetup {

    /**
     * Serial of the LEFT pod as PodPageSetup.start adds it; the server is searched by serial, not
     * by address.
     */
    private static final String LEFT_SERIAL = "0a1b2c3d4e5f6071";
    private static final String THIRD = "C4:7A:10:00:00:03";

    @Test
    public void thePodPageShowsThePodAndFollowsIt() throws Exception {
        signIn();
        openPage("Left laces");
        // The page offers firmware 3.21 while the pod reports 3.17.
        shows("Install firmware 3.21", 10000);
        assertTrue(textOf("foot", "Left") && textOf("location", "Laces") && textOf("led", "Green"));
        assertTrue(textOf("battery_level", "80%") && textOf("firmware_version", "3.17") && textOf("storage", "100% free"));
        // Tapping the serial number switches the field to the ANT ID.
        host.tap("serial_no");
        assertTrue(textOf("serial_no_title", "ANT ID") && textOf("serial_no", "24689"));

        host.menu("disconnect_device");
        // Both the pod and the app's service must agree that the link is gone, and later that it
        // is back.
        host.until("unlinked", 10000, () -> !left.connected() && !host.service.isConnected(LEFT));
        host.menu("connect_device");
        host.until("linked again", 30000, () -> left.connected() && host.service.isConnected(LEFT));

        // The pod was used meanwhile and started a recording by itself: pulling the page refreshes it.
        left.battery(50).startRecording();
        pullToRefresh();
        host.until("refreshed", 20000, () -> textOf("battery_level", "50%"));
        // The recording state is read from the app's control manager, which shows the app learned
        // of the recording the pod started by itself.
        host.until("the recording pod reported", 5000, () ->
                DeviceControlManager.getInstance().getRecordingState() == DeviceControlManager.RecordingState.RECORDING);
    }

    @Test
    public void aRenameGoesToTheServerTheStoreAndTheDrawer() throws Exception {
        signIn();
        openPage("Left laces");
        host.tap("edit_name").type("edit_text", "Track pod").tap("ok");
        host.until("renamed on the server", 10000, () -> "Track pod".equals(onServer(LEFT_SERIAL).name));
        assertEquals("Track pod", stored(LEFT).getName());
        assertTrue(textOf("name", "Track pod"));
        // The drawer must show the new name too, so its rows are read from the renamed pod.
        host.navigate();
        host.until("the drawer row renamed", 5000, () -> within("drawer_options", "Track pod"));
    }

    @Test
    public void footAndMountAreWrittenToThePodAndStoredAsReadBack() throws Exception {
        signIn();
        openPage("Left laces");
        host.tap("edit_foot");
        host.current(EditFootActivity.class);
        host.tap("right_foot");
        // The foot code is at byte 1 of the pod's 0xAA04 configuration, and the server keeps the
        // foot as text.
        host.until("foot stored", 20000, () -> stored(LEFT).getMountFoot() == Foot.RIGHT.getCode());
        assertEquals(Foot.RIGHT.getCode(), left.configuration(0xAA04)[1]);
        assertEquals("right", onServer(LEFT_SERIAL).foot);
        assertEquals("a name the user gave stays", "Left laces", stored(LEFT).getName());
        host.until("page repainted", 5000, () -> textOf("foot", "Right"));

        host.tap("edit_location");
        host.current(EditMountActivity.class);
        host.tap("option_heel");
        host.until("mount stored", 20000, () -> stored(LEFT).getMountLocation() == Placement.HEEL.getCode());
        // The placement code is at byte 0 of the same configuration.
        assertEquals(Placement.HEEL.getCode(), left.configuration(0xAA04)[0]);
        assertEquals("heel", onServer(LEFT_SERIAL).placement);
        host.until("page repainted", 5000, () -> textOf("location", "Heel"));
    }

    @Test
    public void aDefaultNameFollowsTheFootAndTheSideKeepsItsPrimaryPod() throws Exception {
        signIn();
        openPage("Left laces");
        UserDevice pod = stored(LEFT);
        // Giving the pod the generated left laces name makes its name follow the foot.
        pod.setName(UserDevice.generateDeviceName(Foot.LEFT, Placement.LACES));
        store(pod);
        host.tap("edit_foot");
        host.current(EditFootActivity.class);
        host.tap("right_foot");
        // The generated name for the right foot is Right RunScribe, whereas the custom name in the
        // previous test stayed as it was.
        host.until("renamed after the foot", 20000, () -> "Right RunScribe".equals(stored(LEFT).getName()));
        assertEquals("Right RunScribe", onServer(LEFT_SERIAL).name);
        host.until("page repainted", 5000, () -> textOf("name", "Right RunScribe"));
        // The right side already has its primary pod.
        assertFalse(stored(LEFT).isPrimaryPod());
        assertTrue(stored(RIGHT).isPrimaryPod());
    }

    @Test
    public void theLedColourIsPreviewedOnThePodThenStored() throws Exception {
        signIn();
        openPage("Left laces");
        host.tap("edit_led");
        host.current(EditLedActivity.class);
        host.tap("blue_button");
        // The colour reaches the pod's LED on tapping, before continue_button stores it.
        host.until("blue shown on the pod", 10000, () -> Arrays.equals(new int[]{13, 10, 0, 0, 255}, left.led()));
        host.tap("continue_button");
        // Blue is stored as colour code 3 and sent to the server as blue.
        host.until("colour stored", 20000, () -> stored(LEFT).getLedColor() == 3);
        assertEquals("blue", onServer(LEFT_SERIAL).color);
        // Bytes 10 to 12 of the configuration hold the colour's three bytes, here 0, 0 and 255.
        assertArrayEquals(new byte[]{0, 0, (byte) 255}, Arrays.copyOfRange(left.configuration(0xAA04), 10, 13));
        host.until("page repainted", 5000, () -> textOf("led", "Blue"));
    }

    /** Pods of the coach: the two seeded ones and a third on the left heel; returns the left primary. */
    private String signInWithTwoLeftPods() throws Exception {
        start(pod -> pod, pod -> pod);
        // The third pod is put in range and listed on the server on the left heel, beside LEFT on
        // the left laces.
        PodStandIn.add(THIRD, "0a1b2c3d4e5f6073");
        host.server.addScribe("coach@example.com", "0a1b2c3d4e5f6073", THIRD, "left", "heel");
        signIn(LEFT, RIGHT, THIRD);
        // != on the two flags holds only when exactly one of the left pods is primary; which one
        // is not fixed, so it is returned.
        host.until("one primary on the left", 30000, () -> stored(LEFT).isPrimaryPod() != stored(THIRD).isPrimaryPod());
        return stored(LEFT).isPrimaryPod() ? LEFT : THIRD;
    }

    private static String nameOf(String address) {
        // Any address but LEFT is taken to be THIRD, which carries the server's left heel name.
        return address.equals(LEFT) ? "Left laces" : "left heel";
    }

    @Test
    public void theStarMakesThePodThePrimaryOfItsSide() throws Exception {
        String primary = signInWithTwoLeftPods();
        String other = primary.equals(LEFT) ? THIRD : LEFT;
        openPage(nameOf(other));
        host.tap("star");
        shows("Make this the primary left pod?", 5000);
        host.tap("Yes");
        // Moving the star swaps the flags of the two left pods only; the right pod keeps its own.
        host.until("primary moved", 5000, () -> stored(other).isPrimaryPod() && !stored(primary).isPrimaryPod());
        assertTrue(stored(RIGHT).isPrimaryPod());
    }

    @Test
    public void theScalingFactorGoesToTheProfileAndThePodsOfThatPlace() throws Exception {
        signIn();
        openPage("Left laces");
        // A factor of 1 is shown with six decimals before the edit.
        host.until("factor shown", 10000, () -> textOf("scale_factor", "1.000000"));
        host.tap("edit_scale_factor").type("edit_text", "1.05").tap("ok");
        shows("Scaling Factor updated", 10000);
        // The factor is read back from the server profile for the left laces place, to within
        // 1e-9.
        assertEquals(1.05, RunscribeApiManager.getApiService().getUserProfile().blockingFirst().body()
                .getScalingFactor(Foot.LEFT, Placement.LACES), 1e-9);
        // 1.05 = 21/20, each part written less one
        host.until("written to the pod", 20000, () -> left.configuration(0xAA04)[4] == 20 && left.configuration(0xAA04)[5] == 19);
        // The right pod, at another place, still holds 1/1, which written less one is 0.
        assertEquals("1/1 on the other side", 0, right.configuration(0xAA04)[4]);
    }

    @Test
    public void forgettingDeletesThePodAndPassesThePrimaryOn() throws Exception {
        String primary = signInWithTwoLeftPods();
        String other = primary.equals(LEFT) ? THIRD : LEFT;
        // The serial is taken while the pod is stored, because stored returns null after Forget.
        String serial = stored(primary).getSerialNumber();
        openPage(nameOf(primary));
        host.menu("forget_device");
        host.tap("Forget");
        host.until("deleted", 10000, () -> stored(primary) == null);
        assertNull(onServer(serial));
        assertTrue("the other left pod is the primary now", stored(other).isPrimaryPod());
        // page() is null once no pod page is resumed on Home.
        host.until("page closed", 5000, () -> page() == null);
        // The app also drops its link to the forgotten pod.
        host.until("unlinked", 10000, () -> !host.service.isConnected(primary));
    }
}
