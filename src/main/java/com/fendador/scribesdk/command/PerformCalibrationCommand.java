package com.fendador.scribesdk.command;

/**
 * The Class PerformCalibrationCommand.
 */
public class PerformCalibrationCommand extends ScribeDataCommand {

    //1 = update calibration
    /**
     * The update calibration.
     */
    private boolean updateCalibration;

    /**
     * The calibration type.
     */
    private int calibrationType;

    /**
     * Instantiates a new perform calibration command.
     *
     * @param updateCalibration the update calibration
     * @param calibrationType the calibration type
     */
    public PerformCalibrationCommand(boolean updateCalibration, int calibrationType) {
        // calibrationType is not range-checked; only its low 8 bits are sent.
        super(ScribeCommandType.PERFORM_CALIBRATION);
        this.updateCalibration = updateCalibration;
        this.calibrationType = calibrationType;
    }

    /* (non-Javadoc)
     * @see com.fendador.scribesdk.command.ScribeDataCommand#getPayload()
     */
    @Override
    public byte[] getPayload() {
        // Layout, 3 bytes: code, update flag as 1 or 0, calibration type.
        byte[] payload = new byte[3];
        payload[0] = (byte) getCommandCode();
        payload[1] = (byte) (updateCalibration ? 0x01 : 0x00);
        payload[2] = (byte) calibrationType;
        return payload;
    }

    /**
     * To string.
     *
     * @return the string
     */
    @Override
    public String toString() {
        return "PerformCalibrationCommand {" + "\n" +
                "  updateCalibration: " + updateCalibration + ";" + "\n" +
                "  calibrationType: " + (0xFF & calibrationType) + "\n" +
                "}";
    }

}
