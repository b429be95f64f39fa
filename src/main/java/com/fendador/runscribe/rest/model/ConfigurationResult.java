/*
 * Carries settings read from JSON, each field bound to its key by Gson's SerializedName: recording
 * and calibration timing, battery thresholds and expected battery life for the suffixes cr2032,
 * rechargeable, v1.5, v2.0 and v3.0, flash-clearing limits, minimum protocol per version, bin
 * widths per running metric and two pronation regression lines. The class has no logic beyond
 * toString. A key missing from the JSON leaves its field at the Java default, 0 for numbers and
 * null for strings. Several values that look numeric, such as timeouts and retry counts, are kept
 * as strings, so a reader has to parse them.
 */
package com.fendador.runscribe.rest.model;

import com.google.gson.annotations.SerializedName;

/**
 * This class handles configuration values that can change on the server.
 */

public class ConfigurationResult {
    /**
     * Kept as a String, so a reader that needs a number has to parse it and handle a null or
     * malformed value.
     */
    @SerializedName("device_recording_timeout")
    public String deviceRecordingTimeout;

    /**
     * The low voltage family has keys for cr2032, rechargeable and v1.5 only; v2.0 and v3.0 have
     * percent keys below and no low voltage key.
     */
    @SerializedName("low_voltage_threshold_cr2032")
    public int lowVoltageThresholdCr2032;

    @SerializedName("low_voltage_threshold_rechargeable")
    public int lowVoltageThresholdRechargeable;

    /**
     * A dot as in v1.5 cannot appear in a Java identifier, so the annotation maps the key to this
     * underscore-named field.
     */
    @SerializedName("low_voltage_threshold_v1.5")
    public int lowVoltageThresholdV1_5;

    /**
     * A percent rather than a voltage, given only for v2.0 and v3.0.
     */
    @SerializedName("low_battery_percent_threshold_v2.0")
    public int lowBatteryPercentThresholdV2_0;

    @SerializedName("low_battery_percent_threshold_v3.0")
    public int lowBatteryPercentThresholdV3_0;

    /**
     * The minimum erase voltage has a key for each of the five suffixes.
     */
    @SerializedName("min_voltage_erase_cr2032")
    public int minVoltageEraseCr2032;

    @SerializedName("min_voltage_erase_rechargeable")
    public int minVoltageEraseRechargeable;

    @SerializedName("min_voltage_erase_v1.5")
    public int minVoltageEraseV1_5;

    @SerializedName("min_voltage_erase_v2.0")
    public int minVoltageEraseV2_0;

    @SerializedName("min_voltage_erase_v3.0")
    public int minVoltageEraseV3_0;

    /**
     * A String rather than a boolean, so a caller compares its text; a missing key gives null.
     */
    @SerializedName("show_warning_on_upload_error")
    public String showWarningOnUploadError;

    /**
     * The sleep and recording thresholds below exist for rechargeable, v1.5, v2.0 and v3.0 but
     * have no cr2032 key.
     */
    @SerializedName("sleep_voltage_threshold_rechargeable")
    public int sleepVoltageThresholdRechargeable;

    @SerializedName("sleep_voltage_threshold_v1.5")
    public int sleepVoltageThresholdV1_5;

    @SerializedName("sleep_voltage_threshold_v2.0")
    public int sleepVoltageThresholdV2_0;

    @SerializedName("sleep_voltage_threshold_v3.0")
    public int sleepVoltageThresholdV3_0;

    @SerializedName("recording_voltage_threshold_rechargeable")
    public int recordingVoltageThresholdRechargeable;

    @SerializedName("recording_voltage_threshold_v1.5")
    public int recordingVoltageThresholdV1_5;

    @SerializedName("recording_voltage_threshold_v2.0")
    public int recordingVoltageThresholdV2_0;

    @SerializedName("recording_voltage_threshold_v3.0")
    public int recordingVoltageThresholdV3_0;

    /**
     * The retry count and reconnect timeout are strings and need parsing before numeric use.
     */
    @SerializedName("calibration_check_retry_count")
    public String calibrationCheckRetryCount;

    @SerializedName("calibration_reconnect_timeout")
    public String calibrationReconnectTimeout;

    @SerializedName("calibration_alert")
    public String calibrationAlert;

    @SerializedName("support_email_address")
    public String supportEmailAddress;

    /**
     * Expected battery life and the firmware update thresholds below each cover all five suffixes.
     * As ints, a missing key reads as 0, which cannot be told apart from a real zero.
     */
    @SerializedName("expected_battery_life_cr2032")
    public int expectedBatteryLifeCR2032;

    @SerializedName("expected_battery_life_rechargeable")
    public int expectedBatteryLifeRechargeable;

