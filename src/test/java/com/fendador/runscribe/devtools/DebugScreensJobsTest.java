/*
 * Robolectric tests for debug screens that are started straight by intent, and for the sample pods
 * an emulator gets. The first test opens the bar-graph playground and the setup wizard through
 * AppHost. The second needs no AppHost. It sets up a signed-in Realm, makes Build look like an
 * emulator, resets the cached emulator score and the static Realm configuration by reflection, and
 * sets up the Realm again for the admin user. close undoes the sign-in and the cached score so
 * that later tests start clean.
 */
package com.fendador.runscribe.devtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fendador.runscribe.Session;
import com.fendador.runscribe.activity.VerticalBarPlayground;
import com.fendador.runscribe.activity.setup.SearchForRunscribeFragment;
import com.fendador.runscribe.activity.setup.TestSpellsActivity;
import com.fendador.runscribe.dao.RealmSetup;
import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.runscribe.start.AppHost;
import com.fendador.runscribe.util.EmulatorDetector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The debug screens started from their manifest entries, and the emulator's sample pods. */
@RunWith(RobolectricTestRunner.class)
public class DebugScreensJobsTest {

    private AppHost host;

    @After
    public void close() throws Exception {
        if (host != null) {
            host.close();
        }
        // Signs out even when no host was started, as in the emulator test.
        RealmSetup.signout();
        // Resets the detector's cached score so that the next test reads Build again.
        emulatorRating(-1);
    }

    /** EmulatorDetector keeps its score for the process: a test that changes Build computes it again. */
    private static void emulatorRating(int rating) throws Exception {
        // The score is a private static field, so reflection is used and setInt takes null in
        // place of an instance.
        Field field = EmulatorDetector.class.getDeclaredField("rating");
        field.setAccessible(true);
        field.setInt(null, rating);
    }

    private void startActivity(Class<?> cls) {
        // The intent is started from the application context, not an Activity, so Android requires
        // FLAG_ACTIVITY_NEW_TASK.
        host.app.startActivity(new Intent(host.app, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The value shown above each bar of the graph. */
    private List<String> barValues() {
        ViewGroup graph = (ViewGroup) host.find("stat_graph");
        List<String> values = new ArrayList<>();
        for (int i = 0; i < graph.getChildCount(); i++) {
            // Each bar in the graph is a ViewGroup whose first child is the TextView holding its
            // value, so a bar with no value gives "".
            values.add(String.valueOf(((TextView) ((ViewGroup) graph.getChildAt(i)).getChildAt(0)).getText()));
        }
        return values;
    }

    @Test
    public void playgroundDrawsItsDaysAndValuesAndTheWizardStartsAtTheSearch() throws Exception {
        host = AppHost.launch();
        startActivity(VerticalBarPlayground.class);
        host.current(VerticalBarPlayground.class);
        // Before any update, the playground shows 30 bars.
        assertEquals(30, barValues().size());
        host.type("numdays", "5").tap("update_days").tap("update_values");
        // Bars 0, 2 and 4 show 3.9; bar 1 (1 + 2 a multiple of 3) 1.5; bar 3 nothing.
        assertEquals(Arrays.asList("3.9", "1.5", "3.9", "", "3.9"), barValues());
        host.tap("reset");
        assertEquals(Arrays.asList("", "", "", "", ""), barValues());

        startActivity(TestSpellsActivity.class);
        TestSpellsActivity wizard = host.current(TestSpellsActivity.class);
        // The wizard's first fragment must be the search step.
        assertTrue(((FragmentActivity) wizard).getSupportFragmentManager().getFragments().get(0)
                instanceof SearchForRunscribeFragment);
        assertNotNull(host.find("Searching for pods…"));
    }

    private static List<String> samplePods() {
        List<String> pods = new ArrayList<>();
        for (UserDevice pod : new UserDeviceDAO().listUserDevices().toList().blockingGet()) {
            pods.add(pod.getAddress() + " " + pod.getName() + " " + pod.getHardwareVersion() + " " + pod.getProtocol().getVersion());
        }
        return pods;
    }

    @Test
    @Config(application = Application.class)
    public void onAnEmulatorTheRealmIsClearedAndTheSecondSamplePodReplacesTheFirst() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Session.init(context);
        // Signs in user 42 and writes one device of its own at AA:07, which the emulator path must
        // later remove.
        RealmSetup.setupRealm(context, Session.get().onUserLogin("42", "token-42"));
        UserDevice own = new UserDevice();
        own.setAddress("AA:07");
        new UserDeviceDAO().insertOrUpdateUserDevice(own).blockingFirst();

        // The app starts again, on an emulator.
        ShadowBuild.setProduct("sdk");
        ShadowBuild.setBrand("generic");
        ShadowBuild.setDevice("generic");
        ShadowBuild.setModel("sdk");
        ShadowBuild.setHardware("goldfish");
        // Without this reset, the score cached from the real-device Build would be reused.
        emulatorRating(-1);
        Field config = RealmSetup.class.getDeclaredField("REALM_CONFIG");
        config.setAccessible(true);
        // Clearing the static config makes setupRealm build its configuration again instead of
        // returning early with the old one.
        config.set(null, null);
        RealmSetup.setupRealm(context, Session.get().getAdminUser());
        // The samples are written one after the other on the DAO's one thread: the last one ends it.
        List<String> pods = samplePods();
        // Polls every 50 ms for up to 5 s until the second sample shows up, reading the list again
        // after each sleep.
        for (long end = System.currentTimeMillis() + 5000; !pods.contains("xyzabc scribe-two 1.0 1.6")
                && System.currentTimeMillis() < end; pods = samplePods()) {
            Thread.sleep(50);
        }
        // Both samples have remote id 0, the primary key, so the second one replaces the first.
        assertEquals(Arrays.asList("xyzabc scribe-two 1.0 1.6"), pods);
    }
}
