package com.fendador.runscribe.home;

import android.widget.TextView;

import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.runscribe.start.AppHost;

import java.io.IOException;

import stubs.pod.PodStandIn;

/** A run of the app signed in as the seeded coach, with the coach's two pods in range. */
final class HomeRun {

    final AppHost host;
    final PodStandIn left;
    final PodStandIn right;

    private HomeRun(AppHost host, PodStandIn left, PodStandIn right) {
        this.host = host;
        this.left = left;
        this.right = right;
    }

    /** The stand-ins up and the coach's pods in range, before the launch. */
    static HomeRun withPods() throws IOException {
        AppHost host = AppHost.start();
        return new HomeRun(host, PodStandIn.add("C4:7A:10:00:00:01", "0a1b2c3d4e5f6071"),
                PodStandIn.add("C4:7A:10:00:00:02", "0a1b2c3d4e5f6072"));
    }

    static HomeRun signedInWithPods() throws IOException {
        return withPods().signIn();
    }

    /**
     * Launches and signs in as the coach with the phone's Bluetooth off, then turns it on and waits
     * until the app has connected both pods and stored what they report. (The first Home of a JVM
     * takes Robolectric longer than the app's 1 s activity transition, and the app then takes
     * itself for backgrounded for a moment: with Bluetooth off that moment meets no connection.)
     */
    HomeRun signIn() {
        return signIn(() -> { }, left, right);
    }

    /** As signIn(), waiting for these pods only, with a look at the screen at every moment of the wait. */
    HomeRun signIn(Runnable watch, PodStandIn... pods) {
        try {
            host.setBluetooth(false);
            host.launchFromLauncher();
            host.signIn("coach@example.com", "coach-pass");
            host.setBluetooth(true);
            host.until("pods connected and stored", 30000, () -> {
                watch.run();
                for (PodStandIn pod : pods) {
                    if (!ready(pod)) {
                        return false;
                    }
                }
                return true;
            });
        } catch (RuntimeException | Error e) {
            host.close();
            throw e;
        }
        return this;
    }

    boolean ready(PodStandIn pod) {
        UserDevice stored = new UserDeviceDAO().findUserDevice(pod.address()).blockingFirst(null);
        return host.service.isConnected(pod.address()) && stored != null && stored.getHardwareVersion() != null;
    }

    String text(String id) {
        return String.valueOf(((TextView) host.find(id)).getText());
    }
}
