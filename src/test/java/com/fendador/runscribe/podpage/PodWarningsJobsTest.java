/*
 * Checks the battery warnings the app raises from what a pod reports, using the setup and helpers
 * of PodPageSetup. Each test builds the left pod through start with a given battery, hardware or
 * run history, signs in, and waits for the warning text or for the activity the warning leads to.
 * Two tests share syncTheLeftPodFromItsPage, which finishes a sync from the pod page's menu before
 * the warning is awaited.
 */
package com.fendador.runscribe.podpage;

import static org.junit.Assert.assertEquals;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.fendador.runscribe.activity.BatteryWarningActivity;
import com.fendador.runscribe.activity.CheckBatteryActivity;
import com.fendador.runscribe.activity.HomeActivity;
import com.fendador.runscribe.activity.sync.SingleSyncActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Battery and memory warnings on Home, the pod page and the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class PodWarningsJobsTest extends PodPageSetup {

    @Test
    public void aLowBatteryIsWarnedOnThePodPage() throws Exception {
        start(pod -> pod.battery(5), pod -> pod);
        signIn(LEFT, RIGHT);
        openPage("Left laces");
        host.until("banner", 10000, () -> textOf("warning_banner_text", "Recharge the battery"));
    }

    @Test
    public void theBannerOfAnOldPodOpensTheBatteryAdviceForItsBattery() throws Exception {
        start(pod -> pod.hardware(1).protocol("1.9").battery(10), pod -> pod);
        signIn(LEFT, RIGHT);
        openPage("Left laces");
        host.until("banner", 10000, () -> textOf("warning_banner_text", "Recharge or replace the battery"));
        host.tap("device_info_warning_banner");
        host.current(BatteryWarningActivity.class);
        // Page 1 of the pager is the tab the message calls recharge, expected for this pod built
        // with hardware 1 and protocol 1.9.
        assertEquals("a rechargeable pod opens on the recharge tab", 1, ((ViewPager) host.find("pager")).getCurrentItem());
    }

    /** Signs in, syncs the left pod from its page's menu and finishes the sync. */
    private void syncTheLeftPodFromItsPage() {
        signIn(LEFT, RIGHT);
        openPage("Left laces");
        host.menu("sync_device");
        host.current(SingleSyncActivity.class);
        // The sync must report complete before Finished is tapped; callers then wait for whatever
        // the finished sync leads to.
        shows("Sync complete", 60000);
        host.tap("Finished");
    }

    @Test
    public void aSyncOfALowPodIsFollowedByTheDashboardWarning() throws Exception {
        long hourAgo = System.currentTimeMillis() / 1000 - 3600;
        start(pod -> pod.battery(5).run(hourAgo, 600), pod -> pod);
        syncTheLeftPodFromItsPage();
        // The low-battery message is only looked for once HomeActivity is current again.
        host.until("back on the pod page", 10000, () -> host.current() instanceof HomeActivity);
        shows("The battery of Left laces is low. Recharge or replace it.", 20000);
    }

    @Test
    public void aFileCutShortByACoinCellSendsTheRunnerToCheckTheBattery() throws Exception {
        long hourAgo = System.currentTimeMillis() / 1000 - 3600;
        // The left pod holds a full run two hours before hourAgo and a cut-short run at hourAgo,
        // with battery type 0 on hardware 1.
        start(pod -> pod.hardware(1).protocol("1.9").batteryType(0).run(hourAgo - 7200, 600).prematureRun(hourAgo, 600),
                pod -> pod);
        syncTheLeftPodFromItsPage();
        // the server processes the uploads; the runner goes back to the dashboard and pulls it down
        host.pass(3000);
        host.back();
        // The refresh is started on the SwipeRefreshLayout itself; CheckBatteryActivity is then
        // awaited for up to 60000 ms.
        host.refresh((SwipeRefreshLayout) host.find("swipeRefreshLayout"));
        host.until("checking the battery", 60000, () -> host.isOpen(CheckBatteryActivity.class));
    }
}
