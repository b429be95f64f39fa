/*
 * Robolectric tests that drive the whole sync path from the dashboard. AppHost starts the app with
 * host.server, and PodStandIn pods hold runs. Each test taps through the sync screens, then checks
 * the pod's files and last erase, the stored RunFile rows, the fields host.server received and the
 * per-serial last-sync time. Waits are host.until conditions with timeouts rather than fixed
 * sleeps, and the shared host is closed after every test.
 */
package com.fendador.runscribe.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fendador.runscribe.activity.sync.MultiSyncActivity;
import com.fendador.runscribe.activity.sync.SingleSyncActivity;
import com.fendador.runscribe.dao.RunFileDAO;
import com.fendador.runscribe.model.RunFile;
import com.fendador.runscribe.model.RunFileStatus;
import com.fendador.runscribe.start.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.Map;

import stubs.pod.PodStandIn;

/** Sync from the launcher: pods synced, their runs uploaded to the server stand-in and erased. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    /**
     * Set by each test and closed in close(). It stays null if a test fails before AppHost.start
     * returns, hence the null check there.
     */
    private AppHost host;

    @After
    public void close() {
        if (host != null) {
            host.close();
        }
    }

    /**
     * Blocks on the DAO query for one pod address and status, so the list is complete when it
     * returns; it is used in assertions and inside until conditions.
     */
    private static List<RunFile> runFiles(String address, RunFileStatus status) {
        return new RunFileDAO().findByDevice(address, status).toList().blockingGet();
    }

    /**
     * Reads the last-sync time stored per pod serial. The default 0 means nothing was stored, so a
     * value above 0 shows the sync wrote it.
     */
    private long lastSync(String serial) {
        return host.app.getSharedPreferences("scribe.shared_prefs.global", Context.MODE_PRIVATE)
                .getLong("scribe.prefs.last_sync_time_" + serial, 0);
    }

    @Test
    public void syncOnePodUploadsAndErasesItsRuns() throws Exception {
        host = AppHost.start();
        long now = System.currentTimeMillis() / 1000;
        // Two runs start 7200 and 3600 seconds before now and last 600 and 900 seconds, so two
        // uploads are expected below.
        PodStandIn pod = PodStandIn.add("C4:7A:10:00:00:05", "0a1b2c3d4e5f6075").run(now - 7200, 600).run(now - 3600, 900);
        host.server.addScribe("runner@example.com", pod.serial(), pod.address(), "left", "laces");
        host.launchFromLauncher();
        host.signIn("runner@example.com", "runner-pass");
        host.until("pod connected", 20000, () -> host.service.isConnected(pod.address()));

        host.tap("sync_button");
        host.current(SingleSyncActivity.class);
        host.until("sync complete", 20000, () -> host.find("Sync complete") != null);
        host.until("runs erased", 5000, () -> pod.files().isEmpty());
        // 3 is the value SyncRulesTest checks for a marked erase (2 for a chip erase, -1 for
        // none).
        assertEquals("marked erase", 3, pod.lastErase());
        List<RunFile> uploaded = runFiles(pod.address(), RunFileStatus.UPLOADED);
        assertEquals(2, uploaded.size());
        for (RunFile run : uploaded) {
            // host.server keeps each upload's form fields by upload id. The CRC-32 and byte size
            // it was sent must equal the local file's, as decimal strings.
            Map<String, String> sent = host.server.uploadFields(run.getUploadId());
            assertNotNull(sent);
            assertEquals(String.valueOf(run.getCrc32()), sent.get("crc32"));
            assertEquals(String.valueOf(new File(run.getPath()).length()), sent.get("size"));
        }
        assertTrue(lastSync(pod.serial()) > 0);

        // once the server has processed them, the runs show on the dashboard
        host.pass(2000);
        host.tap("finished_button");
        host.until("runs processed", 10000, () -> runFiles(pod.address(), RunFileStatus.PROCESSED).size() == 2);
        assertNull(host.find("No runs yet. Calibrate your pods before your first run."));
    }

    @Test
    public void syncTwoPodsOneAfterTheOtherWithARetryPerPod() throws Exception {
        host = AppHost.start();
        long now = System.currentTimeMillis() / 1000;
        // This run started 30000 seconds ago and lasts 21600, so it ended before now.
        PodStandIn left = PodStandIn.add("C4:7A:10:00:00:01", "0a1b2c3d4e5f6071").run(now - 30000, 6 * 3600);
        PodStandIn right = PodStandIn.add("C4:7A:10:00:00:02", "0a1b2c3d4e5f6072").run(now - 7200, 600);
        host.launchFromLauncher();
        host.signIn("coach@example.com", "coach-pass");
        host.until("pods connected", 20000, () -> host.service.isConnected(left.address())
                && host.service.isConnected(right.address()));

        // the left pod is out of range: its row fails, the right pod syncs
        left.inRange(false);
        host.until("left pod gone", 10000, () -> !host.service.isConnected(left.address()));
        host.tap("sync_button");
        host.current(MultiSyncActivity.class);
        assertNotNull(host.find("Left laces"));
        assertNotNull(host.find("Right laces"));
        host.until("left row failed", 45000, () -> host.find("Sync failed") != null);
        host.until("right pod synced", 10000, () -> right.files().isEmpty());
        left.inRange(true);
        host.tap("Retry");
        host.until("both synced", 20000, () -> host.find("finished_button").isShown());
        // Each pod ends with its one run uploaded, erased and a last-sync time stored, whether it
        // synced on the first pass or after Retry.
        for (PodStandIn pod : new PodStandIn[]{left, right}) {
            host.until("runs erased", 5000, () -> pod.files().isEmpty());
            assertEquals(1, runFiles(pod.address(), RunFileStatus.UPLOADED).size());
            assertTrue(lastSync(pod.serial()) > 0);
        }
    }
}
