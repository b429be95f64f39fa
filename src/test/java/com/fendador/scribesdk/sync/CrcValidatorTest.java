package com.fendador.scribesdk.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The run-file CRC: FIT's CRC-16, sent by the pod as a high and a low byte. */
public class CrcValidatorTest {

    @Test
    public void acceptsGoodDataAndRejectsAFlippedByte() {
        byte[] data = "xx123456789".getBytes(StandardCharsets.US_ASCII);
        // the published check value of this CRC over "123456789"
        assertEquals((short) 0xBB3D, CrcValidator.computeCrc(data, 2, 9));
        byte[] crc = CrcValidator.computeCrcBytes(data, 2, 9);
        assertTrue(CrcValidator.isFileCrcValid(data, 2, 9, crc[0], crc[1]));
        data[6] ^= 0x01;
        assertFalse(CrcValidator.isFileCrcValid(data, 2, 9, crc[0], crc[1]));
    }
}
