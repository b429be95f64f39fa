/*
 * Wraps a protocol version string and answers capability questions by comparing it with fixed
 * thresholds. Every query passes its threshold to VersionUtil.compareVersions with the stored
 * version first, and reports true when the result is zero or more. A protocol exactly at a
 * threshold therefore counts as supporting that feature. Several thresholds are taken from
 * ScribeCommandType, so those answers follow the versions declared there.
 */
package com.fendador.scribesdk.model.protocol;

import com.fendador.scribesdk.VersionUtil;
import com.fendador.scribesdk.command.ScribeCommandType;

public class Protocol {


    /**
     * Stored exactly as given and never reassigned; every check compares against this string.
     */
    private final String mVersion;

    public Protocol(String version) {
        mVersion = version;
    }

    public boolean isAtLeast2_5() {
        return isAtLeastVersion("2.5");
    }

    public String getVersion() {
        return mVersion;
    }

    public boolean isAtLeast2_0() {
        return isAtLeast("2.0");
    }

    public boolean isV3OrNewer() {
        return isAtLeast("3.0");
    }

    public boolean supportsAnnotateFile() {
        return isAtLeastVersion("1.18");
    }

    public boolean isAtLeast1_7() {
        return isAtLeastVersion("1.7");
    }

    public boolean supportsBatteryType() {
        return isAtLeastVersion("1.9");
    }

    public boolean supportsFlatAndMotionCalibration() {
        return isAtLeastVersion("3.1");
    }

    public boolean supportsMountingCalibration() {
        return isAtLeastVersion("3.8");
    }

    public boolean isAtLeast3_9() {
        return isAtLeastVersion("3.9");
    }

    public boolean isAtLeast3_5() {
        return isAtLeastVersion("3.5");
    }

    public boolean isAtLeast1_8() {
        return isAtLeastVersion("1.8");
    }

    public boolean supportsBatteryUsage() {
        return isAtLeastVersion("1.16");
    }

    public boolean isAtLeast1_13() {
        return isAtLeastVersion("1.13");
    }

    public boolean supportsDiagnostics() {
        // The threshold is the version that READ_DIAGNOSTICS declares, not a literal.
        return isAtLeastVersion(ScribeCommandType.READ_DIAGNOSTICS.getVersion());
    }

    public boolean isAtLeast1_17() {
        return isAtLeastVersion("1.17");
    }

    public boolean supportsEraseType() {
        // This uses the same 1.8 threshold as isAtLeast1_8 and supportsTargetedErase, so these
        // three always agree.
        return isAtLeastVersion("1.8");
    }

    public boolean supportsFastSync() {
        return isAtLeastVersion("3.17");
    }

    public boolean isAtLeast1_14() {
        return isAtLeastVersion("1.14");
    }

    public boolean supportsMarkedErase() {
        // This shares the 1.9 threshold with supportsBatteryType.
        return isAtLeastVersion("1.9");
    }

    /**
     * Does the same comparison as isAtLeastVersion, so either one can be used for a threshold
     * given at the call site.
     */
    public boolean isAtLeast(String version) {
        return VersionUtil.compareVersions(mVersion, version) >= 0;
    }

    @Override
    public String toString() {
        return "Protocol{" +
                "mVersion='" + mVersion + '\'' +
                '}';
    }

    public boolean supportsTargetedErase() {
        return isAtLeastVersion("1.8");
    }

    public boolean supportsReadTime() {
        // The threshold follows the version that READ_TIME declares.
        return isAtLeastVersion(ScribeCommandType.READ_TIME.getVersion());
    }

    public boolean supportsCustomSyncChunkSize() {
        return isAtLeastVersion("3.18");
    }

    public boolean supportsReboot() {
        return isAtLeastVersion(ScribeCommandType.REBOOT.getVersion());
    }

    public boolean isSacralSupported() {
        return isAtLeastVersion("3.13");
    }

    public boolean isAtLeastVersion(String version) {
        return VersionUtil.compareVersions(mVersion, version) >= 0;
    }

}
