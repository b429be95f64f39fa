/*
 * Checks that Protocol compares version strings to decide which pod commands it supports, and that
 * EraseFilesCommand.create builds an erase payload the given protocol accepts, falling back when
 * the requested type is newer than the protocol.
 */
package com.fendador.scribesdk.model.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fendador.scribesdk.command.EraseFilesCommand;
import com.fendador.scribesdk.command.EraseFilesCommand.EraseType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Version gating of pod commands: protocol strings compare as major.minor integers. Under Robolectric:
 * the SDK logs through logback-android, an Android library.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProtocolTest {

    @Test
    public void commandGatesFollowTheCommandTypeMinimum() {
        // Each gate flips at a minimum version: diagnostics is off at 1.4 and on at 1.5.
        assertFalse(new Protocol("1.4").supportsDiagnostics());
        assertTrue(new Protocol("1.5").supportsDiagnostics());
        assertFalse(new Protocol("1.2").supportsReadTime());
        assertTrue(new Protocol("1.6").supportsReboot());
        // minors compare as numbers: 1.9 is below 1.18, 3.17 above 3.9
        assertFalse(new Protocol("1.9").supportsAnnotateFile());
        assertTrue(new Protocol("3.17").isAtLeast3_9());
    }

    @Test
    public void eraseIsDowngradedToWhatTheProtocolSupports() {
        // At 1.7 even a chip erase is a bare 'E'. At 1.8 a marked erase carries two more bytes
        // ending in the count 5, and at 1.9 the count is left out.
        assertArrayEquals(new byte[]{'E'}, EraseFilesCommand.create(new Protocol("1.7"), EraseType.CHIP_ERASE, 0).getPayload());
        assertArrayEquals(new byte[]{'E', 1, 5}, EraseFilesCommand.create(new Protocol("1.8"), EraseType.MARKED_ERASE, 5).getPayload());
        assertArrayEquals(new byte[]{'E', 3}, EraseFilesCommand.create(new Protocol("1.9"), EraseType.MARKED_ERASE, 5).getPayload());
    }
}
