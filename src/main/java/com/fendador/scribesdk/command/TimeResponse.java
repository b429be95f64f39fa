/*
 * Reply parsed for code 'T' and tagged SET_TIME. It holds the firmware version from bytes 1 and 2,
 * so the packet needs at least three bytes.
 */
package com.fendador.scribesdk.command;

public class TimeResponse extends ScribeResponse {
    private final int mFirmwareMajor;
    private final int mFirmwareMinor;

    protected TimeResponse(byte[] data) {
        super(ScribeCommandType.SET_TIME);

        setData(data);

        mFirmwareMajor = data[1];
        mFirmwareMinor = data[2];
    }

    @Override
    public String toString() {
        return String.format("TimeResponse[FirmwareVersion=%d.%d]", mFirmwareMajor, mFirmwareMinor);
    }
}
