package com.fendador.runscribe.podpage;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fendador.runscribe.activity.BaseDeviceInfoFragment;
import com.fendador.runscribe.activity.HomeActivity;
import com.fendador.runscribe.dao.UserDeviceDAO;
import com.fendador.runscribe.model.UserDevice;
import com.fendador.runscribe.rest.RunscribeApiManager;
import com.fendador.runscribe.rest.model.ServerDevice;
import com.fendador.runscribe.start.AppHost;

import org.junit.After;

import java.io.IOException;
import java.util.function.UnaryOperator;

import stubs.pod.PodStandIn;

/**
 * The setup the pod page tests share: the seeded coach's two pods in range (as each test chooses
 * them), the coach signed in from the launcher, and the pod page opened from its drawer row.
 */
abstract class PodPageSetup {

    static final String LEFT = "C4:7A:10:00:00:01";
    static final String RIGHT = "C4:7A:10:00:00:02";

    AppHost host;
    PodStandIn left;
    PodStandIn right;

    @After
    public void close() {
        if (host != null) {
            host.close();
        }
    }

    /** The coach's two pods in range, as they come, the coach signed in and linked to both. */
    void signIn() throws IOException {
        start(pod -> pod, pod -> pod);
        signIn(LEFT, RIGHT);
    }

    /** The stand-ins up and the coach's two pods in range, as the test chooses them. */
    void start(UnaryOperator<PodStandIn> leftPod, UnaryOperator<PodStandIn> rightPod) throws IOException {
        host = AppHost.start();
        left = leftPod.apply(PodStandIn.add(LEFT, "0a1b2c3d4e5f6071"));
        right = rightPod.apply(PodStandIn.add(RIGHT, "0a1b2c3d4e5f6072"));
    }

    /** Launches the app, signs the coach in and waits until the app is linked to these pods. */
    void signIn(String... linked) {
        host.launchFromLauncher();
        host.signIn("coach@example.com", "coach-pass");
        host.until("the pods linked", 60000, () -> {
            for (String address : linked) {
                if (!host.service.isConnected(address)) {
                    return false;
                }
            }
            return true;
        });
    }

    /** Opens the pod page from the pod's row in the drawer. */
    BaseDeviceInfoFragment<?> openPage(String podName) {
        host.until("Home", 10000, () -> host.current() instanceof HomeActivity);
        host.navigate();
        // The drawer lists the pods below its menu: the user scrolls to the row.
        androidx.recyclerview.widget.RecyclerView rows = (androidx.recyclerview.widget.RecyclerView) host.find("drawer_options");
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        host.settle().tap(podName);
        host.until("the pod page", 10000, () -> page() != null);
        return page();
    }

    BaseDeviceInfoFragment<?> page() {
        if (!(host.current() instanceof HomeActivity)) {
            return null;
        }
        for (androidx.fragment.app.Fragment f : ((HomeActivity) host.current()).getSupportFragmentManager().getFragments()) {
            if (f instanceof BaseDeviceInfoFragment && f.isResumed()) {
                return (BaseDeviceInfoFragment<?>) f;
            }
        }
        return null;
    }

    /** Waits until the screen (or its dialog) shows this text. */
    void shows(String text, long timeoutMs) {
        host.until("\"" + text + "\" shown", timeoutMs, () -> host.find(text) != null);
    }

    /** Whether the view with this id name shows this text. */
    boolean textOf(String id, String text) {
        View view = host.find(id);
        return view instanceof TextView && text.contentEquals(((TextView) view).getText());
    }

    /** Whether some view under the view with this id name shows this text. */
    boolean within(String id, String text) {
        View root = host.find(id);
        return root != null && contains(root, text);
    }

    private static boolean contains(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The user pulls the pod page down from its top, as far as the spinner goes. */
    void pullToRefresh() {
        SwipeRefreshLayout layout = find(SwipeRefreshLayout.class, page().getView());
        float x = layout.getWidth() / 2f;
        long down = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 1000; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, x, 1000, 0));
        if (!layout.isRefreshing()) {
            throw new AssertionError("The pull did not start the spinner\n" + host.describe());
        }
        host.refresh(layout);
    }

    private static <T> T find(Class<T> type, View view) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(type, ((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static UserDevice stored(String address) {
        return new UserDeviceDAO().findUserDevice(address).blockingFirst(null);
    }

    static void store(UserDevice device) {
        new UserDeviceDAO().insertOrUpdateUserDevice(device).blockingFirst();
    }

    /** The pod as the server holds it, through the app's own client; null when it is gone. */
    static ServerDevice onServer(String serial) {
        for (ServerDevice device : RunscribeApiManager.getApiService().getScribes().blockingFirst().body().scribes) {
            if (device.serial.equals(serial)) {
                return device;
            }
        }
        return null;
    }
}
