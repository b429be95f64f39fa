/*
 * Decodes a STATUS reply by reading a fixed sequence of fields from a ByteBuffer in big-endian
 * order. Each single byte is masked to 0-255 and the voltage short to 0-65535. One slot depends on
 * the protocol: from 2.6 on it holds lastMotion, otherwise temperature, and the field that is not
 * read is set to 0. The closing diagnostic byte goes to the DiagnosticResult base through
 * setStatusByte, and the decoded response is then logged with the device's log tag.
 */
package com.fendador.scribesdk.command;

import com.fendador.scribesdk.Constants;
import com.fendador.scribesdk.model.BatteryMode;
import com.fendador.scribesdk.model.BatteryType;
import com.fendador.scribesdk.model.ScribeDevice;
import com.fendador.scribesdk.model.StatusMode;
import com.fendador.scribesdk.model.protocol.Protocol;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusResponse extends DiagnosticResult {
    private static final Logger log = LoggerFactory.getLogger(StatusResponse.class);

    private final int versionMajor;
    private final int versionMinor;
    private final int batteryPercent;
    private final int fileCount;
    private final int flashFreePercent;
    private final int temperature;
    private final long lastAccessedTime;
    private final int mode;
    private final int batteryType;
    private final int batteryMode;
    private final int voltage;
    private final int batteryUsageTime;
    private final int fileCountAll;
    private final int lastMotion;

    /**
     * The packet must hold 19 bytes, in this order: code, version major and minor, battery
     * percent, file count, flash free percent, the shared motion/temperature slot, a 4-byte time,
     * mode, battery type, battery mode, a 2-byte voltage, battery usage time, total file count and
     * the diagnostic byte. A shorter array throws BufferUnderflowException partway through. device
     * must not be null, because the final log call reads its tag.
     */
    public StatusResponse(Protocol protocol, byte[] data, ScribeDevice device) {
        super(ScribeCommandType.STATUS);

        setData(data);

        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.get(); // command type byte

        versionMajor = buffer.get() & 0xFF;
        versionMinor = buffer.get() & 0xFF;
        batteryPercent = buffer.get() & 0xFF;
        fileCount = buffer.get() & 0xFF;
        flashFreePercent = buffer.get() & 0xFF;

        if (protocol.isAtLeast("2.6")) {
            lastMotion = buffer.get() & 0xFF;
            temperature = 0;
        } else {
            temperature = buffer.get() & 0xFF;
            lastMotion = 0;
        }

        // The raw value counts seconds from the device epoch. Adding getEpochSeconds turns it into
        // Unix seconds, and multiplying by 1000 gives milliseconds, so a raw 60 yields (60 + epoch
        // offset) * 1000. getInt is signed, so a raw value at or above 0x80000000 comes out before
        // the epoch.
        lastAccessedTime = (buffer.getInt() + getEpochSeconds()) * 1000;
        mode = buffer.get() & 0xFF;
        batteryType = buffer.get() & 0xFF;
        batteryMode = buffer.get() & 0xFF;
        // Read high byte first, so the bytes 0x0C 0x80 give 3200.
        voltage = buffer.getShort() & 0xFFFF;
        batteryUsageTime = buffer.get() & 0xFF;
        fileCountAll = buffer.get() & 0xFF;

        byte diagnosticBitfield = buffer.get();
        setStatusByte(diagnosticBitfield);

        log.info(Constants.LoggingMarker.STATUS, "{} S response: {}", device.getLogTag(), this);
    }

    public BatteryMode getBatteryMode() {
        return BatteryMode.fromCode(batteryMode);
    }

    public int getBatteryPercent() {
        return batteryPercent;
    }

    public BatteryType getBatteryType() {
        return BatteryType.fromCode(batteryType);
    }

    public int getBatteryUsageTime() {
        return batteryUsageTime;
    }

    public int getFileCount() {
        return fileCount;
    }

    public int getFileCountAll() {
        return fileCountAll;
    }

    public int getFlashFreePercent() {
        return flashFreePercent;
    }

    public int getFlashUsedPercent() {
        // Derived from the free percentage, so 30 free gives 70 used.
        return 100 - flashFreePercent;
    }

    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    public int getLastMotion() {
        return lastMotion;
    }

    public StatusMode getMode() {
        return StatusMode.fromCode(mode);
    }

    public int getTemperature() {
        return temperature;
    }

    public int getVersionMajor() {
        return versionMajor;
    }

    public int getVersionMinor() {
        return versionMinor;
    }

    public int getVoltage() {
        return voltage;
    }

    @Override
    public String toString() {
        // The fields are already masked at parse time, so the masks here leave the values
        // unchanged.
        return "StatusResponse {\n" +
                "  mVersionMajor: " + (versionMajor & 0xFF) + ";\n" +
                "  mVersionMinor: " + (versionMinor & 0xFF) + ";\n" +
                "  mBatteryPercent: " + (batteryPercent & 0xFF) + ";\n" +
                "  mFileCount: " + (fileCount & 0xFF) + ";\n" +
                "  mFlashFreePercent: " + (flashFreePercent & 0xFF) + ";\n" +
                "  mTemperature: " + (temperature & 0xFF) + ";\n" +
                "  mLastAccessedTime: " + lastAccessedTime + ";\n" +
                "  mMode: " + (mode & 0xFF) + ";\n" +
                "  mBatteryType: " + (batteryType & 0xFF) + ";\n" +
                "  mBatteryMode: " + (batteryMode & 0xFF) + ";\n" +
                "  mVoltage: " + (voltage & 0xFFFF) + ";\n" +
                "  mBatteryUsageTime: " + (batteryUsageTime & 0xFF) + ";\n" +
                "  mFileCountAll: " + (fileCountAll & 0xFF) + ";\n" +
                "  mLastMotion: " + (lastMotion & 0xFF) + ";\n" +
                "  mDiagnosticResult: " + (getStatusByte() & 0xFF) + "\n" +
                "}";
    }
}
