/*
 * Builds a two-byte request that asks the device to poll its motion sensor in one MPUMode: the
 * command code, then the mode's code truncated to a byte.
 */
package com.fendador.scribesdk.command;

import com.fendador.scribesdk.model.mpu.MPUMode;

public class PollingMPUCommand extends ScribeDataCommand {

    private MPUMode mMode;

    public PollingMPUCommand(MPUMode mode) {
        super(ScribeCommandType.POLLING_MPU);
        mMode = mode;
    }

    @Override
    public byte[] getPayload() {
        return new byte[] { (byte) getCommandCode(), (byte) mMode.getCode() };
    }

    @Override
    public String toString() {
        String builder = "PollingMPUCommand {" +
                "\n" +
                "  mMode: " + mMode + " (" + mMode.getCode() + ")" +
                "\n" +
                "}";
        return builder;
    }
}
