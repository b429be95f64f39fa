/*
 * Decodes an UPDATE_CRC reply in big-endian order. The fields are the version, the total file
 * size, the current file position, a two-byte CRC over the file data, the block length and a
 * two-byte CRC over the block. Each CRC is kept as separate high and low bytes.
 */
package com.fendador.scribesdk.command;

import java.nio.ByteBuffer;

public class UpdateCRCResponse extends ScribeResponse {
    private final int versionMajor;
    private final int versionMinor;
    private final int totalFileSize;
    private final int filePointReg;
    private final byte fileDataCrcHigh;
    private final byte fileDataCrcLow;
    private final int blockLength;
    private final byte blockDataCrcHigh;
    private final byte blockDataCrcLow;

    protected UpdateCRCResponse(byte[] data) {
        super(ScribeCommandType.UPDATE_CRC);
        setData(data);

        // Needs 17 bytes, and fewer throws BufferUnderflowException. The version bytes are not
        // masked, so values above 127 read as negative.
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.get(); // command type byte

        versionMajor = buffer.get();
        versionMinor = buffer.get();
        totalFileSize = buffer.getInt();

        filePointReg = buffer.getInt();
        fileDataCrcHigh = buffer.get();
        fileDataCrcLow = buffer.get();
        // getShort is sign-extended into the int, so 0xFFFF reads as -1 rather than 65535.
        blockLength = buffer.getShort(); // block length

        blockDataCrcHigh = buffer.get();
        blockDataCrcLow = buffer.get();
    }

    public byte getBlockDataCrcHigh() {
        return blockDataCrcHigh;
    }

    public byte getBlockDataCrcLow() {
        return blockDataCrcLow;
    }

    public int getBlockLength() {
        return blockLength;
    }

    public byte getFileDataCrcHigh() {
        return fileDataCrcHigh;
    }

    public byte getFileDataCrcLow() {
        return fileDataCrcLow;
    }

    public int getFilePointReg() {
        return filePointReg;
    }

    @Override
    public String toString() {
        // Appends the base class text, which adds the command type.
        return "UpdateCRCResponse" +
                "{mVersionMajor=" + versionMajor +
                ", mVersionMinor=" + versionMinor +
                ", mFileDataCRCLow=" + String.format("%02X ", fileDataCrcLow) +
                ", mFileDataCRCHigh=" + String.format("%02X ", fileDataCrcHigh) +
                ", mFilePointReg=" + filePointReg +
                ", mTotalFileSize=" + totalFileSize +
                ", mBlockLength=" + blockLength +
                ", mBlockDataCRCHigh=" + String.format("%02X ", blockDataCrcHigh) +
                ", mBlockDataCRCLow=" + String.format("%02X ", blockDataCrcLow) +
                '}' + super.toString();
    }
}
