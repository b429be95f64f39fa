/*
 * Builds fixed 20-byte response packets that the mock device parses with ScribeResponse.parse
 * instead of real device traffic. Each factory writes a command code from ScribeCommandType and
 * then fields in ByteBuffer's default big-endian order, leaving any unused tail bytes zero.
 */
package com.fendador.scribesdk.mock;

import com.fendador.scribesdk.command.ScribeCommandType;
import com.fendador.scribesdk.sync.CrcValidator;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class MockPacketCreator {
    private static final int MAX_PACKET_SIZE = 20;

    /**
     * Layout is code, two bytes holding 20, block count, block number, zero, data length and two
     * CRC bytes, which is 17 of the 20 bytes. Only the first two bytes returned by computeCrcBytes
     * are sent.
     */
    public static ByteBuffer createUpdateCrcPacket(final byte[] fileData, final int totalBlockCount, final int blockNumber) {
        final ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[MAX_PACKET_SIZE]);
        byteBuffer.put((byte) ScribeCommandType.UPDATE_CRC.getCode());
        byteBuffer.put((byte) MAX_PACKET_SIZE);
        byteBuffer.put((byte) MAX_PACKET_SIZE);
        byteBuffer.putInt(totalBlockCount);
        byteBuffer.putInt(blockNumber);
        byteBuffer.putShort((short) 0);
        // data size
        byteBuffer.putShort((short) fileData.length);
        final byte[] crc32 = CrcValidator.computeCrcBytes(fileData, 0, fileData.length);
        byteBuffer.put(crc32[0]);
        byteBuffer.put(crc32[1]);

        return byteBuffer;
    }

    public static ByteBuffer createBlockUpdatePacket(final int expectedBlockNumber) {
        final ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[MAX_PACKET_SIZE]);
        // Same layout as the CRC packet, but with a zero block count and fixed length and checksum
        // fields that are not computed from any block data.
        byteBuffer.put((byte) ScribeCommandType.UPDATE_CRC.getCode());
        byteBuffer.put((byte) MAX_PACKET_SIZE);
        byteBuffer.put((byte) MAX_PACKET_SIZE);
        byteBuffer.putInt(0);
        byteBuffer.putInt(expectedBlockNumber);
        byteBuffer.putShort((short) 0);
        // data size
        byteBuffer.putShort((short) 1024);
        byteBuffer.putShort((short) 456);

        return byteBuffer;
    }

    public static ByteBuffer createStopTransferPacket() {
        final ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[MAX_PACKET_SIZE]);
        byteBuffer.put((byte) ScribeCommandType.STOP_TRANSFER.getCode());
        byteBuffer.put((byte) MAX_PACKET_SIZE);
        byteBuffer.put((byte) MAX_PACKET_SIZE);
        byteBuffer.putShort((short) 456);
        return byteBuffer;
    }

    /**
     * A file shorter than 16 bytes makes dataLength negative, and the ByteArrayOutputStream
     * constructor then throws IllegalArgumentException.
     */
    public static ByteBuffer createStopTransferChecksumPacket(final byte[] fileData) {
        final ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[MAX_PACKET_SIZE]);
        byteBuffer.put((byte) ScribeCommandType.STOP_TRANSFER.getCode());
        byteBuffer.put((byte) MAX_PACKET_SIZE);
        byteBuffer.put((byte) MAX_PACKET_SIZE);
        // file data without the first 14 and the last 2 bytes
        final int dataLength = fileData.length - 16;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream(dataLength);
        bytes.write(fileData, 14, dataLength);
        byteBuffer.putShort(CrcValidator.computeCrc(bytes.toByteArray(), 0, bytes.size()));

        return byteBuffer;
    }


    public static ByteBuffer createFileDataPacket(final int offset, final byte[] data) {
        final ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[MAX_PACKET_SIZE]);
        byteBuffer.put((byte) ScribeCommandType.FILE_DATA.getCode());
        // Only the low three bytes of the offset are sent, most significant first: offset 0x012345
        // becomes 01 23 45, and any higher byte is dropped.
        final byte[] bytes = ByteBuffer.allocate(Integer.BYTES).putInt(offset).array();
        byteBuffer.put(bytes[1]);
        byteBuffer.put(bytes[2]);
        byteBuffer.put(bytes[3]);
        // The header takes 4 bytes, so data longer than 16 bytes overflows the 20-byte buffer and
        // throws BufferOverflowException.
        byteBuffer.put(data);

        return byteBuffer;
    }

    /**
     * Pairs a file offset with the chunk of file bytes that starts there, before the chunk is
     * wrapped in a file-data packet.
     */
    public static class MockDataPacket {
        private int offset;
        private byte[] data;

        public MockDataPacket(int offset, byte[] data) {
            this.offset = offset;
            this.data = data;
        }

        public byte[] getData() {
            return data;
        }

        public int getOffset() {
            return offset;
        }
    }
}
