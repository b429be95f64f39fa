/*
 * Part of the pod stand-in (see PodStandIn), for tests and the app's start: Robolectric runs the main
 * Looper paused, and the SDK posts to it and observes on it, so whoever waits for the SDK must run the
 * main Looper while waiting. until() does that, with the Looper's clock following the real one so
 * that delayed posts run on time.
 */
package stubs.pod;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

public final class Idle {

    private Idle() {
    }

    /** Runs the main Looper until the condition holds; fails after timeoutMs. Call it on the main thread. */
    public static void until(BooleanSupplier condition, long timeoutMs) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long start = System.nanoTime();
        long advancedMs = 0;
        while (true) {
            main.idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() - start > timeoutMs * 1_000_000L) {
                throw new AssertionError("Still waiting after " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
            long elapsedMs = (System.nanoTime() - start) / 1_000_000L;
            main.idleFor(Duration.ofMillis(elapsedMs - advancedMs));
            advancedMs = elapsedMs;
        }
    }
}
