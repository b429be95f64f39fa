/*
 * Reply to SLEEP_MODE holding the firmware version from bytes 1 and 2. The packet must have at
 * least three bytes.
 */
package com.fendador.scribesdk.command;

import java.util.Locale;

public class SleepModeResponse extends ScribeResponse {
    private final int mFirmwareMajor;
    private final int mFirmwareMinor;

    public SleepModeResponse(byte[] data) {
        super(ScribeCommandType.SLEEP_MODE);
        setData(data);

        // Read as signed bytes, so a value of 0x80 or above shows as negative.
        mFirmwareMajor = data[1];
        mFirmwareMinor = data[2];
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "SleepModeResponse[FirmwareVersion=%d.%d]", mFirmwareMajor, mFirmwareMinor);
    }
}
