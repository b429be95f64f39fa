/*
 * Builds the SET_MODE payload from a mode, an on/off flag and a 32-bit value.
 */
package com.fendador.scribesdk.command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SetModeCommand extends ScribeDataCommand {
    private final Mode mMode;
    private final boolean mState;
    private final int mData1;

    public SetModeCommand(Mode mode, boolean state, int data1) {
        super(ScribeCommandType.SET_MODE);
        mMode = mode;
        mState = state;
        mData1 = data1;
    }

    @Override
    public byte[] getPayload() {
        // Seven bytes: the code, the mode, the state, then four bytes for mData1.
        ByteBuffer buffer = ByteBuffer.wrap(new byte[7]);

        buffer.put((byte) getCommandCode());
        buffer.put((byte) mMode.getValue());
        buffer.put((byte) (mState ? 1 : 0));

        // Setting the byte order after the single-byte puts only affects putInt, so mData1 = 1 is
        // written as 01 00 00 00.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(mData1);

        return buffer.array();
    }

    @Override
    public String toString() {
        return "SetModeCommand {\n" +
                "  mMode: " + mMode + ";\n" +
                "  mState: " + mState + "'\n" +
                "  mData1: " + (mData1 & 0xFFFFFFFF) + "}";
    }

    /**
     * getValue is the byte sent on the wire, ranging from 0 for NA to 3 for SYNC.
     */
    public enum Mode {
        NA(0),
        RECORD(1),
        PAUSE(2),
        SYNC(3);

        private final int mValue;

        Mode(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }
}
