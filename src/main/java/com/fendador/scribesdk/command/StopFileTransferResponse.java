/*
 * Reply to STOP_TRANSFER. Bytes 1 and 2 hold the firmware version, and bytes 3 and 4 are exposed
 * raw through getByte1 and getByte2, so the packet needs at least five bytes.
 */
package com.fendador.scribesdk.command;

public class StopFileTransferResponse extends ScribeResponse {
    private final int mFirmwareMajor;
    private final int mFirmwareMinor;
    private final byte mByte1;
    private final byte mByte2;

    protected StopFileTransferResponse(byte[] data) {
        super(ScribeCommandType.STOP_TRANSFER);

        setData(data);

        mFirmwareMajor = data[1];
        mFirmwareMinor = data[2];
        mByte1 = data[3];
        mByte2 = data[4];
    }

    public byte getByte1() {
        return mByte1;
    }

    public byte getByte2() {
        return mByte2;
    }
}
