/*
 * Signs in through HomeRun, reads Home's navigation drawer as text from host.describe() and taps
 * its rows to see which page each one opens. The first test brings the right pod into range only
 * after sign-in, so the pod warnings arrive in two waves. Snackbar texts are gathered into one set
 * at every poll because each snackbar is shown only for a while. The second test checks the rows
 * that change when the coach views a runner and when a runner account signs in.
 */
package com.fendador.runscribe.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.recyclerview.widget.RecyclerView;

import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.activity.HomeActivity;
import com.fendador.runscribe.activity.SignInActivity;
import com.fendador.runscribe.activity.runners.RunnersActivity;
import com.fendador.runscribe.activity.setup.DeviceSetupActivity;
import com.fendador.runscribe.btle.BluetoothActivity;
import com.fendador.runscribe.start.AppHost;
import com.fendador.runscribe.ui.addAdminScribe.AddAdminScribeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Home with its navigation drawer of pages and pods, its routes and its snackbars. */
@RunWith(RobolectricTestRunner.class)
public class HomeDrawerTest {

    /**
     * Order matters: the first two come from the left pod's state and are awaited together through
     * subList(0, 2), while the third needs the right pod.
     */
    private static final List<String> SNACKBARS = Arrays.asList("A pod needs calibration", "A pod has a low battery",
            "A firmware update is available for Right laces");

    private AppHost host;

    @After
    public void close() {
        // host stays null when the test fails before HomeRun has started it.
        if (host != null) {
            host.close();
        }
    }

    private RecyclerView openDrawer() {
        // navigate() is called only when the list is absent or hidden, so a drawer that is already
        // open is left as it is.
        if (host.find("drawer_options") == null || !host.find("drawer_options").isShown()) {
            host.navigate();
        }
        RecyclerView rows = (RecyclerView) host.find("drawer_options");
        // RecyclerView lays out only the rows near its position, so reading starts from row 0.
        rows.scrollToPosition(0);
        host.settle();
        return rows;
    }

    /** Opens the drawer and returns what it shows, scrolled from its first row to its last. */
    private String drawer() {
        RecyclerView rows = openDrawer();
        String top = host.describe();
        // The two readings may repeat rows in the middle, and the callers test only with contains,
        // which allows that.
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        return top + host.settle().describe();
    }

    /** Opens the drawer, taps the row and tells which page is shown then. */
    private String route(String row) {
        // Each route starts from Home and ends with back() to return there for the next one.
        host.current(HomeActivity.class);
        RecyclerView rows = openDrawer();
        // Lower rows such as the pods and Add pod are not laid out while the list is at its top.
        if (host.find(row) == null) {
            rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        }
        host.settle().tap(row);
        // The first described line names the page now shown, a fragment or an activity class,
        // which is what the asserts search for.
        String shown = host.describe().split("\n")[0];
        host.back();
        return shown;
    }

    /**
     * Adds whichever snackbar texts are on screen now; the set ignores the same text when later
     * polls see it again.
     */
    private void collectSnackbars(Set<String> seen) {
        for (String text : SNACKBARS) {
            if (host.find(text) != null) {
                seen.add(text);
            }
        }
    }

    @Test
    public void theDrawerListsPagesAndPodsWithTheirStateRoutesEachRowAndHomeWarnsOfPodState() throws Exception {
        HomeRun run = HomeRun.withPods();
        host = run.host;
        // The left pod runs the latest firmware, lacks its calibration and its battery is low; the
        // right pod comes later, with a firmware update for it on the server.
        run.left.protocol("3.21").uncalibrated().battery(5);
        // Out of range at launch, so the sign-in below waits for the left pod only.
        run.right.inRange(false);
        Set<String> seen = new HashSet<>();
        // collectSnackbars runs at every poll of the sign-in wait, so snackbars shown before that
        // wait ends are not missed.
        run.signIn(() -> collectSnackbars(seen), run.left);

        SharedPreferences global = RunscribeApp.getGlobalPreferences(host.app);
        assertEquals("clinician", global.getString("scribe.prefs.account_type", null));
        assertEquals(new HashSet<>(Arrays.asList("administrator", "raw_data", "sacral")),
                global.getStringSet("scribe.prefs.account_permissions", null));
        host.until("calibration and battery snackbars", 15000, () -> {
            collectSnackbars(seen);
            return seen.containsAll(SNACKBARS.subList(0, 2));
        });
        run.right.inRange(true);
        host.until("firmware snackbar", 30000, () -> {
            collectSnackbars(seen);
            // ready means the right pod is connected and stored with its hardware version.
            return seen.containsAll(SNACKBARS) && run.ready(run.right);
        });

        String drawer = drawer();
        for (String row : new String[]{"Dashboard", "Casey", "Real time", "Developer utilities", "Settings",
                "Left laces", "Battery level low", "Right laces", "Firmware update available", "Add pod"}) {
            // Rows are matched as whole described lines, two spaces in and ending at a newline, so
            // a name inside a longer text does not count.
            assertTrue(row + " in\n" + drawer, drawer.contains("  " + row + "\n"));
        }
        // Pod selection rows appear only while the coach views a runner, as the second test shows.
        assertFalse(drawer.contains("Select left pod"));

        assertTrue(route("Casey").contains("GeneralProfileClinicFragment"));
        assertTrue(route("Real time").contains("RealTimeFragment"));
        assertTrue(route("Settings").contains("SettingsFragment"));
        assertTrue(route("Right laces").contains("DeviceInfoFragment"));
        assertTrue(route("Developer utilities").contains(BluetoothActivity.class.getSimpleName()));
        assertTrue(route("Add pod").contains(DeviceSetupActivity.class.getSimpleName()));
    }

    @Test
    public void theCoachViewingARunnerPicksPodsForThemAndARunnerAccountHasNoDeveloperRow() throws Exception {
        host = HomeRun.signedInWithPods().host;
        host.tap("rl_named_title");
        host.current(RunnersActivity.class);
        // Choosing a runner brings Home back showing that runner, and the drawer then offers a
        // select row for the left, right and sacral pods.
        host.tap("Riley Runner");
        host.current(HomeActivity.class);
        String drawer = drawer();
        assertTrue(drawer, drawer.contains("Select left pod") && drawer.contains("Select right pod")
                && drawer.contains("Select sacral pod"));
        host.tap("Select left pod");
        host.current(AddAdminScribeActivity.class);
        host.back();

        host.current(HomeActivity.class);
        openDrawer();
        host.tap("Riley");
        host.menu("logout");
        host.current(SignInActivity.class);
        host.signIn("runner@example.com", "runner-pass");
        drawer = drawer();
        assertTrue(drawer, drawer.contains("Settings"));
        assertFalse(drawer, drawer.contains("Developer utilities") || drawer.contains("Select left pod"));
    }
}
