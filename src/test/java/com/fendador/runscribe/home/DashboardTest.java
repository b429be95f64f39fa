/*
 * Robolectric test of the dashboard: runs grouped by month, the swipeable week and month stats
 * header, a run opening its web page, and the offline message. Runs are made on a second
 * PodStandIn pod and uploaded through the API service with upload, as another phone would. A third
 * upload is held in processing and stored locally as pending. pullToRefresh, swipeHeader and drag
 * drive the list with real touch events and then read the stats text.
 */
package com.fendador.runscribe.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fendador.runscribe.Session;
import com.fendador.runscribe.activity.HomeActivity;
import com.fendador.runscribe.activity.WebViewActivity;
import com.fendador.runscribe.dao.RunFileDAO;
import com.fendador.runscribe.model.RunFile;
import com.fendador.runscribe.model.RunFileStatus;
import com.fendador.runscribe.rest.RunscribeApiManager;
import com.fendador.runscribe.start.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.zip.CRC32;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import stubs.pod.PodStandIn;

/** The dashboard of the coach's runs and stats from the server stand-in; a tall screen shows every row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class DashboardTest {

    /**
     * Gives a timestamp with milliseconds and a numeric offset such as +02:00.
     */
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx");

    private AppHost host;

    @After
    public void close() {
        if (host != null) {
            host.close();
        }
    }

    /** A run file uploaded by another phone of the coach; returns the upload id. */
    private String upload(OffsetDateTime start, byte[] file) {
        // The CRC-32 of the bytes is sent along with the file's length, so the server can check
        // the upload.
        CRC32 crc = new CRC32();
        crc.update(file);
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", "run",
                RequestBody.create(MediaType.parse("application/octet-stream"), file));
        return RunscribeApiManager.getApiService().uploadRunFile(start.format(ISO), file.length, 4020, crc.getValue(),
                OffsetDateTime.now().format(ISO), 0, "android", "2.4.7", part).blockingFirst().body().id;
    }

    private void drag(View view, float fromX, float fromY, float toX, float toY) {
        // All event times are based on one down time: ten moves 20 ms apart, then the up at 240
        // ms.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            // Each move covers one tenth of the distance; from x 10 to 310, the fifth move is at
            // 10 + 300 * 5 / 10 = 160.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 240, MotionEvent.ACTION_UP, toX, toY, 0));
        host.settle();
    }

    /** Pulls the list down. */
    private void pullToRefresh() {
        host.refresh((SwipeRefreshLayout) host.find("swipeRefreshLayout"));
    }

    /** Swipes the stats header: to the right for the week or month before, to the left for the next. */
    private String swipeHeader(boolean right) {
        // The stats header is the first child of the recycler view.
        View header = ((RecyclerView) host.find("dashboard_recycler_view")).getChildAt(0);
        // A 300 px horizontal drag with only a 5 px vertical drift, so the swipe is read as
        // horizontal.
        drag(header, right ? 10 : 310, 40, right ? 310 : 10, 45);
        // Gives the header a second to change period and load before the text is read.
        host.pass(1000);
        return stats();
    }

    private String stats() {
        return String.valueOf(((android.widget.TextView) host.find("run_aggregate")).getText());
    }

    @Test
    public void runsByMonthWithStatsOfTheWeekOrMonthAndARunOpensItsPage() throws Exception {
        host = AppHost.start();
        long now = System.currentTimeMillis() / 1000;
        // Three runs: a 300 s run ten minutes ago, a 1200 s run 36 days ago and a 120 s run five
        // minutes ago.
        PodStandIn other = PodStandIn.add("C4:7A:10:00:00:09", "0a1b2c3d4e5f6079").run(now - 600, 300)
                .run(now - 36 * 86400, 1200).run(now - 300, 120);
        host.launchFromLauncher();
        host.signIn("coach@example.com", "coach-pass");
        // An account without runs gets the sample week and the calibration card.
        host.until("sample week", 10000, () -> host.find("No runs yet. Calibrate your pods before your first run.") != null
                && host.find("4.7") != null);

        // Runs come from another phone of the coach's: one this week, one a month before and one
        // that the server is still processing, which this phone uploaded.
        OffsetDateTime today = OffsetDateTime.now().minusMinutes(10);
        OffsetDateTime monthBefore = OffsetDateTime.now().minusDays(36);
        // The two upload ids are joined with a comma for the single getUploads query.
        String processed = upload(today, other.files().get(0)) + "," + upload(monthBefore, other.files().get(1));
        // the other phone asks after them, and the server processes them
        RunscribeApiManager.getApiService().getUploads(processed).blockingFirst();
        // Holding processing from here keeps the third upload unprocessed, so the dashboard shows
        // its message.
        host.server.holdProcessing(true);
        RunFile pending = new RunFile();
        pending.setId("pending-run");
        pending.setStatus(RunFileStatus.UPLOADED.getValue());
        // Links the local pending record to the third upload by its id.
        pending.setUploadId(upload(OffsetDateTime.now(), other.files().get(2)));
        new RunFileDAO().insertOrUpdate(pending).blockingFirst();

        pullToRefresh();
        host.until("runs", 10000, () -> host.find("Runs are being processed.") != null
                && "1 Runs This Week".equals(stats()));
        // Month headers are checked in the default locale's "MMM yyyy" form, as the list shows
        // them.
        SimpleDateFormat month = new SimpleDateFormat("MMM yyyy");
        assertNotNull(host.find(month.format(new Date())));
        RecyclerView list = (RecyclerView) host.find("dashboard_recycler_view");
        // Scrolls to the last row so that the older month's header is laid out and can be found.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        host.settle();
        assertNotNull(host.find(month.format(Date.from(monthBefore.toInstant()))));
        list.scrollToPosition(0);
        host.settle();

        assertEquals("0 Runs Last Week", swipeHeader(true));
        assertEquals("1 Runs This Week", swipeHeader(false));
        // Swiping on from this week stays on this week.
        assertEquals("no week after this one", "1 Runs This Week", swipeHeader(false));
        host.tap("btn_month");
        host.until("month", 5000, () -> "1 Runs This Month".equals(stats()));
        assertEquals("no month after this one", "1 Runs This Month", swipeHeader(false));

        // the user taps the run's row
        View row = host.find("duration");
        // Walks up from the duration text until it reaches the view that handles the row's click.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        host.settle();
        WebView page = host.current(WebViewActivity.class).findViewById(com.fendador.runscribe.R.id.web_view);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(host.server.baseUrl() + "runs/"));
        // The page loads the run's URL on the server and sends the signed-in user's token in the
        // X-Auth-Token header.
        assertEquals(Session.get().getSelectedUser().getAuthToken(),
                shadowOf(page).getLastAdditionalHttpHeaders().get("X-Auth-Token"));
        host.back();

        host.current(HomeActivity.class);
        // With no active network, a refresh must show the offline message.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        pullToRefresh();
        host.until("offline", 10000, () -> host.find("Check internet connection.") != null);
    }
}
