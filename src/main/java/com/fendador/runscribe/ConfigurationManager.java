/*
 * Holds tunable device and metric settings in one SharedPreferences store, fills it from the
 * server's configuration response, and reads it back with a built-in default for any absent key.
 * One instance is created by initialize, which must run exactly once and before getInstance.
 * initialize also runs a one-step schema migration keyed on a stored version number.
 * updateConfigFromServer fetches a ConfigurationResult and, on the main thread, writes each field
 * through the saveConfigEntry overload matching its type, skipping values equal to what is stored.
 * The getters choose a key by hardware version first and battery type second, then return the
 * stored value or a hard-coded default.
 */
package com.fendador.runscribe;

import android.content.SharedPreferences;

import retrofit2.Response;

import com.fendador.runscribe.rest.RunscribeApiManager;
import com.fendador.runscribe.rest.model.ConfigurationResult;
import com.fendador.scribesdk.CustomFullObserver;
import com.fendador.scribesdk.model.BatteryType;
import com.fendador.scribesdk.model.HardwareVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * All state lives in mGlobalPrefs and nothing is cached in fields, so each getter reflects the
 * latest write. SharedPreferences apply() updates the in-memory map at once, so a write is visible
 * to later getters even before it is flushed to disk.
 */
public class ConfigurationManager {
    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationManager.class);

    /**
     * Set once by initialize and never cleared here, so a second initialize in the same process
     * throws, even when given different prefs.
     */
    private static ConfigurationManager instance = null;

    /**
     * Each string is the storage identifier in the preferences file. The save path and the
     * matching getter must use the same constant. Changing a string leaves values stored under the
     * old one unread, and the getter falls back to its default.
     */
    private static final String KEY_SUPPORT_EMAIL_ADDRESS = "scribe.prefs.support_email_address";
    private static final String KEY_CLEAR_FLASH_THRESHOLD_FILE_COUNT = "scribe.prefs.clear_flash_threshold_file_count";
    private static final String KEY_CLEAR_FLASH_THRESHOLD_FLASH_FREE = "scribe.prefs.clear_flash_threshold_flash_free";
    private static final String KEY_LOW_VOLTAGE_THRESHOLD_CR2032 = "scribe.prefs.low_voltage_threshold_cr2032";
    private static final String KEY_LOW_VOLTAGE_THRESHOLD_RECHARGEABLE = "scribe.prefs.low_voltage_threshold_rechargeable";
    private static final String KEY_LOW_VOLTAGE_THRESHOLD_V1_5 = "scribe.prefs.low_voltage_threshold_v1.5";
    private static final String KEY_LOW_BATTERY_PERCENT_THRESHOLD_V2_0 = "scribe.prefs.low_battery_percent_threshold_v2.0";
    private static final String KEY_LOW_BATTERY_PERCENT_THRESHOLD_V3_0 = "scribe.prefs.low_battery_percent_threshold_v3.0";
    private static final String KEY_LOW_BATTERY_PERCENT_THRESHOLD_V4_0 = "scribe.prefs.low_battery_percent_threshold_v4.0";
    private static final String KEY_MIN_VOLTAGE_ERASE_CR2032 = "scribe.prefs.min_voltage_erase_cr2032";
    private static final String KEY_MIN_VOLTAGE_ERASE_RECHARGEABLE = "scribe.prefs.min_voltage_erase_rechargeable";
    private static final String KEY_MIN_VOLTAGE_ERASE_V1_5 = "scribe.prefs.min_voltage_erase_v1.5";
    private static final String KEY_MIN_VOLTAGE_ERASE_V2_0 = "scribe.prefs.min_voltage_erase_v2.0";
    private static final String KEY_MIN_VOLTAGE_ERASE_V3_0 = "scribe.prefs.min_voltage_erase_v3.0";
    private static final String KEY_MIN_VOLTAGE_ERASE_V4_0 = "scribe.prefs.min_voltage_erase_v4.0";
    private static final String KEY_DEVICE_RECORDING_TIMEOUT = "scribe.prefs.device_recording_timeout";
    private static final String KEY_EXPECTED_BATTERY_LIFE_CR2032 = "scribe.prefs.expected_battery_life_cr2032";
    private static final String KEY_EXPECTED_BATTERY_LIFE_RECHARGEABLE = "scribe.prefs.expected_battery_life_rechargeable";
    private static final String KEY_EXPECTED_BATTERY_LIFE_V1_5 = "scribe.prefs.expected_battery_life_v1.5";
    private static final String KEY_EXPECTED_BATTERY_LIFE_V2_0 = "scribe.prefs.expected_battery_life_v2.0";
    private static final String KEY_EXPECTED_BATTERY_LIFE_V3_0 = "scribe.prefs.expected_battery_life_v3.0";
    private static final String KEY_EXPECTED_BATTERY_LIFE_V4_0 = "scribe.prefs.expected_battery_life_v4.0";
    private static final String KEY_SHOW_WARNING_ON_UPLOAD_ERROR = "scribe.prefs.show_warning_on_upload_error";
    private static final String KEY_CALIBRATION_CHECK_RETRY_COUNT = "scribe.prefs.calibration_check_retry_count";
    private static final String KEY_CALIBRATION_RECONNECT_TIMEOUT = "scribe.prefs.calibration_reconnect_timeout";
    private static final String KEY_CALIBRATION_ALERT = "scribe.prefs.calibration_alert";
    private static final String KEY_SLEEP_VOLTAGE_THRESHOLD_RECHARGEABLE = "scribe.prefs.sleep.voltage.threshold.rechargable";
    private static final String KEY_SLEEP_VOLTAGE_THRESHOLD_V1_5 = "scribe.prefs.sleep_voltage_threshold_v1.5";
    private static final String KEY_SLEEP_VOLTAGE_THRESHOLD_V2_0 = "scribe.prefs.sleep_voltage_threshold_v2.0";
    private static final String KEY_SLEEP_VOLTAGE_THRESHOLD_V3_0 = "scribe.prefs.sleep_voltage_threshold_v3.0";
    private static final String KEY_SLEEP_VOLTAGE_THRESHOLD_V4_0 = "scribe.prefs.sleep_voltage_threshold_v4.0";
    private static final String KEY_RECORDING_VOLTAGE_THRESHOLD_RECHARGEABLE = "scribe.prefs.recording.voltage.threshold.rechargable";
    private static final String KEY_RECORDING_VOLTAGE_THRESHOLD_V1_5 = "scribe.prefs.recording_voltage_threshold_v1.5";
    private static final String KEY_RECORDING_VOLTAGE_THRESHOLD_V2_0 = "scribe.prefs.recording_voltage_threshold_v2.0";
    private static final String KEY_RECORDING_VOLTAGE_THRESHOLD_V3_0 = "scribe.prefs.recording_voltage_threshold_v3.0";
    private static final String KEY_RECORDING_VOLTAGE_THRESHOLD_V4_0 = "scribe.prefs.recording_voltage_threshold_v4.0";
    private static final String KEY_FIRMWARE_UPDATE_VOLTAGE_THRESHOLD_CR2032 = "scribe.prefs.firmware_update_voltage_threshold_cr2032";
    private static final String KEY_FIRMWARE_UPDATE_VOLTAGE_THRESHOLD_RECHARGEABLE = "scribe.prefs.firmware_update_voltage_threshold_rechargeable";
    private static final String KEY_FIRMWARE_UPDATE_VOLTAGE_THRESHOLD_V1_5 = "scribe.prefs.firmware_update_voltage_threshold_v1.5";
    private static final String KEY_FIRMWARE_UPDATE_VOLTAGE_THRESHOLD_V2_0 = "scribe.prefs.firmware_update_voltage_threshold_v2.0";
    private static final String KEY_FIRMWARE_UPDATE_VOLTAGE_THRESHOLD_V3_0 = "scribe.prefs.firmware_update_voltage_threshold_v3.0";
    private static final String KEY_FIRMWARE_UPDATE_VOLTAGE_THRESHOLD_V4_0 = "scribe.prefs.firmware_update_voltage_threshold_v4.0";
    private static final String KEY_MIN_PROTOCOL_V1 = "scribe.prefs.min_protocol_v1";
    private static final String KEY_MIN_PROTOCOL_V2 = "scribe.prefs.min_protocol_v2";
    private static final String KEY_MIN_PROTOCOL_V3 = "scribe.prefs.min_protocol_v3";
    private static final String KEY_MIN_PROTOCOL_V4 = "scribe.prefs.min_protocol_v4";
    private static final String KEY_METRIC_BIN_WIDTH_IMPACT_GS = "scribe.prefs.metric_binwidth_impact_gs";
    private static final String KEY_METRIC_BIN_WIDTH_BRAKING_GS = "scribe.prefs.metric_binwidth_braking_gs";
    private static final String KEY_METRIC_BIN_WIDTH_PRONATION_EXURSION = "scribe.prefs.metric_binwidth_pronation_excursion_fs_mp";
    private static final String KEY_METRIC_BIN_WIDTH_FOOTSTRIKE_TYPE = "scribe.prefs.metric_binwidth_footstrike_type";
    private static final String KEY_METRIC_BIN_WIDTH_CONTACT_TIME = "scribe.prefs.metric_binwidth_contact_time";
    private static final String KEY_METRIC_BIN_WIDTH_FLIGHT_RATIO = "scribe.prefs.metric_binwidth_flight_ratio";
    private static final String KEY_METRIC_BIN_WIDTH_POWER = "scribe.prefs.metric_binwidth_power";

    /**
     * Pronation velocity regression parameters are read as floats; their defaults are in the
     * getters below.
     */
    private static final String KEY_PRONATION_VELOCITY_REGRESSION_LINE_SLOPE = "scribe.prefs.pronation_velocity_regression_line_slope";
    private static final String KEY_PRONATION_VELOCITY_REGRESSION_LINE_INTERCEPT = "scribe.prefs.pronation_velocity_regression_line_intercept";
    private static final String KEY_PRONATION_VELOCITY_REGRESSION_LINE_STANDARD_DEVIATION_PROXY = "scribe.prefs.pronation_velocity_regression_line_standard_deviation_proxy";

    /**
     * Pronation excursion regression parameters follow the same float storage as the velocity
     * group above.
     */
    private static final String KEY_PRONATION_EXURSION_REGRESSION_LINE_SLOPE = "scribe.prefs.pronation_excursion_regression_line_slope";
    private static final String KEY_PRONATION_EXURSION_REGRESSION_LINE_INTERCEPT = "scribe.prefs.pronation_excursion_regression_line_intercept";
    private static final String KEY_PRONATION_EXURSION_REGRESSION_LINE_STANDARD_DEVIATION_PROXY = "scribe.prefs.pronation_excursion_regression_line_standard_deviation_proxy";




    /**
     * This is the schema version the code expects. initialize compares it with the stored value,
     * which reads as 0 when absent, and calls updateConfigurationManager when the stored one is
     * lower. Raising it needs a matching step in updateConfigurationManager.
     */
    private static final int CURRENT_CONFIGURATION_MANAGER_VERSION = 1;
    private static final String KEY_CURRENT_CONFIGURATION_MANAGER_VERSION = "scribe.prefs.current_configuration_manager_version";

    /**
     * This is the backing store for every setting and for the schema version. It is set only
     * through the private constructor and never replaced.
     */
    private SharedPreferences mGlobalPrefs;

    /**
     * Initialize the singleton ConfigurationManger.
     *
     * @param globalPrefs the shared preferences holding the configuration
     */
    public static void initialize(SharedPreferences globalPrefs) {
        // The already-initialized check comes before the null check, so passing null after a
        // successful initialize reports the already-initialized error rather than the null one.
        if (instance != null) {
            throw new IllegalStateException("ConfigurationManager is already initialized");
        } else if (globalPrefs == null) {
            throw new java.lang.NullPointerException("GlobalPrefs is null. Unable to initialize the ConfigurationManager");
        }

        // instance is assigned before the migration runs, because updateConfigurationManager is an
        // instance method that works on mGlobalPrefs. Example: a fresh install has no version key,
        // so getInt returns 0; since 0 < 1, the migration runs. On the next start the stored 1
        // skips it.
        instance = new ConfigurationManager(globalPrefs);
        int currentConfigurationManagerVersion = instance.mGlobalPrefs.getInt(KEY_CURRENT_CONFIGURATION_MANAGER_VERSION, 0);
        if (currentConfigurationManagerVersion < CURRENT_CONFIGURATION_MANAGER_VERSION) {
            LOG.info("Current version of Configuration Manager is {}. Latest version {}", currentConfigurationManagerVersion, CURRENT_CONFIGURATION_MANAGER_VERSION);
            instance.updateConfigurationManager(currentConfigurationManagerVersion);
        }
    }


    /**
     * apply() changes the in-memory map immediately and writes to disk in the background, so
     * getters see their built-in default right after this call.
     */
    private void removeConfigEntry(String prefKey) {
        mGlobalPrefs.edit().remove(prefKey).apply();
    }

    /**
     * The write is skipped when the stored value already matches, so the log lists only real
     * changes. An absent key compares as 0, so a new value of 0 for a key never stored is not
     * written and the getter keeps its default. Example: a server value of 0 for
     * KEY_CLEAR_FLASH_THRESHOLD_FILE_COUNT leaves getClearFlashThresholdFileCount at 45. getInt
     * throws ClassCastException if the key already holds a non-int value.
     */
    private void saveConfigEntry(String prefKey, int newPrefValue) {
        int oldPrefValue = mGlobalPrefs.getInt(prefKey, 0);

        if ((oldPrefValue != newPrefValue)) {
            LOG.info("Updating configuration {}: old {} new {}", prefKey, oldPrefValue, newPrefValue);
            mGlobalPrefs.edit().putInt(prefKey, newPrefValue).apply();
        }
    }

    /**
     * Copies every field of the server response into the store. The compiler picks the int, float
     * or String overload of saveConfigEntry from each field's declared type. That type must match
     * the getInt, getFloat or getString the getter uses for the same key, or the getter throws
     * ClassCastException. No V4_0 key and no KEY_MIN_PROTOCOL_V4 is written here, so those getters
     * keep their defaults unless the keys are set elsewhere.
     */
    private void saveConfigurations(ConfigurationResult config) {
        saveConfigEntry(KEY_DEVICE_RECORDING_TIMEOUT, config.deviceRecordingTimeout);
        saveConfigEntry(KEY_LOW_VOLTAGE_THRESHOLD_CR2032, config.lowVoltageThresholdCr2032);
        saveConfigEntry(KEY_LOW_VOLTAGE_THRESHOLD_RECHARGEABLE, config.lowVoltageThresholdRechargeable);
        saveConfigEntry(KEY_LOW_VOLTAGE_THRESHOLD_V1_5, config.lowVoltageThresholdV1_5);
        saveConfigEntry(KEY_LOW_BATTERY_PERCENT_THRESHOLD_V2_0, config.lowBatteryPercentThresholdV2_0);
        saveConfigEntry(KEY_LOW_BATTERY_PERCENT_THRESHOLD_V3_0, config.lowBatteryPercentThresholdV3_0);
        saveConfigEntry(KEY_MIN_VOLTAGE_ERASE_CR2032, config.minVoltageEraseCr2032);
        saveConfigEntry(KEY_MIN_VOLTAGE_ERASE_RECHARGEABLE, config.minVoltageEraseRechargeable);
        saveConfigEntry(KEY_MIN_VOLTAGE_ERASE_V1_5, config.minVoltageEraseV1_5);
        saveConfigEntry(KEY_MIN_VOLTAGE_ERASE_V2_0, config.minVoltageEraseV2_0);
        saveConfigEntry(KEY_MIN_VOLTAGE_ERASE_V3_0, config.minVoltageEraseV3_0);
        saveConfigEntry(KEY_SHOW_WARNING_ON_UPLOAD_ERROR, config.showWarningOnUploadError);
        saveConfigEntry(KEY_CALIBRATION_CHECK_RETRY_COUNT, config.calibrationCheckRetryCount);
        saveConfigEntry(KEY_CALIBRATION_RECONNECT_TIMEOUT, config.calibrationReconnectTimeout);
        saveConfigEntry(KEY_CALIBRATION_ALERT, config.calibrationAlert);
        saveConfigEntry(KEY_SUPPORT_EMAIL_ADDRESS, config.supportEmailAddress);
        saveConfigEntry(KEY_EXPECTED_BATTERY_LIFE_CR2032, config.expectedBatteryLifeCR2032);
        saveConfigEntry(KEY_EXPECTED_BATTERY_LIFE_RECHARGEABLE, config.expectedBatteryLifeRechargeable);
        saveConfigEntry(KEY_EXPECTED_BATTERY_LIFE_V1_5, config.expectedBatteryLifeV1_5);
        saveConfigEntry(KEY_EXPECTED_BATTERY_LIFE_V2_0, config.expectedBatteryLifeV2_0);
        saveConfigEntry(KEY_EXPECTED_BATTERY_LIFE_V3_0, config.expectedBatteryLifeV3_0);
        saveConfigEntry(KEY_SLEEP_VOLTAGE_THRESHOLD_RECHARGEABLE, config.sleepVoltageThresholdRechargeable);
        saveConfigEntry(KEY_SLEEP_VOLTAGE_THRESHOLD_V1_5, config.sleepVoltageThresholdV1_5);
        saveConfigEntry(KEY_SLEEP_VOLTAGE_THRESHOLD_V2_0, config.sleepVoltageThresholdV2_0);
        saveConfigEntry(KEY_SLEEP_VOLTAGE_THRESHOLD_V3_0, config.sleepVoltageThresholdV3_0);
        saveConfigEntry(KEY_RECORDING_VOLTAGE_THRESHOLD_RECHARGEABLE, config.recordingVoltageThresholdRechargeable);
        saveConfigEntry(KEY_RECORDING_VOLTAGE_THRESHOLD_V1_5, config.recordingVoltageThresholdV1_5);
        saveConfigEntry(KEY_RECORDING_VOLTAGE_THRESHOLD_V2_0, config.recordingVoltageThresholdV2_0);
        saveConfigEntry(KEY_RECORDING_VOLTAGE_THRESHOLD_V3_0, config.recordingVoltageThresholdV3_0);
        saveConfigEntry(KEY_FIRMWARE_UPDATE_VOLTAGE_THRESHOLD_CR2032, config.firmwareUpdateVoltageThresholdCR2032);
        saveConfigEntry(KEY_FIRMWARE_UPDATE_VOLTAGE_THRESHOLD_RECHARGEABLE, config.firmwareUpdateVoltageThresholdRechargeable);
        saveConfigEntry(KEY_FIRMWARE_UPDATE_VOLTAGE_THRESHOLD_V1_5, config.firmwareUpdateVoltageThresholdV1_5);
        saveConfigEntry(KEY_FIRMWARE_UPDATE_VOLTAGE_THRESHOLD_V2_0, config.firmwareUpdateVoltageThresholdV2_0);
        saveConfigEntry(KEY_FIRMWARE_UPDATE_VOLTAGE_THRESHOLD_V3_0, config.firmwareUpdateVoltageThresholdV3_0);
        saveConfigEntry(KEY_CLEAR_FLASH_THRESHOLD_FILE_COUNT, config.clearFlashThresholdFileCount);
        saveConfigEntry(KEY_CLEAR_FLASH_THRESHOLD_FLASH_FREE, config.clearFlashThresholdFlashFree);
        saveConfigEntry(KEY_MIN_PROTOCOL_V1, config.minProtocolV1);
        saveConfigEntry(KEY_MIN_PROTOCOL_V2, config.minProtocolV2);
        saveConfigEntry(KEY_MIN_PROTOCOL_V3, config.minProtocolV3);
        saveConfigEntry(KEY_METRIC_BIN_WIDTH_BRAKING_GS, config.metricBinWidthBrakingGS);
        saveConfigEntry(KEY_METRIC_BIN_WIDTH_CONTACT_TIME, config.metricBinWidthContactTime);
        saveConfigEntry(KEY_METRIC_BIN_WIDTH_FLIGHT_RATIO, config.metricBinWidthFlightRatio);
        saveConfigEntry(KEY_METRIC_BIN_WIDTH_FOOTSTRIKE_TYPE, config.metricBinWidthFootstrikeType);
        saveConfigEntry(KEY_METRIC_BIN_WIDTH_IMPACT_GS, config.metricBinWidthImpactGS);
        saveConfigEntry(KEY_METRIC_BIN_WIDTH_PRONATION_EXURSION, config.metricBinWidthPronationExcursion);
        saveConfigEntry(KEY_METRIC_BIN_WIDTH_POWER, config.metricBinWidthPower);
        saveConfigEntry(KEY_PRONATION_EXURSION_REGRESSION_LINE_INTERCEPT, config.pronationExcursionRegressionLineIntercept);
        saveConfigEntry(KEY_PRONATION_EXURSION_REGRESSION_LINE_SLOPE, config.pronationExcursionRegressionLineSlope);
        saveConfigEntry(KEY_PRONATION_EXURSION_REGRESSION_LINE_STANDARD_DEVIATION_PROXY, config.pronationExcursionRegressionLineStandardDeviationProxy);
        saveConfigEntry(KEY_PRONATION_VELOCITY_REGRESSION_LINE_INTERCEPT, config.pronationVelocityRegressionLineIntercept);
        saveConfigEntry(KEY_PRONATION_VELOCITY_REGRESSION_LINE_SLOPE, config.pronationVelocityRegressionLineSlope);
        saveConfigEntry(KEY_PRONATION_VELOCITY_REGRESSION_LINE_STANDARD_DEVIATION_PROXY, config.pronationVelocityRegressionLineStandardDeviationProxy);


    }

    /**
     * Runs each upgrade step whose starting version is at or above the stored one. Version 0 is
     * the only step. It forces six CR2032 and rechargeable entries back to their defaults and
     * leaves all per-hardware-version keys as stored.
     */
    private void updateConfigurationManager(int version) {
        if (version < 1) {
            LOG.info("Upgrading Configuration Manager from version 0 to 1");
            // Storing 1 makes initialize skip this branch on every later start, because the stored
            // version then equals CURRENT_CONFIGURATION_MANAGER_VERSION. The int overload writes
            // it because the stored 0 differs from 1.
            saveConfigEntry(KEY_CURRENT_CONFIGURATION_MANAGER_VERSION, 1);

            // Drop stored values so that the built-in defaults apply again
            removeConfigEntry(KEY_LOW_VOLTAGE_THRESHOLD_CR2032);
            removeConfigEntry(KEY_LOW_VOLTAGE_THRESHOLD_RECHARGEABLE);
            removeConfigEntry(KEY_MIN_VOLTAGE_ERASE_CR2032);
            removeConfigEntry(KEY_MIN_VOLTAGE_ERASE_RECHARGEABLE);
            removeConfigEntry(KEY_EXPECTED_BATTERY_LIFE_CR2032);
            removeConfigEntry(KEY_EXPECTED_BATTERY_LIFE_RECHARGEABLE);
        }
    }

    /**
     * The constructor is private, so initialize is the only way to create an instance. It performs
     * no validation; the null check lives in initialize.
     */
    private ConfigurationManager(SharedPreferences globalPrefs) {
        mGlobalPrefs = globalPrefs;
    }

    /**
     * Get the current Configuration Manager.
     *
     * @return the ConfigurationManager
     */
    public static ConfigurationManager getInstance() {
        // Throws instead of returning null, so callers need no null check but must call after
        // initialize.
        if (instance == null) {
            throw new IllegalStateException("ConfigurationManager is not initialized");
        }
        return instance;
    }

    /**
     * Updates the configuration from the server.
     */
    public void updateConfigFromServer() {
        LOG.info("Updating configuration from the server");
        // The request is asynchronous and this method returns at once. observeOn moves delivery to
        // the Android main thread, so saveConfigurations and its preference reads run there.
        RunscribeApiManager.getApiService().getConfiguration()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomFullObserver<Response<ConfigurationResult>>() {

                    @Override
                    public void onNext(Response<ConfigurationResult> response) {
                        // With Retrofit, a non-success HTTP status gives a Response whose body()
                        // is null. That case saves and logs nothing and leaves stored values
                        // unchanged.
                        ConfigurationResult config = response.body();
                        if (config != null) {
                            saveConfigurations(config);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Network or parsing failures are only logged. Previously stored values,
                        // or the built-in defaults, stay in effect.
                        LOG.error("Skipping save configuration due to server error", e);
                    }
                });
    }

    public String getSupportEmailAddress() {
        // Returns the stored string, or the built-in default when the key was never saved.
        return mGlobalPrefs.getString(KEY_SUPPORT_EMAIL_ADDRESS, "support@company.example");
    }

    /**
     * Returns 45 until the server supplies a different value. A server value of 0 is stored only
     * when the key already holds another value, as explained at the int saveConfigEntry.
     */
    public int getClearFlashThresholdFileCount() {
        return mGlobalPrefs.getInt(KEY_CLEAR_FLASH_THRESHOLD_FILE_COUNT, 45);
    }

    public int getClearFlashThresholdFlashFree() {
        return mGlobalPrefs.getInt(KEY_CLEAR_FLASH_THRESHOLD_FLASH_FREE, 15);
    }

    /**
     * Hardware version is checked before battery type, so batteryType matters only when
     * hardwareVersion is none of V1.5 to V4.0, for example null. For V2.0 and later, the keys read
     * are named as battery-percent thresholds with default 10. V1.5 and the battery-type branches
     * read voltage-named keys with defaults 3600 or 2600. Example: V3_0 with LI_ION reads
     * KEY_LOW_BATTERY_PERCENT_THRESHOLD_V3_0 and returns 10 when that key is absent.
     */
    public int getLowVoltageThreshold(BatteryType batteryType, HardwareVersion hardwareVersion) {
        if (hardwareVersion == HardwareVersion.SCRIBE_HW_V4_0) {
            return mGlobalPrefs.getInt(KEY_LOW_BATTERY_PERCENT_THRESHOLD_V4_0, 10);
        } else if (hardwareVersion == HardwareVersion.SCRIBE_HW_V3_0) {
            return mGlobalPrefs.getInt(KEY_LOW_BATTERY_PERCENT_THRESHOLD_V3_0, 10);
        } else if (hardwareVersion == HardwareVersion.SCRIBE_HW_V2_0) {
            return mGlobalPrefs.getInt(KEY_LOW_BATTERY_PERCENT_THRESHOLD_V2_0, 10);
        } else if (hardwareVersion == HardwareVersion.SCRIBE_HW_V1_5) {
            return mGlobalPrefs.getInt(KEY_LOW_VOLTAGE_THRESHOLD_V1_5, 3600);
        } else if (batteryType == BatteryType.LI_ION) {
            return mGlobalPrefs.getInt(KEY_LOW_VOLTAGE_THRESHOLD_RECHARGEABLE, 3600);
        } else {
            return mGlobalPrefs.getInt(KEY_LOW_VOLTAGE_THRESHOLD_CR2032, 2600);
        }
    }

    /**
     * Uses the same selection order as getLowVoltageThreshold, but every branch reads a
     * min-voltage-erase key. Example: V2_0 with nothing stored returns 3481. An unlisted hardware
     * version with LI_ION returns 3500, and with any other battery type 2500.
     */
    public int getMinVoltageErase(BatteryType batteryType, HardwareVersion hardwareVersion) {
        if (hardwareVersion == HardwareVersion.SCRIBE_HW_V4_0) {
            return mGlobalPrefs.getInt(KEY_MIN_VOLTAGE_ERASE_V4_0, 3100);
        } else if (hardwareVersion == HardwareVersion.SCRIBE_HW_V3_0) {
            return mGlobalPrefs.getInt(KEY_MIN_VOLTAGE_ERASE_V3_0, 3100);
        } else if (hardwareVersion == HardwareVersion.SCRIBE_HW_V2_0) {
            return mGlobalPrefs.getInt(KEY_MIN_VOLTAGE_ERASE_V2_0, 3481);
        } else if (hardwareVersion == HardwareVersion.SCRIBE_HW_V1_5) {
            return mGlobalPrefs.getInt(KEY_MIN_VOLTAGE_ERASE_V1_5, 3600);
        } else if (batteryType == BatteryType.LI_ION) {
            return mGlobalPrefs.getInt(KEY_MIN_VOLTAGE_ERASE_RECHARGEABLE, 3500);
        } else {
            return mGlobalPrefs.getInt(KEY_MIN_VOLTAGE_ERASE_CR2032, 2500);
        }
    }

    public int getDeviceRecordingTimeout() {
        // The value is stored as a String and parsed here. A missing key, or text Integer.valueOf
        // cannot parse such as " 250" with a leading space, falls through to 250. Example: "300"
        // gives 300, while "abc" logs an error and gives 250.
        String recordingTimeout = mGlobalPrefs.getString(KEY_DEVICE_RECORDING_TIMEOUT, null);

        if (recordingTimeout != null) {
            try {
                return Integer.valueOf(recordingTimeout);
            } catch (NumberFormatException e) {
                LOG.error("Unable parse int from string '{}'. Error: {} ", recordingTimeout, e);
            }
        }

        return 250;
    }

    /**
     * Hardware versions V1.5 to V4.0 all default to 20. Only an unlisted hardware version uses the
     * battery type, giving 4 for LI_ION and 15 otherwise. After the version-1 migration those last
     * two keys read as defaults until the server writes them again.
     */
    public int getExpectedBatteryLifeTime(BatteryType batteryType, HardwareVersion hardwareVersion) {
        if (hardwareVersion == HardwareVersion.SCRIBE_HW_V4_0) {
            return mGlobalPrefs.getInt(KEY_EXPECTED_BATTERY_LIFE_V4_0, 20);
        } else if (hardwareVersion == HardwareVersion.SCRIBE_HW_V3_0) {
            return mGlobalPrefs.getInt(KEY_EXPECTED_BATTERY_LIFE_V3_0, 20);
        } else if (hardwareVersion == HardwareVersion.SCRIBE_HW_V2_0) {
            return mGlobalPrefs.getInt(KEY_EXPECTED_BATTERY_LIFE_V2_0, 20);
        } else if (hardwareVersion == HardwareVersion.SCRIBE_HW_V1_5) {
            return mGlobalPrefs.getInt(KEY_EXPECTED_BATTERY_LIFE_V1_5, 20);
        } else if (batteryType == BatteryType.LI_ION) {
            return mGlobalPrefs.getInt(KEY_EXPECTED_BATTERY_LIFE_RECHARGEABLE, 4);
        } else {
            return mGlobalPrefs.getInt(KEY_EXPECTED_BATTERY_LIFE_CR2032, 15);
        }
    }

    /**
     * Only the exact, case-sensitive string "yes" enables the warning. A missing key, "Yes" and
     * "true" all give false.
     */
    public boolean showWarningOnUploadError() {
        String showWarning = mGlobalPrefs.getString(KEY_SHOW_WARNING_ON_UPLOAD_ERROR, null);
        return showWarning != null && showWarning.equals("yes");
    }

    /**
     * Parsed from a String as in getDeviceRecordingTimeout, falling back to 10 when the key is
     * absent or unparsable.
     */
    public int getDMPCalibrationStatusCmdRetryCount() {
        String count = mGlobalPrefs.getString(KEY_CALIBRATION_CHECK_RETRY_COUNT, null);

        if (count != null) {
            try {
                return Integer.valueOf(count);
            } catch (NumberFormatException e) {
                LOG.error("Unable parse int from string '{}'. Error: {} ", count, e);
            }
        }

        return 10;
    }

    /**
     * Uses the same parse-or-default pattern with a fallback of 30. There is no range check, so a
     * stored "-1" is returned as -1.
     */
    public int getDMPReconnectWaitSeconds() {
        String timeout = mGlobalPrefs.getString(KEY_CALIBRATION_RECONNECT_TIMEOUT, null);

        if (timeout != null) {
            try {
                return Integer.valueOf(timeout);
            } catch (NumberFormatException e) {
                LOG.error("Unable parse int from string '{}'. Error: {} ", timeout, e);
            }
        }

        return 30;
    }

    /**
     * Uses the same exact "yes" test as showWarningOnUploadError.
     */
    public boolean showDMPCalibrationAlert() {
        String showCalibrationAlert = mGlobalPrefs.getString(KEY_CALIBRATION_ALERT, null);
        return showCalibrationAlert != null && showCalibrationAlert.equals("yes");
    }

    /**
     * Takes no battery type. Any hardware version outside V1.5 to V4.0, including null, reads the
     * key named for rechargeable batteries. V2_0 defaults to 2900 and every other branch to 3000.
     */
    public int getSleepVoltageThreshold(HardwareVersion hardwareVersion) {
        if (hardwareVersion == HardwareVersion.SCRIBE_HW_V4_0) {
            return mGlobalPrefs.getInt(KEY_SLEEP_VOLTAGE_THRESHOLD_V4_0, 3000);
        } else if (hardwareVersion == HardwareVersion.SCRIBE_HW_V3_0) {
            return mGlobalPrefs.getInt(KEY_SLEEP_VOLTAGE_THRESHOLD_V3_0, 3000);
        } else if (hardwareVersion == HardwareVersion.SCRIBE_HW_V2_0) {
            return mGlobalPrefs.getInt(KEY_SLEEP_VOLTAGE_THRESHOLD_V2_0, 2900);
        } else if (hardwareVersion == HardwareVersion.SCRIBE_HW_V1_5) {
            return mGlobalPrefs.getInt(KEY_SLEEP_VOLTAGE_THRESHOLD_V1_5, 3000);
        } else {
            return mGlobalPrefs.getInt(KEY_SLEEP_VOLTAGE_THRESHOLD_RECHARGEABLE, 3000);
        }
    }

    /**
     * Every branch defaults to 3100. The branches differ only in which key a server value
     * overrides.
     */
    public int getMinRecordingVoltage(HardwareVersion hardwareVersion) {
        if (hardwareVersion == HardwareVersion.SCRIBE_HW_V4_0) {
            return mGlobalPrefs.getInt(KEY_RECORDING_VOLTAGE_THRESHOLD_V4_0, 3100);
        } else if (hardwareVersion == HardwareVersion.SCRIBE_HW_V3_0) {
            return mGlobalPrefs.getInt(KEY_RECORDING_VOLTAGE_THRESHOLD_V3_0, 3100);
        } else if (hardwareVersion == HardwareVersion.SCRIBE_HW_V2_0) {
            return mGlobalPrefs.getInt(KEY_RECORDING_VOLTAGE_THRESHOLD_V2_0, 3100);
        } else if (hardwareVersion == HardwareVersion.SCRIBE_HW_V1_5) {
            return mGlobalPrefs.getInt(KEY_RECORDING_VOLTAGE_THRESHOLD_V1_5, 3100);
        } else {
            return mGlobalPrefs.getInt(KEY_RECORDING_VOLTAGE_THRESHOLD_RECHARGEABLE, 3100);
        }
    }

    /**
     * Uses the same branch order as getLowVoltageThreshold. Defaults are 3100 for V3.0 and V4.0,
     * 3481 for V2.0, 3400 for V1.5 and for an unlisted version with LI_ION, and 2400 otherwise.
     */
    public int getFirmwareUpdateVoltageThreshold(BatteryType batteryType, HardwareVersion hardwareVersion) {
        if (hardwareVersion == HardwareVersion.SCRIBE_HW_V4_0) {
            return mGlobalPrefs.getInt(KEY_FIRMWARE_UPDATE_VOLTAGE_THRESHOLD_V4_0, 3100);
        } else if (hardwareVersion == HardwareVersion.SCRIBE_HW_V3_0) {
            return mGlobalPrefs.getInt(KEY_FIRMWARE_UPDATE_VOLTAGE_THRESHOLD_V3_0, 3100);
        } else if (hardwareVersion == HardwareVersion.SCRIBE_HW_V2_0) {
            return mGlobalPrefs.getInt(KEY_FIRMWARE_UPDATE_VOLTAGE_THRESHOLD_V2_0, 3481);
        } else if (hardwareVersion == HardwareVersion.SCRIBE_HW_V1_5) {
            return mGlobalPrefs.getInt(KEY_FIRMWARE_UPDATE_VOLTAGE_THRESHOLD_V1_5, 3400);
        } else if (batteryType == BatteryType.LI_ION) {
            return mGlobalPrefs.getInt(KEY_FIRMWARE_UPDATE_VOLTAGE_THRESHOLD_RECHARGEABLE, 3400);
        } else {
            return mGlobalPrefs.getInt(KEY_FIRMWARE_UPDATE_VOLTAGE_THRESHOLD_CR2032, 2400);
        }
    }

    /**
     * Returns a version string, not a number. V1.5 and V2.0 share KEY_MIN_PROTOCOL_V2. Any other
     * version, including null, reads KEY_MIN_PROTOCOL_V1 with default "1.3". Comparing these
     * strings is left to the caller.
     */
    public String getMinProtocolVersion(HardwareVersion hardwareVersion) {
        if (hardwareVersion == HardwareVersion.SCRIBE_HW_V4_0) {
            return mGlobalPrefs.getString(KEY_MIN_PROTOCOL_V4, "4.1");
        } else if (hardwareVersion == HardwareVersion.SCRIBE_HW_V3_0) {
            return mGlobalPrefs.getString(KEY_MIN_PROTOCOL_V3, "3.0");
        } else if (hardwareVersion == HardwareVersion.SCRIBE_HW_V2_0 || hardwareVersion == HardwareVersion.SCRIBE_HW_V1_5) {
            return mGlobalPrefs.getString(KEY_MIN_PROTOCOL_V2, "2.0");
        } else {
            return mGlobalPrefs.getString(KEY_MIN_PROTOCOL_V1, "1.3");
        }
    }

    /**
     * Stored as a float and widened to double. Widening keeps the float's exact value, so a stored
     * 0.1f comes back as about 0.10000000149, not 0.1.
     */
    public double getMetricBinWidthImpactGs() {
        float value = mGlobalPrefs.getFloat(KEY_METRIC_BIN_WIDTH_IMPACT_GS, 0.75f);
        return (double) value;
    }

    public double getMetricBinWidthBrakingGs() {
        float value = mGlobalPrefs.getFloat(KEY_METRIC_BIN_WIDTH_BRAKING_GS, 0.75f);
        return (double) value;
    }

    /**
     * The default is negative, -2.5, and stored values are returned as they are, with no sign or
     * range check.
     */
    public double getMetricBinWidthPronationExursion() {
        return (double) mGlobalPrefs.getFloat(KEY_METRIC_BIN_WIDTH_PRONATION_EXURSION, -2.5f);
    }

    public double getMetricBinWidthFootsrikeType() {
        return (double) mGlobalPrefs.getFloat(KEY_METRIC_BIN_WIDTH_FOOTSTRIKE_TYPE, 2.0f);
    }

    public double getMetricBinWidthContactTime()  {
        // The int literal -5 is widened to -5.0f for the default, so an absent key returns -5.0.
        return (double) mGlobalPrefs.getFloat(KEY_METRIC_BIN_WIDTH_CONTACT_TIME, -5);
    }

    public double getMetricBinWidthFlightRatio()  {
        return (double) mGlobalPrefs.getFloat(KEY_METRIC_BIN_WIDTH_FLIGHT_RATIO, 2.5f);
    }

    public double getMetricBinWidthPower()  {
        return (double) mGlobalPrefs.getFloat(KEY_METRIC_BIN_WIDTH_POWER, 10.0f);
    }

    /**
     * Defaults are float literals, so the returned double carries float rounding; -53.662f read
     * back is close to, but not exactly, -53.662.
     */
    public double getPronationVelocityRegressionLineSlope(){
        return (double) mGlobalPrefs.getFloat(KEY_PRONATION_VELOCITY_REGRESSION_LINE_SLOPE, -53.662f);
    }

    public double getPronationVelocityRegressionLineIntercept(){
        return (double) mGlobalPrefs.getFloat(KEY_PRONATION_VELOCITY_REGRESSION_LINE_INTERCEPT, 990.979f);
    }

    public double getPronationVelocityRegressionLineStandardDeviationProxy(){
        return (double) mGlobalPrefs.getFloat(KEY_PRONATION_VELOCITY_REGRESSION_LINE_STANDARD_DEVIATION_PROXY, 260.627f);
    }

    /**
     * The three excursion parameters are read independently. A server update writes each key
     * separately, and a server value of 0 is not stored while the key is absent.
     */
    public double getPronationExursionRegressionLineSlope(){
        return (double) mGlobalPrefs.getFloat(KEY_PRONATION_EXURSION_REGRESSION_LINE_SLOPE, 0.624f);
    }

    public double getPronationExursionRegressionLineIntercept(){
        return (double) mGlobalPrefs.getFloat(KEY_PRONATION_EXURSION_REGRESSION_LINE_INTERCEPT, -18.124f);
    }

    public double getPronationExursionRegressionLineStandardDeviationProxy(){
        return (double) mGlobalPrefs.getFloat(KEY_PRONATION_EXURSION_REGRESSION_LINE_STANDARD_DEVIATION_PROXY, 6.676f);
    }





    /**
     * This is the float counterpart of the int overload, with the same 0 default for an absent
     * key, so a new 0.0 for an unstored key is skipped. The comparison is exact float equality.
     * NaN never equals the stored value, so a NaN is written and logged on every update.
     */
    private void saveConfigEntry(String prefKey, float newPrefValue) {
        float oldPrefValue = mGlobalPrefs.getFloat(prefKey, 0);

        if ((oldPrefValue != newPrefValue)) {
            LOG.info("Updating configuration {}: old {} new {}", prefKey, oldPrefValue, newPrefValue);
            mGlobalPrefs.edit().putFloat(prefKey, newPrefValue).apply();
        }
    }

    /**
     * An absent key compares as null, so any new value is written, including null. equals is
     * called only on a non-null old value, so a null new value against a stored string also takes
     * the write path. Identical strings are skipped.
     */
    private void saveConfigEntry(String prefKey, String newPrefValue) {
        String oldPrefValue = mGlobalPrefs.getString(prefKey,null);

        if ((oldPrefValue==null || !oldPrefValue.equals(newPrefValue))) {
            LOG.info("Updating configuration {}: old {} new {}", prefKey, oldPrefValue, newPrefValue);
            mGlobalPrefs.edit().putString(prefKey, newPrefValue).apply();
        }
    }
}