    @SerializedName("expected_battery_life_v1.5")
    public int expectedBatteryLifeV1_5;

    @SerializedName("expected_battery_life_v2.0")
    public int expectedBatteryLifeV2_0;

    @SerializedName("expected_battery_life_v3.0")
    public int expectedBatteryLifeV3_0;

    @SerializedName("firmware_update_voltage_threshold_cr2032")
    public int firmwareUpdateVoltageThresholdCR2032;

    @SerializedName("firmware_update_voltage_threshold_rechargeable")
    public int firmwareUpdateVoltageThresholdRechargeable;

    @SerializedName("firmware_update_voltage_threshold_v1.5")
    public int firmwareUpdateVoltageThresholdV1_5;

    @SerializedName("firmware_update_voltage_threshold_v2.0")
    public int firmwareUpdateVoltageThresholdV2_0;

    @SerializedName("firmware_update_voltage_threshold_v3.0")
    public int firmwareUpdateVoltageThresholdV3_0;

    /**
     * Two limits for clearing flash: one counts files, the other measures free flash.
     */
    @SerializedName("clear_flash_threshold_file_count")
    public int clearFlashThresholdFileCount;

    @SerializedName("clear_flash_threshold_flash_free")
    public int clearFlashThresholdFlashFree;

    /**
     * Minimum protocols for v1 to v3 are strings, so comparing them needs parsing first; in plain
     * string order "10" sorts before "9".
     */
    @SerializedName("min_protocol_v1")
    public String minProtocolV1;

    @SerializedName("min_protocol_v2")
    public String minProtocolV2;

    @SerializedName("min_protocol_v3")
    public String minProtocolV3;

    /**
     * One float bin width per metric. A missing key gives 0.0, so a caller dividing by a width
     * gets Infinity or NaN unless it checks for zero.
     */
    @SerializedName("metric_binwidth_braking_gs")
    public float metricBinWidthBrakingGS;

    @SerializedName("metric_binwidth_contact_time")
    public float metricBinWidthContactTime;

    @SerializedName("metric_binwidth_flight_ratio")
    public float metricBinWidthFlightRatio;

    @SerializedName("metric_binwidth_footstrike_type")
    public float metricBinWidthFootstrikeType;

    @SerializedName("metric_binwidth_impact_gs")
    public float metricBinWidthImpactGS;

    /**
     * The JSON key carries an extra _fs_mp suffix that the field name drops, so renaming the field
     * must leave the annotation string as it is.
     */
    @SerializedName("metric_binwidth_pronation_excursion_fs_mp")
    public float metricBinWidthPronationExcursion;

    @SerializedName("metric_binwidth_max_pronation_velocity")
    public float metricBinWidthMaxPronationVelocity;

    @SerializedName("metric_binwidth_power")
    public float metricBinWidthPower;

    /**
     * regression line information for pronation excursion
     */
    @SerializedName("pronation_excursion_regression_line_intercept")
    public float pronationExcursionRegressionLineIntercept;

    /**
     * With the intercept above this describes a line; for example, slope 0.5 and intercept 2 give
     * 2 + 0.5 × 5 = 4.5 at x = 5.
     */
    @SerializedName("pronation_excursion_regression_line_slope")
    public float pronationExcursionRegressionLineSlope;

    @SerializedName("pronation_excursion_regression_line_standard_deviation_proxy")
    public float pronationExcursionRegressionLineStandardDeviationProxy;

    /**
     * regression line information for pronation velocity
     */
    @SerializedName("pronation_velocity_regression_line_intercept")
    public float pronationVelocityRegressionLineIntercept;

    /**
     * The same intercept, slope and deviation proxy triple as above, this time for pronation
     * velocity.
     */
    @SerializedName("pronation_velocity_regression_line_slope")
    public float pronationVelocityRegressionLineSlope;

    @SerializedName("pronation_velocity_regression_line_standard_deviation_proxy")
    public float pronationVelocityRegressionLineStandardDeviationProxy;

