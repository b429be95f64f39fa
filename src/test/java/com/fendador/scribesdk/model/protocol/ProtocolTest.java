package com.fendador.scribesdk.model.protocol;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Version gating of pod commands: protocol strings compare as major.minor integers. */
public class ProtocolTest {

    @Test
    public void minorVersionsCompareAsNumbers() {
        assertTrue(new Protocol("1.18").isAtLeast1_9());
        assertFalse(new Protocol("1.9").isAtLeast1_18());
        assertTrue(new Protocol("3.17").isAtLeast3_9());
        assertFalse(new Protocol("2.10").isAtLeast3_0());
    }

    @Test
    public void commandGatesFollowTheCommandTypeMinimum() {
        assertFalse(new Protocol("1.4").supportsReadDiagnostics());
        assertTrue(new Protocol("1.5").supportsReadDiagnostics());
        assertFalse(new Protocol("1.2").supportsReadTime());
        assertTrue(new Protocol("1.6").supportsReboot());
    }
}
