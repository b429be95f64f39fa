/*
 * Holds the app's fixed values: the names of its two SharedPreferences files, the keys stored in
 * them, support addresses, a firmware size floor, an email pattern and the API environments with
 * their base URLs. Env can map a stored URL back to its environment with findByUrl. Keys groups
 * the preference keys; the user, token and preferred-unit keys are read and written in the session
 * file by Session and RunscribeApp.
 */
package com.fendador.runscribe;

public final class Constants {

    /*
     * Global app prefs namespace
     */
    public static final String APP_PREFS_GLOBAL = "scribe.shared_prefs.global";

    /*
     * Session-only prefs namespace
     */
    public static final String APP_PREFS_SESSION = "scribe.shared_prefs.session";

    /**
     * 0xf000 is 61440 in decimal.
     */
    public static final long MIN_FIRMWARE_SIZE = 0xf000;

    public static final String EMAIL_REGEX = "^[a-zA-Z0-9_+&*-]+(?:\\."+
            "[a-zA-Z0-9_+&*-]+)*@" +
            "(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]" +
            "{2,7}$";

    public static final String URL_FAQ = "https://site.example/support";

    /**
     * Support email address
     */
    static public final String SUPPORT_EMAIL_ADDRESS_DEFAULT = "support@mail.example";
    static public final String SEND_LOG_EMAIL = "applogs@mail.example";

    /**
     * Each API environment with its base URL; the PRODUCTION URL is the same string as
     * BuildConfig.RUNSCRIBE_API_URL.
     */
    public enum Env {
        PRODUCTION("https://api.example"),
        STAGING("https://api.dev.example"),
        MOCK("http://mock.example");

        private final String mUrl;

        Env(String url) {
            mUrl = url;
        }

        public String getUrl() {
            return mUrl;
        }

        /**
         * Compares by exact string equality against each constant in declaration order and returns
         * the first match, so a trailing slash or different case finds nothing; unknown or null
         * input returns null, and callers must handle that.
         */
        public static Env findByUrl(String url) {
            for (Env env : Env.values()) {
                if (env.getUrl().equals(url)) {
                    return env;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            // Gives the constant name followed by its URL in parentheses.
            return name() + "(" + getUrl() + ")";
        }
    }

    /**
     * Preference key names; each must stay unique across the file it is used in, or two settings
     * would overwrite each other.
     */
    public static final class Keys {
        /*
         * App prefs key
         */
        public static final String KEY_USER_ID = "scribe.prefs.user_id";
        public static final String KEY_EMAIL_ADDR = "scribe.prefs.email_addr";
        public static final String KEY_AUTH_TOKEN = "scribe.prefs.auth_token";
        public static final String KEY_SELECTED_USER_ID = "scribe.prefs.selected_user_id";
        public static final String KEY_SELECTED_USER_AUTH_TOKEN =
                "scribe.prefs.selected_user_auth_token";
        public static final String KEY_API_URL = "scribe.prefs.api.url";
        public static final String KEY_RIDE_FIT = "scribe.prefs.ride_fit";
        public static final String KEY_SWING_FIT = "scribe.prefs.swing_fit";
        public static final String KEY_RATE_FIT = "scribe.prefs.rate_fit";
        public static final String KEY_ACCOUNT_TYPE = "scribe.prefs.account_type";
        public static final String KEY_LOW_BATTERY_DEVICES = "scribe.prefs.low_battery_devices";
        public static final String KEY_RECORDING_DEVICES = "scribe.prefs.recording_devices";
        public static final String KEY_FULL_DEVICES_WITH_LOW_BATTERY =
                "scribe.prefs.full_devices_with_low_battery";
        public static final String KEY_PREMATURE_ERROR_DETECTED =
                "scribe.prefs.premature_error_detected";
        public static final String KEY_PREMATURE_ERROR_SEEN =
                "scribe.prefs.premature_error_seen";
        public static final String KEY_WELCOME_ON_LAUNCH = "scribe.prefs.welcome_on_launch";
        public static final String KEY_ACCOUNT_PERMISSIONS = "scribe.prefs.account_permissions";
        /**
         * A format template, not a finished key: String.format with an id fills the %s, so "42"
         * gives scribe.prefs.last_sync_time_42, one key per id.
         */
        public static final String KEY_LAST_SYNC_TIME = "scribe.prefs.last_sync_time_%s";
        public static final String KEY_FAST_SYNC = "scribe.prefs.fast_sync";
        public static final String KEY_AUTO_START_STOP = "scribe.prefs.auto_start_stop";
        public static final String KEY_STRIDE_RATE_EXCEED_THRESHOLD_WARN_SEEN =
                "scribe.prefs.stride_rate_exceed_threshold_warn_seen";
        public static final String KEY_LOW_BATTERY_DEVICES_WARN_SEEN =
                "scribe.prefs.low_battery_devices_warn_seen";
        public static final String KEY_PROFILE_INCOMPLETE_WARN_SEEN =
                "scribe.prefs.profile_incomplete_warn_seen";
        public static final String KEY_DELETE_RUNS = "scribe.prefs.delete.runs";
        public static final String KEY_FIRMWARE_INFO_V1_0 = "scribe.prefs.firmware_info_v1_0";
        public static final String KEY_FIRMWARE_INFO_V1_5 = "scribe.prefs.firmware_info_v1_5";
        public static final String KEY_FIRMWARE_INFO_V2_0 = "scribe.prefs.firmware_info_v2_0";
        public static final String KEY_FIRMWARE_INFO_V3_0 = "scribe.prefs.firmware_info_v3_0";
        public static final String KEY_FIRMWARE_INFO_V4_0 = "scribe.prefs.firmware_info_v4_0";
        public static final String KEY_PREFERRED_UNIT = "scribe.prefs.preferred_unit";
        public static final String KEY_NIGHT_MODE = "scribe.prefs.night_mode";
        public static final String KEY_RUN_LIST_RESULT = "scribe.prefs.run_list_result";
        public static final String KEY_DEBUG_DATA = "scribe.prefs.debug_data";
        public static final String REAL_TIME_METRICS_LIST =
                "scribe.prefs.real_time_metrics_list";
        public static final String REAL_TIME_STEPS_VALUE =
                "scribe.prefs.real_time_steps_value";

    }

    public static final String RUNSCRIBE_OUTPUT_DIRECTORY_NAME = "RunScribe";

    public enum TimeMode {
        WEEK,
        MONTH
    }
}
