package com.fendador.scribesdk.sync;

/**
 * The 16-bit CRC of run files. The files are FIT-shaped, so this is the FIT file CRC-16 (initial
 * value 0, worked a nibble at a time). The device sends each CRC as a high and a low byte.
 */
public class CrcValidator {

    private static final int[] CRC_TABLE = {
            0x0000, 0xCC01, 0xD801, 0x1400, 0xF001, 0x3C00, 0x2800, 0xE401,
            0xA001, 0x6C00, 0x7800, 0xB401, 0x5000, 0x9C01, 0x8801, 0x4400
    };

    /**
     * CRC of length bytes of data starting at offset.
     */
    public static short computeCrc(byte[] data, int offset, int length) {
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            int tmp = CRC_TABLE[crc & 0xF];
            crc = (crc >> 4) & 0x0FFF;
            crc = crc ^ tmp ^ CRC_TABLE[data[i] & 0xF];
            tmp = CRC_TABLE[crc & 0xF];
            crc = (crc >> 4) & 0x0FFF;
            crc = crc ^ tmp ^ CRC_TABLE[(data[i] >> 4) & 0xF];
        }
        return (short) crc;
    }

    /**
     * The CRC as {high, low}.
     */
    public static byte[] computeCrcBytes(byte[] data, int offset, int length) {
        short crc = computeCrc(data, offset, length);
        return new byte[]{(byte) (crc >> 8), (byte) crc};
    }

    public static boolean isDataCrcValid(byte[] data, int offset, int length, byte crcHigh, byte crcLow) {
        byte[] crc = computeCrcBytes(data, offset, length);
        return crc[0] == crcHigh && crc[1] == crcLow;
    }

    public static boolean isFileCrcValid(byte[] data, int offset, int length, byte crcHigh, byte crcLow) {
        return isDataCrcValid(data, offset, length, crcHigh, crcLow);
    }

    public static boolean checkBlockCrc(byte[] data, int offset, int length, byte crcHigh, byte crcLow) {
        return isDataCrcValid(data, offset, length, crcHigh, crcLow);
    }

    public static boolean checkFileCrc(byte[] data, int offset, int length, byte crcHigh, byte crcLow) {
        return isDataCrcValid(data, offset, length, crcHigh, crcLow);
    }
}
