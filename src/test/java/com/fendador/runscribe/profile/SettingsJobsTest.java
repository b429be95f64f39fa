/*
 * Exercises the settings page opened from the navigation drawer, under Robolectric with an AppHost
 * and two PodStandIn pods. Tests flip switches and pick list values, then check three outcomes:
 * the global or session shared preferences, the bytes written to the pods' configuration blocks,
 * and the intents the app sends outside, which the host keeps in host.outside. signInWithPods must
 * run before modes is used, since it sets the host and both pod fields. The server test uses
 * AppHost.launch without pods instead.
 */
package com.fendador.runscribe.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.PopupMenu;

import com.fendador.runscribe.RunscribeApp;
import com.fendador.runscribe.activity.FitFileSettingsActivity;
import com.fendador.runscribe.activity.SignInActivity;
import com.fendador.runscribe.activity.WebViewActivity;
import com.fendador.runscribe.start.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.List;
import java.util.Map;

import stubs.pod.PodStandIn;

/** The settings page and the server switch from the launcher, against the server and pod stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private AppHost host;
    private PodStandIn left;
    private PodStandIn right;

    @After
    public void close() {
        if (host != null) {
            host.close();
        }
    }

    /**
     * The caller sets the right pod's protocol, so a test can compare a pod that takes a setting
     * with one that does not; both links are awaited for up to 30000 ms.
     */
    private void signInWithPods(String rightProtocol) throws Exception {
        host = AppHost.start();
        left = PodStandIn.add("C4:7A:10:00:00:01", "0a1b2c3d4e5f6071");
        right = PodStandIn.add("C4:7A:10:00:00:02", "0a1b2c3d4e5f6072").protocol(rightProtocol);
        host.launchFromLauncher();
        host.signIn("coach@example.com", "coach-pass");
        host.until("pods connected", 30000, () -> host.service.isConnected(left.address())
                && host.service.isConnected(right.address()));
    }

    private SharedPreferences global() {
        // Global preferences hold the switches checked below, while the real-time and FIT values
        // are read from the session preferences.
        return RunscribeApp.getGlobalPreferences(host.app);
    }

    /** Auto start/stop (0 = on) and night mode, the last two bytes written of block AA04. */
    private static byte[] modes(PodStandIn pod) {
        byte[] block = pod.configuration(0xAA04);
        // Indexes 13 and 14 need a block of at least 15 bytes; a shorter one throws inside the
        // wait.
        return new byte[]{block[13], block[14]};
    }

    /** What the app offered through the phone's chooser the n-th time. */
    private Intent offered(int n) {
        // Keeps only chooser intents, skips the first n and unwraps EXTRA_INTENT; with fewer than
        // n + 1 choosers it returns null, which lets host.until poll on it.
        return host.outside.stream().filter(i -> Intent.ACTION_CHOOSER.equals(i.getAction())).skip(n).findFirst()
                .map(i -> (Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).orElse(null);
    }

    @Test
    public void settingsReachThePodsAndShareLogsAndTheDatabase() throws Exception {
        signInWithPods("3.17");
        // Before any change, byte 13 reads 0 on both pods, set when they connected.
        host.until("auto start/stop on, as configured on connecting", 10000, () -> modes(left)[0] == 0
                && modes(right)[0] == 0);
        host.navigate().tap("Settings");
        assertTrue(host.find("Version 2.4.7 (315)") != null);

        // Each switch asks for confirmation; after both OKs, both bytes on both pods must read 1.
        host.tap("auto_start_stop_switch").tap("OK").tap("night_mode_switch").tap("OK");
        host.until("modes on both pods", 10000, () -> modes(left)[0] == 1 && modes(left)[1] == 1
                && modes(right)[0] == 1 && modes(right)[1] == 1);
        host.tap("fast_sync_mode_switch").tap("delete_runs");
        // Each default passed to getBoolean is the opposite of the expected value, so a missing
        // key fails the assertion instead of passing.
        assertFalse(global().getBoolean("scribe.prefs.auto_start_stop", true));
        assertTrue(global().getBoolean("scribe.prefs.night_mode", false));
        assertFalse(global().getBoolean("scribe.prefs.fast_sync", true));
        assertFalse(global().getBoolean("scribe.prefs.delete.runs", true));
        host.tap("real_time_averaging").tap("Every step");
        assertTrue(host.find("Every step") != null);
        // Every step is stored as 1 in the session preferences; the default 0 makes a missing key
        // fail.
        assertEquals(1, RunscribeApp.getSessionPreferences(host.app).getInt("scribe.prefs.real_time_steps_value", 0));

        host.tap("create_trouble_ticket");
        // The ticket goes out as the first chooser intent, so offered(0) is polled until it
        // appears.
        host.until("mail offered", 20000, () -> offered(0) != null);
        Intent mail = offered(0);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.fendador.runscribe.provider", zip.getAuthority());
        Map<String, String> zipped = host.sharedZip(zip);
        // containsAll checks these three entries are present; extra entries in the zip do not fail
        // it.
        assertTrue(zipped.keySet().toString(), zipped.keySet().containsAll(List.of("app.log", "device.log", "config.log")));
        assertTrue("the app's own log", zipped.get("app.log").contains("Login pressed"));

        host.tap("faq");
        Bundle extras = host.current(WebViewActivity.class).getIntent().getExtras();
        // The link is matched by value under any extra key, so the test does not depend on the
        // key's name.
        assertTrue(extras.keySet().stream().anyMatch(k -> "https://pacetrack.example/support".equals(extras.get(k))));
        host.back();
        host.tap("send_database");
        // The database share is the second chooser, read without a wait, so it must be sent by the
        // time the tap returns.
        Intent share = offered(1);
        Uri database = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.fendador.runscribe.provider", database.getAuthority());
        // The share must grant read permission on the provider URI, and the exported file it names
        // must exist and be non-empty.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("export.realm", database.getLastPathSegment());
        assertTrue(new File(host.app.getFilesDir(), "export.realm").length() > 0);
    }

    @Test
    public void theAdministratorSwitchesTheServer() throws Exception {
        host = AppHost.launch();
        host.signIn("coach@example.com", "coach-pass");
        host.navigate().tap("Settings");
        // Without connected pods, no pod has reported its protocol, so the auto start/stop setting
        // is not shown.
        assertNull("no pod connected has told its protocol", host.find("Auto start/stop"));
        host.tap("server");
        PopupMenu servers = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's click listener with item 1 directly; the confirmation that follows
        // names the chosen server.
        shadowOf(servers).getOnMenuItemClickListener().onMenuItemClick(servers.getMenu().getItem(1));
        host.settle();
        assertTrue(host.find("Switch to STAGING(https://api.dev.example)?") != null);
        host.tap("OK");
        // Confirming sends the user back to sign-in and stores the chosen API URL in global
        // preferences.
        host.current(SignInActivity.class);
        assertEquals("https://api.dev.example", global().getString("scribe.prefs.api.url", ""));
    }

    @Test
    public void fitIntervalIsWrittenToEachPodThatTakesIt() throws Exception {
        signInWithPods("3.10");
        host.navigate().tap("Settings").tap("fit_file_settings");
        host.current(FitFileSettingsActivity.class);
        // The interval is expected to show 8 before any change.
        assertTrue(host.find("8") != null);
        // Rotating with the interval dialog open must close it; the dialog is then opened again to
        // pick 32.
        host.tap("fit_update_interval").rotate();
        assertNull("the dialog closes when the phone turns", host.openDialog());
        host.tap("fit_update_interval").tap("32");
        assertTrue(host.find("32") != null);
        assertEquals(32, RunscribeApp.getSessionPreferences(host.app).getInt("scribe.prefs.rate_fit", 0));
        // Byte 4 of block 0xAA0D reaches 32 on the left pod, while the right pod, on protocol
        // 3.10, keeps 0 there.
        host.until("interval on the left pod", 10000, () -> left.configuration(0xAA0D)[4] == 32);
        assertEquals("protocol 3.10 takes no FIT settings", 0, right.configuration(0xAA0D)[4]);
    }
}
