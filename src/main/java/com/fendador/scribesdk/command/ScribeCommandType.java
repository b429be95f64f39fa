/*
 * Maps each command to the single ASCII character that opens its payload and to a version string.
 * ScribeResponse.parse switches on the same characters to pick a response class.
 */
package com.fendador.scribesdk.command;

/**
 * All 23 codes are distinct, so fromCode finds at most one match.
 */
public enum ScribeCommandType {
    STATUS                  ('S', "1.0"),
    READ_CONFIGURATION      ('U', "1.0"),
    WRITE_CONFIGURATION     ('V', "1.0"),
    FILE_LIST               ('D', "1.0"),
    FILE_INFO               ('I', "1.0"),
    DFU                     ('F', "1.0"),
    FILE_DATA               ('R', "1.0"),
    UPDATE_CRC              ('C', "1.0"),
    SET_TIME                ('T', "1.0"),
    DISPLAY_LED             ('L', "1.0"),
    STOP_TRANSFER           ('P', "1.0"),
    ERASE_FILES             ('E', "1.0"),
    SET_MODE                ('M', "1.0"),
    PERFORM_DIAGNOSTICS     ('X', "1.5"),
    READ_DIAGNOSTICS        ('Z', "1.5"),
    READ_TIME               ('W', "1.3"),
    REBOOT                  ('A', "1.6"),
    ANNOTATE_FILE           ('B', "1.18"),
    SET_LED                 ('J', "2.0"),
    GET_LED                 ('K', "2.0"),
    SLEEP_MODE              ('Q', "2.6"),
    PERFORM_CALIBRATION     ('Y', "3.1"),
    POLLING_MPU             ('G', "3.9"),
    ;

    private char mCode;
    /**
     * Held as text such as "1.18", so it must be compared as a version, not as a decimal number,
     * where 1.18 would sort below 1.5.
     */
    private String mVersion;

    ScribeCommandType(char code, String version) {
        mCode = code;
        mVersion = version;
    }

    /**
     * Scans values() in order and returns null for a character with no constant, such as 'N', so
     * callers must check the result.
     */
    public static ScribeCommandType fromCode(char code) {
        for (ScribeCommandType type : ScribeCommandType.values()) {
            if (type.mCode == code) {
                return type;
            }
        }

        return null;
    }

    public char getCode() {
        return mCode;
    }

    public String getVersion() {
        return mVersion;
    }
}
