package com.fendador.scribesdk.command;

/**
 * The Class PerformCalibrationResponse.
 */
@SuppressWarnings("UnusedDeclaration")
public class PerformCalibrationResponse extends ScribeResponse {

    /** The Enum CalibrationStatus. */
    public enum CalibrationStatus {
        /**
         * Values match the status byte read from data[3].
         */
        NOT_NOW(0),
        EXECUTING(1),
        COMPLETE(2);

        /** The value. */
        private final int value;

        /**
         * Instantiates a new calibration status.
         *
         * @param value the value
         */
        private CalibrationStatus(int value) {
            this.value = value;
        }

        /**
         * Gets the value.
         *
         * @return the value
         */
        public int getValue() {
            return value;
        }

        /**
         * From value.
         *
         * @param value the value
         * @return the calibration status
         */
        public static CalibrationStatus fromValue(int value) {
            // Returns null for any value not listed, for example 3.
            for (CalibrationStatus cs : CalibrationStatus.values()) {
               if (value == cs.getValue()) {
                   return cs;
               }
            }

            return null;
        }
    }

    /**
     * The m version major.
     */
    private final int mVersionMajor;

    /**
     * The m version minor.
     */
    private final int mVersionMinor;

    /**
     * The m calibration status.
     */
    private final int mCalibrationStatus;

    /**
     * The m calibration result.
     */
    private final int mCalibrationResult;

    /**
     * Instantiates a new perform calibration response.
     *
     * @param data the data
     */
    protected PerformCalibrationResponse(byte[] data) {
        // Needs at least 5 bytes, else ArrayIndexOutOfBoundsException; data[0] is not read.
        super(ScribeCommandType.PERFORM_CALIBRATION);

        // Masked to 0 to 255, so bytes above 0x7F stay positive.
        mVersionMajor = data[1] & 0xFF;
        mVersionMinor = data[2] & 0xFF;
        mCalibrationStatus = data[3] & 0xFF;
        mCalibrationResult = data[4] & 0xFF;
    }

    /**
     * Gets the calibration result.
     *
     * @return the calibration result
     */
    public int getCalibrationResult() {
        return mCalibrationResult;
    }

    /**
     * Gets the calibration status.
     *
     * @return the calibration status
     */
    public CalibrationStatus getCalibrationStatus() {
        // Null when the status byte is not 0, 1 or 2, so callers must check for it.
        return CalibrationStatus.fromValue(mCalibrationStatus);
    }

    /**
     * To string.
     *
     * @return the string
     */
    @Override
    public String toString() {
        return "PerformCalibrationResponse{" +
                "mVersionMajor=" + mVersionMajor +
                ", mVersionMinor=" + mVersionMinor +
                ", mCalibrationStatus=" + mCalibrationStatus +
                ", mCalibrationResult=" + mCalibrationResult +
                '}';
    }
}
