/*
 * Builds the four-byte request that reads one configuration block from the device, selected by its
 * configuration point.
 */
package com.fendador.scribesdk.command;

import java.nio.ByteBuffer;

public class ReadConfigurationCommand extends ScribeDataCommand {

    private final int configPoint;

    public ReadConfigurationCommand(int configPoint) {
        super(ScribeCommandType.READ_CONFIGURATION);
        this.configPoint = configPoint;
    }

    @Override
    public byte[] getPayload() {
        byte[] data = new byte[4];
        ByteBuffer bb = ByteBuffer.wrap(data);
        bb.put((byte) getCommandCode());
        bb.put((byte) 0x10);
        // The point goes out as a big-endian short truncated to 16 bits, so 0xAA02 yields the
        // bytes 0xAA, 0x02 after the command code and 0x10.
        bb.putShort((short) configPoint);
        return bb.array();
    }

    public int getConfigPoint() {
        return configPoint;
    }

    @Override
    public String toString() {
        return "ReadConfigurationCommand {\n" +
                "  configPoint: " + Integer.toHexString(configPoint) + "\n" +
                "}";
    }

}
