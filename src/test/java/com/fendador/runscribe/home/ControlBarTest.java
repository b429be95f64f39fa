/*
 * Robolectric tests of the dashboard's recording control bar with two pods. signInWithPods copies
 * the host and both pods from HomeRun. press asserts that a button is enabled before tapping it.
 * untilModes waits until both pods report the same mode. The first test goes through record, lap,
 * pause, resume, stop, LEDs and travel mode. The second makes the pods still, and later takes one
 * out of range, to check the cases where recording does not start or a stop is missed.
 */
package com.fendador.runscribe.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.fendador.runscribe.btle.DeviceControlManager;
import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.start.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.pod.PodStandIn;

/** The recording control bar on the dashboard, with the coach's two pods from the pod stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ControlBarTest {

    private AppHost host;
    private PodStandIn left;
    private PodStandIn right;

    @After
    public void close() {
        if (host != null) {
            host.close();
        }
    }

    private void signInWithPods() throws Exception {
        HomeRun run = HomeRun.signedInWithPods();
        host = run.host;
        left = run.left;
        right = run.right;
    }

    private String text(String id) {
        return String.valueOf(((TextView) host.find(id)).getText());
    }

    /**
     * Failing on a disabled button keeps a tap that does nothing from passing unseen.
     */
    private void press(String id) {
        assertTrue(id + " enabled", host.find(id).isEnabled());
        host.tap(id);
    }

    private void untilModes(int mode) {
        // Both pods must report the mode, so one lagging pod keeps the wait going for up to 10 s.
        host.until("pods in mode " + mode, 10000, () -> left.currentMode() == mode && right.currentMode() == mode);
    }

    @Test
    public void theBarRecordsPausesLapsAndStopsOnEveryPodAndTogglesLedsAndTravelMode() throws Exception {
        signInWithPods();
        press("rec_button");
        untilModes(2);
        host.until("two pods counted", 5000, () -> "2".equals(text("rec_devices_num_tv")));
        // The timer must show 00:01 to 00:09, which proves it has started counting without needing
        // an exact second.
        host.until("timer running", 5000, () -> text("recording_timer_text_view").matches("00:0[1-9]"));

        press("lap_button");
        host.until("lap on both pods", 5000, () -> left.annotations().size() == 1 && right.annotations().size() == 1);
        assertEquals(9, left.annotations().get(0)[1]); // FIT event LAP
        assertEquals("1", text("lap_counter_text_view"));

        press("pause_button");
        untilModes(3);
        assertTrue(host.find("pause_button").isSelected());
        // While paused the lap button is disabled, so press would fail on it.
        assertTrue("no lap while paused", !host.find("lap_button").isEnabled());
        press("pause_button");
        untilModes(2);

        press("stop_button");
        untilModes(1);
        host.until("main bar back", 5000, () -> host.find("rec_button").isShown());
        // Each pod holds exactly one file once recording stops.
        assertEquals(1, left.files().size());
        assertEquals(1, right.files().size());

        press("led_button");
        // Both pods' first LED value reaches 13; the colour values are then checked per pod.
        host.until("LEDs lit in the pods' colours", 5000, () -> left.led()[0] == 13 && right.led()[0] == 13);
        assertEquals(255, left.led()[3]); // green
        assertEquals(255, right.led()[4]); // blue
        assertTrue(host.find("led_button").isSelected());

        press("zzz_button");
        untilModes(7);
        host.until("travel mode stored", 5000, () -> new UserDeviceDAO().findUserDevice(left.address()).blockingFirst()
                .isTravelModeEnabled());
        assertTrue(host.find("zzz_button").isSelected());
        // In travel mode the record button is disabled.
        assertTrue("no recording in travel mode", !host.find("rec_button").isEnabled());
    }

    @Test
    public void stillPodsStartNothingAndAPodThatMissedTheStopIsStoppedWhenItReturns() throws Exception {
        signInWithPods();
        // Both pods report being still, so record finds no pod to start and stays IDLE.
        left.still(30);
        right.still(30);
        press("rec_button");
        host.until("no active devices", 10000, () -> host.find("Not ready") != null);
        assertEquals(1, left.currentMode());
        assertEquals(DeviceControlManager.RecordingState.IDLE, DeviceControlManager.getInstance().getRecordingState());

        // Only the left pod moves again, so the retry records on it alone and the right stays in
        // mode 1.
        left.still(-1);
        host.tap("Try again");
        host.until("the moving pod records", 10000, () -> left.currentMode() == 2 && "1".equals(text("rec_devices_num_tv")));
        assertEquals(1, right.currentMode());

        // Drops the left pod's link while it is still recording.
        left.inRange(false);
        host.until("link lost", 10000, () -> !host.service.isConnected(left.address()));
        press("stop_button");
        // Advances the main looper's clock 31 s without real waiting, so the stop's pending time
        // limit runs out.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
        host.until("stop time-out", 5000, () -> host.find("No") != null);
        host.tap("No");
        host.until("main bar back", 5000, () -> host.find("rec_button").isShown());
        // Declining the time-out dialog returns to the main bar, though the left pod never got the
        // stop and is still in mode 2.
        assertEquals(2, left.currentMode());

        left.inRange(true);
        // Once back in range, the pod is stopped and keeps the one file it recorded.
        host.until("stopped when it returns", 30000, () -> left.currentMode() == 1);
        assertEquals(1, left.files().size());
    }
}
