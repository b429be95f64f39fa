package com.fendador.scribesdk.maintenance;

import io.reactivex.Observable;

import com.fendador.scribesdk.Constants;
import com.fendador.scribesdk.scanner.BaseScanResult;
import com.fendador.scribesdk.scanner.DeviceScanner;
import com.fendador.scribesdk.scanner.DeviceScannerFactory;
import com.fendador.scribesdk.scanner.DfuDeviceScanResult;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.squareup.otto.Bus;

/**
 * Finds a device's DFU bootloader by scanning for a matching DFU scan result.
 */
public class DfuHelper {
    private static final Logger logger = LoggerFactory.getLogger(DfuHelper.class);

    /**
     * The DFU bootloader is advertised with MAC address = last byte in Scribe's MAC address + 1.
     *
     * @param scribeAddress MAC address of the Scribe device to be searched for
     * @param maxDurationMillis the length of the DFU search process
     * @return An observable which emits a BaseScanResult, completes or errors
     */
    public static Observable<BaseScanResult> scanForDfuDevice(Bus eventBus, String scribeAddress, long maxDurationMillis) {
        logger.info(Constants.LoggingMarker.DFU, "Searching the DFU device for {} ms. Original scribe address {}", maxDurationMillis, scribeAddress);
        final String dfuAddress = incrementAddress(scribeAddress);
        DeviceScanner deviceScanner = DeviceScannerFactory.create(eventBus);
        return deviceScanner.scan(maxDurationMillis, false)
                .filter(baseScanResult -> matchesDfuAddress(dfuAddress, scribeAddress, baseScanResult))
                .timeout(maxDurationMillis, TimeUnit.MILLISECONDS)
                .doOnNext(baseScanResult -> stopScanner(deviceScanner, baseScanResult));
    }

    /**
     * Only DfuDeviceScanResult instances count, so a plain scan result carrying the same address
     * is rejected.
     */
    private static boolean matchesDfuAddress(String dfuAddress, String scribeAddress, BaseScanResult baseScanResult) throws Exception {
        return baseScanResult instanceof DfuDeviceScanResult
                // accept the incremented DFU address or the original Scribe address
                && (baseScanResult.getDeviceAddress().equals(dfuAddress)
                || baseScanResult.getDeviceAddress().equals(scribeAddress));
    }

    /**
     * The scan result is ignored; the scanner is stopped whatever it reports.
     */
    private static void stopScanner(final DeviceScanner scanner, final BaseScanResult scanResult) throws Exception {
        scanner.stop();
    }

    public static String incrementAddress(final String address) {
        // Expects "XX:XX:XX:XX:XX:XX" form: the first 15 characters keep the prefix with its
        // colon. Only the last octet changes and wraps without carry ("...:FF" becomes "...:00").
        // Shorter strings throw.
        return address.substring(0, 15) + String.format("%02X", Integer.valueOf(address.substring(15), 16) + 1 & 0xFF);
    }

    public static String decrementAddress(final String address) {
        // Mirror of incrementAddress: "...:00" wraps to "...:FF" without borrowing from the
        // previous octet.
        return address.substring(0, 15) + String.format("%02X", Integer.valueOf(address.substring(15), 16) - 1 & 0xFF);
    }
}