    /**
     * Lists every field declared above, so a new field needs its own line here to appear in the
     * output; float fields print inside quotes, as the strings do.
     */
    @Override
    public String toString() {
        return "ConfigurationResult{" +
                "deviceRecordingTimeout='" + deviceRecordingTimeout + '\'' +
                ", lowVoltageThresholdCr2032=" + lowVoltageThresholdCr2032 +
                ", lowVoltageThresholdRechargeable=" + lowVoltageThresholdRechargeable +
                ", lowVoltageThresholdV1_5=" + lowVoltageThresholdV1_5 +
                ", lowBatteryPercentThresholdV2_0=" + lowBatteryPercentThresholdV2_0 +
                ", lowBatteryPercentThresholdV3_0=" + lowBatteryPercentThresholdV3_0 +
                ", minVoltageEraseCr2032=" + minVoltageEraseCr2032 +
                ", minVoltageEraseRechargeable=" + minVoltageEraseRechargeable +
                ", minVoltageEraseV1_5=" + minVoltageEraseV1_5 +
                ", minVoltageEraseV2_0=" + minVoltageEraseV2_0 +
                ", minVoltageEraseV3_0=" + minVoltageEraseV3_0 +
                ", showWarningOnUploadError='" + showWarningOnUploadError + '\'' +
                ", sleepVoltageThresholdRechargeable=" + sleepVoltageThresholdRechargeable +
                ", sleepVoltageThresholdV1_5=" + sleepVoltageThresholdV1_5 +
                ", sleepVoltageThresholdV2_0=" + sleepVoltageThresholdV2_0 +
                ", sleepVoltageThresholdV3_0=" + sleepVoltageThresholdV3_0 +
                ", recordingVoltageThresholdRechargeable=" + recordingVoltageThresholdRechargeable +
                ", recordingVoltageThresholdV1_5=" + recordingVoltageThresholdV1_5 +
                ", recordingVoltageThresholdV2_0=" + recordingVoltageThresholdV2_0 +
                ", recordingVoltageThresholdV3_0=" + recordingVoltageThresholdV3_0 +
                ", calibrationCheckRetryCount='" + calibrationCheckRetryCount + '\'' +
                ", calibrationReconnectTimeout='" + calibrationReconnectTimeout + '\'' +
                ", calibrationAlert='" + calibrationAlert + '\'' +
                ", supportEmailAddress='" + supportEmailAddress + '\'' +
                ", expectedBatteryLifeCR2032=" + expectedBatteryLifeCR2032 +
                ", expectedBatteryLifeRechargeable=" + expectedBatteryLifeRechargeable +
                ", expectedBatteryLifeV1_5=" + expectedBatteryLifeV1_5 +
                ", expectedBatteryLifeV2_0=" + expectedBatteryLifeV2_0 +
                ", expectedBatteryLifeV3_0=" + expectedBatteryLifeV3_0 +
                ", firmwareUpdateVoltageThresholdCR2032=" + firmwareUpdateVoltageThresholdCR2032 +
                ", firmwareUpdateVoltageThresholdRechargeable=" + firmwareUpdateVoltageThresholdRechargeable +
                ", firmwareUpdateVoltageThresholdV1_5=" + firmwareUpdateVoltageThresholdV1_5 +
                ", firmwareUpdateVoltageThresholdV2_0=" + firmwareUpdateVoltageThresholdV2_0 +
                ", firmwareUpdateVoltageThresholdV3_0=" + firmwareUpdateVoltageThresholdV3_0 +
                ", clearFlashThresholdFileCount=" + clearFlashThresholdFileCount +
                ", clearFlashThresholdFlashFree=" + clearFlashThresholdFlashFree +
                ", minProtocolV1='" + minProtocolV1 + '\'' +
                ", minProtocolV2='" + minProtocolV2 + '\'' +
                ", minProtocolV3='" + minProtocolV3 + '\'' +
                ", metricBinWidthBrakingGS='" + metricBinWidthBrakingGS + '\'' +
                ", metricBinWidthContactTime='" + metricBinWidthContactTime + '\'' +
                ", metricBinWidthFlightRatio='" + metricBinWidthFlightRatio + '\'' +
                ", metricBinWidthFootstrikeType='" + metricBinWidthFootstrikeType + '\'' +
                ", metricBinWidthImpactGS='" + metricBinWidthImpactGS + '\'' +
                ", metricBinWidthPronationExcursion='" + metricBinWidthPronationExcursion + '\'' +
                ", metricBinWidthMaxPronationVelocity='" + metricBinWidthMaxPronationVelocity + '\'' +
                ", metricBinWidthPower='" + metricBinWidthPower + '\'' +
                ", pronationExcursionRegressionLineIntercept='" + pronationExcursionRegressionLineIntercept + '\'' +
                ", pronationExcursionRegressionLineSlope='" + pronationExcursionRegressionLineSlope + '\'' +
                ", pronationExcursionRegressionLineStandardDeviationProxy='" + pronationExcursionRegressionLineStandardDeviationProxy + '\'' +
                ", pronationVelocityRegressionLineIntercept='" + pronationVelocityRegressionLineIntercept + '\'' +
                ", pronationVelocityRegressionLineSlope='" + pronationVelocityRegressionLineSlope + '\'' +
                ", pronationVelocityRegressionLineStandardDeviationProxy='" + pronationVelocityRegressionLineStandardDeviationProxy + '\'' +
                '}';
    }
}
