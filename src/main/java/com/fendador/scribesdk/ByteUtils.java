/*
 * Static byte helpers for hex formatting, reading a whole file into an array, and testing single
 * bits.
 */
package com.fendador.scribesdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ByteUtils {

    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String toHexString(byte[] bytes) {
        char[] chars = new char[2 * bytes.length];
        for (int i = 0; i < bytes.length; ++i) {
            // Masking with 0xFF turns a negative byte into 0..255. For example, (byte) 0xAB gives
            // 171, whose high nibble 10 and low nibble 11 map to "AB", so {0x0A, 0xAB} becomes
            // "0AAB".
            int value = 0xFF & bytes[i];
            chars[2 * i] = HEX_DIGITS[value >>> 4];
            chars[2 * i + 1] = HEX_DIGITS[value & 0xf];
        }
        return new String(chars);
    }

    public static byte[] readFile(File file) throws IOException {

        // Both arrays are sized from file.length() before the file is opened; if the first read
        // returns fewer bytes, the loop below tops up the rest through the second array.
        byte[] buffer = new byte[(int) file.length()];
        byte[] b = new byte[(int) file.length()];

        try(FileInputStream f = new FileInputStream(file))  {
            int read = f.read(buffer, 0, buffer.length);

            if ( read < buffer.length) {
                int remaining = buffer.length - read;
                while (remaining > 0 ) {

                    int read2 = f.read(b, 0, remaining);
                    System.arraycopy(b,0, buffer, buffer.length - remaining, read2);
                    remaining -= read2;
                }
            }
        } catch (IOException ex) {
            throw ex;
        }

        return buffer;
    }

    public static boolean isBitSet(int b, int bit) {
        // Bit 0 is the least significant; isBitSet(5, 2) shifts 5 (binary 101) right by 2 to get 1
        // and returns true.
        return ((b >> bit) & 1) == 1;
    }

}
