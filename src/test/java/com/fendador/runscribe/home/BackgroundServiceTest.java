/*
 * Robolectric test of RunscribeService across a round trip to the background.
 * HomeRun.signedInWithPods gives a signed-in host with a left and a right pod. The test checks
 * what was stored from the left pod and what was written back to its configuration blocks. It then
 * presses Home and waits until both links drop. While the app is away it changes the profile, the
 * runners and the EULA through the API service. On return it waits for the refreshed data, agrees
 * to the new EULA and waits until both pods are ready again.
 */
package com.fendador.runscribe.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.fendador.runscribe.Session;
import com.fendador.runscribe.activity.EULAActivity;
import com.fendador.runscribe.activity.HomeActivity;
import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.dao.UserProfileDAO;
import com.fendador.runscribe.model.CreateRunnerBody;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.runscribe.rest.RunscribeApiManager;
import com.fendador.runscribe.rest.model.UserProfile;
import com.fendador.runscribe.start.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** RunscribeService connects and configures the pods, and follows the app to the background and back. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

    private AppHost host;

    @After
    public void close() {
        if (host != null) {
            host.close();
        }
    }

    @Test
    public void connectedPodsAreStoredAndConfiguredAndTheServiceFollowsTheAppToTheBackgroundAndBack() throws Exception {
        HomeRun run = HomeRun.signedInWithPods();
        host = run.host;

        // Firmware, hardware, battery and voltage were read from the pod when it connected and
        // stored in its device record.
        UserDevice left = new UserDeviceDAO().findUserDevice(run.left.address()).blockingFirst();
        assertEquals("3.17", left.getFirmwareVersion());
        assertEquals("3.0", left.getHardwareVersion());
        assertEquals(80, (int) left.getBatteryLevel());
        assertEquals(4020, (int) left.getLastKnownVoltage());
        // The pod's configuration follows the stored pod (laces, left, green) and the coach's profile.
        host.until("configuration written", 10000, () -> run.left.configuration(0xAA04)[11] == (byte) 255);
        byte[] control = run.left.configuration(0xAA04);
        assertArrayEquals(new byte[]{1, 0, 25, 75}, Arrays.copyOf(control, 4));
        assertArrayEquals(new byte[]{0x0C, 0x1C, 0x0B, (byte) 0xB8, 0, (byte) 255, 0, 0},
                Arrays.copyOfRange(control, 6, 14));
        assertArrayEquals(new byte[]{(byte) 168, 62, 1}, Arrays.copyOf(run.left.configuration(0xAA08), 3));
        assertEquals(8, run.left.configuration(0xAA0D)[4]);

        host.pressHome();
        // Both pods must lose their link, not just one.
        host.until("pods let go in the background", 10000, () -> !run.left.connected() && !run.right.connected());

        // Meanwhile the coach's profile, runners and EULA change on the server.
        UserProfile profile = RunscribeApiManager.getApiService().getUserProfile().blockingFirst().body();
        profile.firstName = "Cassie";
        RunscribeApiManager.getApiService().updateUserProfile(profile).blockingFirst();
        CreateRunnerBody runner = new CreateRunnerBody();
        runner.setFirstName("Nia");
        RunscribeApiManager.getApiService().createNewRunner(runner).blockingFirst();
        host.server.publishEula("2.2");

        host.returnToApp();
        String coach = Session.get().getAdminUser().getUserId();
        host.until("profile and runners refreshed", 10000, () ->
                "Cassie".equals(new UserProfileDAO().findUserProfile(coach).blockingFirst().firstName)
                        && new UserProfileDAO().getRunners().blockingFirst().size() == 3);
        // The newly published EULA version makes the app ask for consent again before Home.
        host.current(EULAActivity.class);
        host.menu("Agree");
        host.current(HomeActivity.class);
        // Reconnection waits up to 30 s for both pods, after the EULA is agreed.
        host.until("pods connected again", 30000, () -> run.ready(run.left) && run.ready(run.right));
    }
}
