/*
 * Guesses whether the app runs in an emulator by scoring Build properties against known emulator
 * values, and can log those properties for inspection. The score is computed once and cached in a
 * static field, so later calls only compare the cached number.
 */
package com.fendador.runscribe.util;

import android.os.Build;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmulatorDetector {

    private static final Logger LOG = LoggerFactory.getLogger(EmulatorDetector.class);

    /**
     * -1 means not yet computed; after the first isEmulator call it holds a score from 0 to 7.
     */
    private static int rating = -1;

    public static void dumpDeviceInfo() {
        LOG.debug(getDeviceListing());
    }

    /**
     * Property lines are newline-separated, with no trailing newline after the fingerprint.
     */
    public static String getDeviceListing() {
        StringBuilder sb = new StringBuilder();
        sb.append("Build.PRODUCT: ").append(Build.PRODUCT).append("\n");
        sb.append("Build.MANUFACTURER: ").append(Build.MANUFACTURER).append("\n");
        sb.append("Build.BRAND: ").append(Build.BRAND).append("\n");
        sb.append("Build.DEVICE: ").append(Build.DEVICE).append("\n");
        sb.append("Build.MODEL: ").append(Build.MODEL).append("\n");
        sb.append("Build.HARDWARE: ").append(Build.HARDWARE).append("\n");
        sb.append("Build.FINGERPRINT: ").append(Build.FINGERPRINT);
        return sb.toString();
    }

    /**
     * Seven independent checks each add at most 1; the result is true only when at least 5 match,
     * so a device matching 4 is not reported as an emulator.
     */
    public static boolean isEmulator() {
        if (rating < 0) {
            int rate = 0;

            if (Build.PRODUCT.equals("sdk") || Build.PRODUCT.equals("google_sdk") ||
                    Build.PRODUCT.equals("sdk_x86") || Build.PRODUCT.equals("vbox86p")) {
                rate++;
            }

            if (Build.MANUFACTURER.equals("unknown") || Build.MANUFACTURER.equals("Genymotion")) {
                rate++;
            }

            if (Build.BRAND.equals("generic") || Build.BRAND.equals("generic_x86")) {
                rate++;
            }

            if (Build.DEVICE.equals("generic") || Build.DEVICE.equals("generic_x86") ||
                    Build.DEVICE.equals("vbox86p")) {
                rate++;
            }

            if (Build.MODEL.equals("sdk") || Build.MODEL.equals("google_sdk") ||
                    Build.MODEL.equals("Android SDK built for x86")) {
                rate++;
            }

            if (Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("vbox86")) {
                rate++;
            }

            // The fingerprint is matched by substring, unlike the exact comparisons above.
            if (Build.FINGERPRINT.contains("generic/sdk/generic")
                    || Build.FINGERPRINT.contains("generic_x86/sdk_x86/generic_x86")
                    || Build.FINGERPRINT.contains("generic/google_sdk/generic")
                    || Build.FINGERPRINT.contains("generic/vbox86p/vbox86p")) {
                rate++;
            }

            rating = rate;
        }

        return rating > 4;
    }

}
