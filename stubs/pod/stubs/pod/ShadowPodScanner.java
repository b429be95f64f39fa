/*
 * Part of the pod stand-in (see PodStandIn): Robolectric's BluetoothLeScanner shadow, extended so that
 * a scan sees the stand-in pods that advertise: those advertising when it starts at once, and a pod
 * that starts advertising later (added, disconnected, rebooted, in DFU mode) on the main thread, as
 * Android delivers scan results.
 */
package stubs.pod;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@Implements(BluetoothLeScanner.class)
public class ShadowPodScanner extends ShadowBluetoothLeScanner {

    private static final Set<ShadowPodScanner> SCANNERS = ConcurrentHashMap.newKeySet();

    @Implementation
    @Override
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        super.startScan(filters, settings, callback);
        SCANNERS.add(this);
        for (PodStandIn pod : PodStandIn.pods()) {
            ScanResult result = pod.advert();
            if (result != null && matches(filters, result)) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** A pod starts advertising: every running scan that matches it sees it. */
    static void advertise(ScanResult result) {
        for (ShadowPodScanner scanner : SCANNERS) {
            for (ScanParams scan : scanner.getActiveScans()) {
                if (scan.scanCallback() != null && matches(scan.scanFilters(), result)) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (scanner.getScanCallbacks().contains(scan.scanCallback())) {
                            scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                        }
                    });
                }
            }
        }
    }

    static void forget() {
        SCANNERS.clear();
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }
}
