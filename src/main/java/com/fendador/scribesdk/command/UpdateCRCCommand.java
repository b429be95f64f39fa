/*
 * Builds the UPDATE_CRC payload from a block size and a file buffer position. The constructor is
 * protected, so only this package and subclasses can create it.
 */
package com.fendador.scribesdk.command;

import java.nio.ByteBuffer;

public class UpdateCRCCommand extends ScribeDataCommand {
    private int mFileBlockSize;
    private int mFileBufPointer;

    @Override
    public byte[] getPayload() {
        // Six bytes: the code, the low eight bits of the block size, then the position as four
        // bytes high first, which is the ByteBuffer default, so 256 becomes 00 00 01 00.
        ByteBuffer buffer = ByteBuffer.wrap(new byte[6]);

        buffer.put((byte) getCommandCode());
        buffer.put((byte) mFileBlockSize);
        buffer.putInt(mFileBufPointer);

        return buffer.array();
    }

    @Override
    public String toString() {
        return "UpdateCRCCommand {\n" +
                "  mFileBlockSize: " + (mFileBlockSize & 0xFF) + ";\n" +
                "  mFileBufPointBuf=" + (mFileBufPointer & 0xFFFFFFFF) + "\n" +
                "}";
    }

    protected UpdateCRCCommand(int fileBlockSize, int fileBufPointer) {
        super(ScribeCommandType.UPDATE_CRC);
        mFileBlockSize = fileBlockSize;
        mFileBufPointer = fileBufPointer;
    }
}
