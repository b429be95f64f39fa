/*
 * Feeds hand-built pod replies to ScribeResponse.parse and checks the typed response it returns
 * and that response's getters, while a 'G' notification goes through ScribeDevice to reach a
 * metrics listener. Replies are built with ByteBuffer, which writes big-endian by default and
 * zero-fills the unwritten rest of an allocated buffer. array() passes the whole backing array, so
 * a reply can be longer than the bytes put into it.
 */
package com.fendador.scribesdk.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;

import com.fendador.scribesdk.Constants;
import com.fendador.scribesdk.model.BatteryType;
import com.fendador.scribesdk.model.HardwareVersion;
import com.fendador.scribesdk.model.Placement;
import com.fendador.scribesdk.model.ScribeDevice;
import com.fendador.scribesdk.model.StatusMode;
import com.fendador.scribesdk.model.mpu.MetricsData;
import com.fendador.scribesdk.model.protocol.Protocol;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Pod replies, dispatched by their first byte, give the values the jobs read. Under Robolectric: the
 * SDK logs through logback-android, an Android library.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScribeResponseTest {

    /**
     * Shared by every test: reply() hands it to the parser, and the metrics test subscribes to it.
     */
    private final ScribeDevice device = new ScribeDevice("AA:BB:CC:DD:EE:01", "RunScribe-ab12");

    /**
     * Always parses with protocol 3.17. The cast in each test checks that the first byte chose the
     * right response class, since a wrong class throws ClassCastException.
     */
    private ScribeResponse reply(ByteBuffer bytes) {
        return ScribeResponse.parse(new Protocol("3.17"), bytes.array(), device);
    }

    @Test
    public void statusReply() {
        // All 19 bytes are written (7 + 4 + 3 + 2 + 3); the asserted 80, 2 and 3900 appear as the
        // byte 80, the byte 2 and the short 3900.
        StatusResponse status = (StatusResponse) reply(ByteBuffer.allocate(19).put(new byte[]{'S', 3, 17, 80, 2, 30, 5})
                .putInt(86400).put(new byte[]{2, 1, 3}).putShort((short) 3900).put(new byte[]{12, 4, 0x40}));
        assertEquals(80, status.getBatteryPercent());
        assertEquals(2, status.getFileCount());
        assertEquals(70, status.getFlashUsedPercent());
        assertEquals(StatusMode.RECORDING, status.getMode());
        assertEquals(BatteryType.LI_ION, status.getBatteryType());
        assertEquals(3900, status.getVoltage());
        assertTrue(status.isDmpCalibrated());
    }

    @Test
    public void configurationWrittenIsReadBackAndVersionsAreRead() {
        WriteConfigurationCommand write = new WriteConfigurationCommand();
        write.setConfigPoint(0xAA04);
        write.setPlacement(Placement.SACRAL.getCode());
        write.setFoot(1);
        write.setMinRecordingVoltage(3300);
        write.setDeepSleepVoltage(3000);
        write.setLedRed(255);
        write.setLedBlue(128);
        write.setAutoStartStop(true);
        write.setNightMode(true);
        byte[] block = write.getPayload();
        // Overwriting the command byte with the reply byte 'U' lets the written block be parsed as
        // a read-configuration reply, so each setter's value must come back from the matching
        // getter, tying the write layout to the read layout.
        block[0] = 'U';
        ReadConfigurationResponse config = (ReadConfigurationResponse) reply(ByteBuffer.wrap(block));
        assertEquals(Placement.SACRAL, Placement.fromValue(config.getMountLocation()));
        assertEquals(1, config.getFoot());
        assertEquals(3300, config.getMinRecordingVoltage());
        assertEquals(3000, config.getSleepVoltageThreshold());
        assertEquals(255, config.getLedRed());
        assertEquals(128, config.getLedBlue());
        assertTrue(config.isAutoStartStop());
        assertTrue(config.isNightModeEnabled());

        // Only nine of the 20 bytes are set; the protocol string 3.17 and bootloader 1.2 come from
        // the byte pairs 3, 17 and 1, 2.
        ReadConfigurationResponse versions = (ReadConfigurationResponse) reply(ByteBuffer.allocate(20)
                .put(new byte[]{'U', 16, (byte) 0xAA, (byte) 0xAA, 4, 3, 17, 1, 2}));
        assertEquals(HardwareVersion.SCRIBE_HW_V4_0, versions.getHardwareVersion());
        assertEquals("3.17", versions.getProtocolVersion());
        assertEquals("1.2", versions.getBootloaderVersion());
    }

    @Test
    public void fileListAndFileInfoReplies() {
        FileListResponse entry = (FileListResponse) reply(ByteBuffer.allocate(17).put(new byte[]{'D', 2, 1})
                .putInt(1000).putInt(86400).put(new byte[]{0, 0, 1, 0}).putShort((short) 3900));
        assertEquals(2, entry.getFileCount());
        assertEquals(1, entry.getFileListIndex());
        assertEquals(1000, entry.getCurrentFileSize());
        // File dates are seconds after the epoch from ScribeCommunicationObject.getEpochSeconds,
        // returned in milliseconds: 86400 gives that epoch plus one day, times 1000.
        assertEquals((86400 + ScribeCommunicationObject.getEpochSeconds()) * 1000L, entry.getCurrentFileDate());

        FileInfoResponse info = (FileInfoResponse) reply(ByteBuffer.allocate(18).put(new byte[]{'I', 3, 17, 1})
                .putInt(1000).putInt(0).put(new byte[]{0, 0, 1, 0}).putShort((short) 3900));
        assertEquals(1, info.getFileListIndex());
        assertEquals(1000, info.getFileSize());
        assertTrue(info.isCrcValid());
    }

    @Test
    public void updateCrcRequest() {
        // 1024 is 0x400, so after the 20 it appears as 00 00 04 00, a 4-byte big-endian value.
        assertArrayEquals(new byte[]{'C', 20, 0, 0, 4, 0}, new UpdateCRCCommand(20, 1024).getPayload());
    }

    @Test
    public void eraseTimeAndLedReplies() {
        assertEquals(2, ((EraseFilesResponse) reply(ByteBuffer.allocate(14).put(new byte[]{'E', 3, 17, 2}))).getResult());

        ReadTimeResponse time = (ReadTimeResponse) reply(ByteBuffer.allocate(19).put(new byte[]{'W', 3, 17})
                .putInt(86400).putInt(600).putInt(3600).putInt(82800));
        assertEquals((86400 + ScribeCommunicationObject.getEpochSeconds()) * 1000L, time.getScribeTime());
        // Scribe time gets the epoch offset and milliseconds, uptime only milliseconds (82800 s
        // becomes 82800000 ms), and recording time stays as sent.
        assertEquals(82800 * 1000L, time.getUptime());
        assertEquals(600, time.getRecordingTime());

        // A four-byte reply with no padding, which getCommandType reports as GET_LED.
        DefaultLedResponse led = (DefaultLedResponse) reply(ByteBuffer.wrap(new byte[]{'K', (byte) 200, 20, 30}));
        assertEquals(ScribeCommandType.GET_LED, led.getCommandType());
        assertEquals(200, led.getRed());
        assertEquals(30, led.getBlue());
    }

    @Test
    public void calibrationAndDiagnosticsReplies() {
        PerformCalibrationResponse calibration = (PerformCalibrationResponse) reply(ByteBuffer.wrap(new byte[]{'Y', 3, 17, 2, 4}));
        assertEquals(PerformCalibrationResponse.CalibrationStatus.COMPLETE, calibration.getCalibrationStatus());
        assertEquals(4, calibration.getCalibrationResult());

        PerformDiagnosticsResponse diagnostics = (PerformDiagnosticsResponse) reply(ByteBuffer.wrap(new byte[]{'X', 3, 17, 1, 0x3F}));
        assertEquals(PerformDiagnosticsResponse.DiagnosticStatus.EXECUTING, diagnostics.getDiagnosticStatus());
        assertFalse(diagnostics.isDmpCalibrated());

        // The text follows three header bytes and fills the other 16 of the 19, so its trailing
        // spaces belong to the expected string rather than to zero padding.
        ReadDiagnosticsResponse text = (ReadDiagnosticsResponse) reply(ByteBuffer.allocate(19).put(new byte[]{'Z', 2, 0})
                .put("Gyro: passed    ".getBytes(StandardCharsets.UTF_8)));
        assertEquals(2, text.getVersionMajor());
        assertEquals("Gyro: passed    ", new String(text.getData2(), StandardCharsets.UTF_8));
    }

    @Test
    public void realTimeMetricsReachTheListener() {
        // A one-element array lets the lambda store the value; the assertions read it right after
        // handleCharacteristicChanged, so they rely on the listener being called before that
        // method returns.
        final MetricsData[] received = new MetricsData[1];
        device.subscribeToMetricsData(data -> received[0] = data);
        // The notification arrives on DATA_CHARACTERISTIC_UUID as 20 bytes: six leading bytes then
        // seven shorts, with -55 written as a signed short.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(Constants.DATA_CHARACTERISTIC_UUID, 0, 0);
        characteristic.setValue(ByteBuffer.allocate(20).put(new byte[]{'G', (byte) 0xAA, 0x12, 40, 24, 90})
                .putShort((short) 384).putShort((short) 450).putShort((short) 210).putShort((short) 12)
                .putShort((short) 300).putShort((short) -55).putShort((short) 400).array());
        device.handleCharacteristicChanged(characteristic);
        assertEquals(1, received[0].getFootIndex());
        assertEquals(3, received[0].getFootStrikeType());
        assertEquals(2.5, received[0].getImpactGs(), 0);
        assertEquals(90, received[0].getStrideRate());
        assertEquals(1.5, received[0].getStrideLength(), 0);
        assertEquals(210, received[0].getContactTime());
        assertEquals(-5.5, received[0].getPronationExcursion(), 0);
    }
}
