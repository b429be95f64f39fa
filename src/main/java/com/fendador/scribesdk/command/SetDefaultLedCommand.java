/*
 * Builds the SET_LED payload that carries one red, one green and one blue value.
 */
package com.fendador.scribesdk.command;

import java.nio.ByteBuffer;

public class SetDefaultLedCommand extends ScribeDataCommand {
    private final int mRed;
    private final int mGreen;
    private final int mBlue;

    public SetDefaultLedCommand(int red, int green, int blue) {
        super(ScribeCommandType.SET_LED);
        mRed = red;
        mGreen = green;
        mBlue = blue;
    }

    @Override
    public byte[] getPayload() {
        // Fixed 20-byte frame: the code and three colour bytes fill the first four bytes, and the
        // remaining sixteen stay zero.
        ByteBuffer buffer = ByteBuffer.wrap(new byte[20]);

        buffer.put((byte) getCommandCode());
        // The cast keeps only the low eight bits, so 255 becomes 0xFF and 256 becomes 0x00.
        buffer.put((byte) mRed);
        buffer.put((byte) mGreen);
        buffer.put((byte) mBlue);

        return buffer.array();
    }

    @Override
    public String toString() {
        return "SetDefaultLedCommand {\n" +
                "  mRed: " + (mRed & 0xFF) + ";\n" +
                "  mGreen: " + (mGreen & 0xFF) + ";\n" +
                "  mBlue: " + (mBlue & 0xFF) + "\n" +
                "}";
    }
}
