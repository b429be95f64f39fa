/*
 * Reads the app's dynamic launcher shortcuts by short label and fires them through host.shortcut,
 * checking the pods' modes, laps and files after each one. The first shortcut arrives with Home
 * closed and both pods released; the rest arrive while Home is open.
 */
package com.fendador.runscribe.home;

import static org.junit.Assert.assertEquals;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.fendador.runscribe.activity.HomeActivity;
import com.fendador.runscribe.start.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import stubs.pod.PodStandIn;

/** The launcher shortcuts follow the recording state, and each one drives the control bar on Home. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {

    private AppHost host;

    @After
    public void close() {
        if (host != null) {
            host.close();
        }
    }

    /**
     * A TreeSet, so comparing with the expected labels ignores the order in which the shortcuts
     * are published.
     */
    private Set<String> shortcuts() {
        Set<String> labels = new TreeSet<>();
        for (ShortcutInfo s : host.app.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            labels.add(String.valueOf(s.getShortLabel()));
        }
        return labels;
    }

    private void untilShortcuts(String... labels) {
        // The message holds the labels seen when the wait began; the wait needs the exact set, so
        // an extra shortcut also fails it.
        host.until("shortcuts " + String.join(", ", labels) + " (not " + shortcuts() + ")", 10000,
                () -> shortcuts().equals(new TreeSet<>(Arrays.asList(labels))));
    }

    @Test
    public void shortcutsFollowTheRecordingStateAndDriveTheControlBar() throws Exception {
        HomeRun run = HomeRun.signedInWithPods();
        host = run.host;
        PodStandIn left = run.left;
        PodStandIn right = run.right;
        untilShortcuts("Sync", "Start recording");

        // The app is left; the shortcut creates Home anew.
        host.back();
        // Waiting for both pods to disconnect makes the next shortcut start Home and link the pods
        // anew.
        host.until("Home closed and pods let go", 10000, () -> !host.isOpen(HomeActivity.class)
                && !left.connected() && !right.connected());
        host.shortcut("Start recording");
        host.current(HomeActivity.class);
        // Mode 2 is recording, 3 is paused and 1 is stopped, as the wait labels show.
        host.until("recording", 30000, () -> left.currentMode() == 2 && right.currentMode() == 2);
        untilShortcuts("Lap", "Stop recording", "Pause recording");

        // With Home open, the shortcut comes as a new intent.
        host.shortcut("Lap");
        // One lap adds exactly one annotation on each pod.
        host.until("lap", 10000, () -> left.annotations().size() == 1 && right.annotations().size() == 1);
        host.shortcut("Pause recording");
        host.until("paused", 10000, () -> left.currentMode() == 3 && right.currentMode() == 3);
        untilShortcuts("Stop recording", "Resume recording");
        host.shortcut("Resume recording");
        host.until("resumed", 10000, () -> left.currentMode() == 2 && right.currentMode() == 2);
        host.shortcut("Stop recording");
        host.until("stopped", 10000, () -> left.currentMode() == 1 && right.currentMode() == 1);
        untilShortcuts("Sync", "Start recording");
        // Pausing and resuming within one recording leaves a single file on each pod.
        assertEquals(1, left.files().size());
        assertEquals(1, right.files().size());
    }
}
