/*
 * Checks the real-time screen end to end. Three pods are added, and the third is registered on the
 * server as a left sacrum pod. The user sets four-step averaging in Settings and opens Real time,
 * and the test reads the card values as shown text. It then checks that the streams stop while
 * editing and on leaving, and that saving stores the card order in session preferences.
 */
package com.fendador.runscribe.calibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fendador.runscribe.start.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubs.pod.PodStandIn;

/** Real-time metrics, from the launcher against the pod stand-in; a tall screen shows every card. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class RealTimeJobTest {

    private AppHost host;

    @After
    public void close() {
        if (host != null) {
            host.close();
        }
    }

    /** The first value shown on the card with this title. */
    private String value(String title) {
        List<String> texts = new ArrayList<>();
        // Climbs two parents from the title view to the card and collects every shown TextView in
        // tree order. Index 1 is taken as the value, so get(1) throws if the card shows fewer than
        // two texts.
        texts(host.find(title).getParent().getParent(), texts);
        return texts.get(1);
    }

    private static void texts(Object view, List<String> texts) {
        // Hidden TextViews are skipped. A TextView is treated as a leaf, and each ViewGroup is
        // walked depth first.
        if (view instanceof TextView && ((View) view).isShown()) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void realTimeShowsTheMetricsOfThePrimaryPodsAveragedOverTheChosenSteps() throws Exception {
        host = AppHost.start();
        PodStandIn left = PodStandIn.add("C4:7A:10:00:00:01", "0a1b2c3d4e5f6071");
        PodStandIn right = PodStandIn.add("C4:7A:10:00:00:02", "0a1b2c3d4e5f6072");
        PodStandIn sacral = PodStandIn.add("C4:7A:10:00:00:03", "0a1b2c3d4e5f6073");
        // Only the third pod is added to the coach's scribes here, with the values left and
        // sacrum.
        host.server.addScribe("coach@example.com", "0a1b2c3d4e5f6073", "C4:7A:10:00:00:03", "left", "sacrum");
        host.launchFromLauncher();
        host.signIn("coach@example.com", "coach-pass");
        host.until("pods connected", 40000, () -> left.connected() && right.connected() && sacral.connected());

        // Settings: averaged over four steps
        host.navigate();
        host.tap("Settings");
        host.tap("real_time_averaging");
        host.tap("Four steps");
        host.navigate();
        host.tap("Real time");

        // Waits until PodStandIn reports 0xAA on both laces pods and 0xAB on the sacral one.
        host.until("streams", 10000, () -> left.polling() == 0xAA && right.polling() == 0xAA && sacral.polling() == 0xAB);
        // The cards count as filled once Vertical Osc is found and Impact Gs no longer reads 0.0.
        host.until("cards filled", 10000, () -> host.find("Vertical Osc") != null && !value("Impact Gs").equals("0.0"));
        // the pods' cadence runs 86, 87, 88, 89 steps a minute: any four steps average to 87
        for (int i = 0; i < 3; i++) {
            // Each pass advances the clock 1100 ms. The stride rate must read 87.0 after each of
            // the three passes, so the average must not drift as new steps arrive.
            host.pass(1100);
            assertEquals("87.0", value("Stride Rate"));
        }
        assertNotEquals("0.0", value("Vertical Osc"));

        // while the cards are edited the pods stop streaming
        host.menu("edit");
        host.until("streams stopped", 5000, () -> left.polling() == 0 && right.polling() == 0 && sacral.polling() == 0);
        host.menu("save");
        host.until("streams again", 5000, () -> left.polling() == 0xAA && sacral.polling() == 0xAB);
        // The saved list is a JSON array of card titles in their order, read from the session
        // preferences file under the metrics-list key.
        assertEquals("[\"Impact Gs\",\"Braking Gs\",\"Stride Rate\",\"Stride Length\",\"Contact Time\",\"Flight Ratio\","
                        + "\"Power\",\"Pronation\",\"Vertical Osc\"]",
                host.app.getSharedPreferences("scribe.shared_prefs.session", Context.MODE_PRIVATE)
                        .getString("scribe.prefs.real_time_metrics_list", null));

        host.back();
        host.until("streams stopped on leaving", 5000, () -> left.polling() == 0 && right.polling() == 0 && sacral.polling() == 0);
    }
}
