/*
 * Reply to SET_MODE. It keeps bytes 1 and 2 as the firmware major and minor, so the packet needs
 * at least three bytes.
 */
package com.fendador.scribesdk.command;

public class SetModeResponse extends ScribeResponse {
    private final int mFirmwareMajor;
    private final int mFirmwareMinor;

    protected SetModeResponse(byte[] data) {
        super(ScribeCommandType.SET_MODE);

        setData(data);

        mFirmwareMajor = data[1];
        mFirmwareMinor = data[2];
    }
}
