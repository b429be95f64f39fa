/*
 * Decodes a configuration-block reply whose bytes 2 and 3 name the configuration point. A switch
 * on that point decides which fields to read from the rest of the payload, and every other field
 * keeps its default of zero or null. Each parsed byte is stored sign-extended, and some getters
 * and toString mask values back to 0–255. Once parsed, the whole object is logged through
 * toString, whose output also depends on the point. Both constructors share the same parsing, and
 * the public one fixes the command type to READ_CONFIGURATION.
 */
package com.fendador.scribesdk.command;

import com.fendador.scribesdk.Constants;
import com.fendador.scribesdk.model.HardwareVersion;
import com.fendador.scribesdk.model.ScribeDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadConfigurationResponse extends ScribeResponse {

    private static final Logger logger = LoggerFactory.getLogger(ReadConfigurationResponse.class);

    private int calibrationType;
    private int calibrationMenu;
    private int calibrationSeq;
    /**
     * Height, weight and gender, like bleSaveLatency, distanceMode, fitDebug and rawBlock, have no
     * getter; toString is the only place they appear, and rawBlock does not appear even there.
     */
    private int height;
    private int weight;
    private int gender;
    private int minRecordingVoltage;
    private int deepSleepVoltage;

    private int ledRed;
    private int ledGreen;
    private int ledBlue;
    private int autoStartStop;
    private int nightMode;
    private int readBlockSize;

    private int mountLocation;
    private int foot;
    private long deviceTime;
    private int deviceSampleRate;
    private int sensitivity;
    private int timeout;
    private int strideRate;
    private int deviceFilter;
    private int packetDelay;
    private int minConnInterval;
    private int maxConnInterval;
    private int slaveLatency;
    private int deviceLedColor;
    private int bleSaveLatency;

    private int scaleFactorA;
    private int scaleFactorB;
    private int footStepSimulatorEnabled;

    private int distanceMode;
    private int fitDebug;

    /**
     * Taken from byte 1 as a signed byte, so sizes above 127 are negative here; only toString
     * masks them.
     */
    private int configBlockSize;
    /**
     * Unsigned 16-bit point, such as 0xAA02, compared against both the switch cases and the
     * toString branches.
     */
    private int configPoint;
    /**
     * Twenty-four bytes when point 0xAA03 is read, otherwise null.
     */
    private byte[] rawBlock;
    private String serialNumber;
    private int rawData;
    /**
     * Stays null for point 0xAAAA when the hardware byte is outside 1 to 4, and for every other
     * point.
     */
    private HardwareVersion hardwareVersion;
    private String protocolVersion;
    private String bootloaderVersion;

    /**
     * Protected so that reply types other than READ_CONFIGURATION can reuse this parsing; data
     * must hold the four header bytes plus the body for its point, or a BufferUnderflowException
     * escapes.
     */
    protected ReadConfigurationResponse(ScribeCommandType type, byte[] data, ScribeDevice device) {
        super(type);
        setData(data);
        ByteBuffer bb = ByteBuffer.wrap(data);
        // Byte 0 is the command code and is skipped.
        bb.get();
        configBlockSize = bb.get();
        // Two unsigned bytes joined high byte first, so 0xAA then 0x02 gives 0xAA02.
        configPoint = ((bb.get() & 0xFF) << 8) | (bb.get() & 0xFF);
        // Points with no case read nothing beyond the header, and toString then prints only empty
        // braces.
        switch (configPoint) {
            case 0xAA02:
                //SCRIBE_FOOT_CONFIG
                deviceLedColor = bb.get();
                mountLocation = bb.get();
                foot = bb.get();
                // A signed big-endian seconds count is added to the epoch from
                // ScribeCommunicationObject and scaled to milliseconds, so a raw 60 gives (60 +
                // epoch seconds) * 1000.
                deviceTime = (bb.getInt() + ScribeCommunicationObject.getEpochSeconds()) * 1000L; //EPOCH
                deviceSampleRate = bb.get();
                sensitivity = bb.get();
                timeout = bb.get();
                strideRate = bb.get();
                deviceFilter = bb.get();
                packetDelay = bb.get();
                minConnInterval = bb.get();
                maxConnInterval = bb.get();
                slaveLatency = bb.get();
                break;
            case 0xAAAA:
                //VENDOR_ATTR
                byte b = bb.get();
                if (b == 4) {
                    hardwareVersion = HardwareVersion.SCRIBE_HW_V4_0;
                } else if (b == 3) {
                    hardwareVersion = HardwareVersion.SCRIBE_HW_V3_0;
                } else if (b == 2) {
                    hardwareVersion = HardwareVersion.SCRIBE_HW_V2_0;
                } else if (b == 1) {
                    hardwareVersion = HardwareVersion.SCRIBE_HW_V1_0;
                }
                // Two version pairs follow the hardware byte: protocol major and minor, then
                // bootloader major and minor.
                byte major = bb.get();
                byte minor = bb.get();

                // Signed bytes are formatted as major.minor in the default locale, so 1 and 12
                // give "1.12", and a byte of 0xFF would print as -1.
                protocolVersion = String.format(Locale.getDefault(), "%d.%d", Integer.valueOf(major), Integer.valueOf(minor));

                major = bb.get();
                minor = bb.get();

                bootloaderVersion = String.format(Locale.getDefault(), "%d.%d", Integer.valueOf(major), Integer.valueOf(minor));
                break;
            case 0xAA0B:
                // Calibration bytes are stored signed; only the menu and sequence getters mask
                // them to 0–255.
                calibrationType = bb.get();
                calibrationMenu = bb.get();
                calibrationSeq = bb.get();
                break;
            case 0xAA08:
                height = bb.get();
                weight = bb.get();
                gender = bb.get();
                break;
            case 0xAA05:
                //BLE_SAVE_CONFIG
                minConnInterval = bb.get();
                maxConnInterval = bb.get();
                bleSaveLatency = bb.get();
                break;
            case 0xAA01:
                //Serial#
                StringBuilder builder = new StringBuilder();
                // Reads eight bytes, each as two hex digits with negatives printed as their
                // unsigned byte value, so 0x1F then 0xA0 begin the string "1fa0" after
                // lowercasing; the result is always sixteen characters.
                for (int i = 0; i < 8; i++) {
                    builder.append(String.format("%02X", bb.get()));
                }
                serialNumber = builder.toString().toLowerCase();
                break;
            case 0xAA09:
                footStepSimulatorEnabled = bb.get();
                break;
            case 0xAA06:
                rawData = bb.get();
                break;
            case 0xAA04:
                // The 0xAA04 body is six single bytes, two shorts and six more bytes, eighteen
                // bytes after the header; mount location, foot, timeout and stride rate share
                // their fields with point 0xAA02.
                mountLocation = bb.get();
                foot = bb.get();
                timeout = bb.get();
                strideRate = bb.get();
                scaleFactorA = bb.get();
                scaleFactorB = bb.get();
                // Data is transmitted in network byte order.
                bb.order(ByteOrder.BIG_ENDIAN);
                // Both voltages are read as big-endian signed shorts.
                minRecordingVoltage = bb.getShort();
                deepSleepVoltage = bb.getShort();
                ledRed = bb.get();
                ledGreen = bb.get();
                ledBlue = bb.get();
                autoStartStop = bb.get();
                nightMode = bb.get();
                readBlockSize = bb.get();
                break;
            case 0xAA03:
                // The copy starts at index 4 and takes at most twenty bytes, so the first four
                // entries stay zero, and a short body leaves trailing zeros as well.
                rawBlock = new byte[4 + 20];
                bb.get(rawBlock, 4, Math.min(20, bb.remaining()));
                break;
            case 0xAA0D:
                distanceMode = bb.get();
                fitDebug = bb.get();
                break;
        }
        // Runs after parsing so the logged toString shows the decoded fields; it calls
        // device.getLogTag, so device must not be null.
        logger.info(Constants.LoggingMarker.DEVICE, "{} Config response: {}", device.getLogTag(), this);
    }

    /**
     * Returned sign-extended like most getters here, so a byte of 0xFF gives -1, while toString
     * shows it as 255.
     */
    public int getPacketDelay() {
        return packetDelay;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public int getReadBlockSize() {
        return readBlockSize;
    }

    public int getScaleFactorA() {
        return scaleFactorA;
    }

    public int getScaleFactorB() {
        return scaleFactorB;
    }

    public int getSensitivity() {
        return sensitivity;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getSlaveLatency() {
        return slaveLatency;
    }

    public int getStrideRate() {
        return strideRate;
    }

    public int getTimeout() {
        return timeout;
    }

    public boolean isFootStepSimulatorEnabled() {
        // True only for a stored 1; any other value, including 2, reads as false. The raw-data and
        // night-mode checks follow the same rule.
        return footStepSimulatorEnabled == 1;
    }

    public boolean isRawData() {
        return rawData == 1;
    }

    public boolean isNightModeEnabled() {
        return nightMode == 1;
    }

    public boolean isAutoStartStop() {
        // Returns true when the stored byte is 0 and false for any other value, the reverse of the
        // other flag getters.
        return this.autoStartStop == 0;
    }

    public String getBootloaderVersion() {
        return bootloaderVersion;
    }

    public int getCalibrationMenu() {
        // Masked, so a stored -56 that came from byte 0xC8 returns 200.
        return calibrationMenu & 0xff;
    }

    public int getCalibrationSeq() {
        return calibrationSeq & 0xff;
    }

    public int getCalibrationType() {
        // Returned sign-extended, unlike the menu and sequence getters.
        return calibrationType;
    }

    public int getConfigBlockSize() {
        // Sign-extended byte 1; mask it with 0xFF for sizes above 127, as toString does.
        return configBlockSize;
    }

    public int getConfigPoint() {
        return configPoint;
    }

    /**
     * Returns the deep-sleep voltage read at point 0xAA04.
     */
    public int getSleepVoltageThreshold() {
        return deepSleepVoltage;
    }

    public int getDeviceFilter() {
        return deviceFilter;
    }

    public int getDeviceLedColor() {
        return deviceLedColor;
    }

    public int getDeviceSampleRate() {
        return deviceSampleRate;
    }

    public long getDeviceTime() {
        // Milliseconds in the form java.util.Date expects, as built in the 0xAA02 case; zero for
        // other points.
        return deviceTime;
    }

    public int getFoot() {
        return foot;
    }

    public HardwareVersion getHardwareVersion() {
        return hardwareVersion;
    }

    public int getLedBlue() {
        // The LED components are masked to 0–255 because they were stored as signed bytes.
        return ledBlue & 0xFF;
    }

    public int getLedGreen() {
        return ledGreen & 0xFF;
    }

    public int getLedRed() {
        return ledRed & 0xFF;
    }


    public int getMinConnInterval() {
        // Filled by point 0xAA02 or 0xAA05, whichever this response carried.
        return minConnInterval;
    }

    public int getMaxConnInterval() {
        return maxConnInterval;
    }

    public int getMinRecordingVoltage() {
        // Returned signed, so readings above 32767 come back negative, while toString masks them
        // to 0–65535.
        return minRecordingVoltage;
    }

    /**
     * Mount location, foot, timeout and stride rate are filled by point 0xAA02 or 0xAA04.
     */
    public int getMountLocation() {
        return mountLocation;
    }

    /**
     * Fixes the type to READ_CONFIGURATION and delegates all parsing to the protected constructor.
     */
    public ReadConfigurationResponse(byte[] data, ScribeDevice device) {
        this(ScribeCommandType.READ_CONFIGURATION, data, device);
    }

    /**
     * Builds one multi-line summary per known configuration point, listing only the fields that
     * point fills and masking bytes to unsigned, so a stored -1 prints as 255.
     */
    @Override
    public String toString() {
        final StringBuilder sb;
        // The chain compares configPoint against the same constants as the constructor's switch.
        if (configPoint == 0xAA01) {
            sb = new StringBuilder("ReadConfigurationResponse {");
            sb.append("\n")
                    .append("  mConfigBlockSize: ").append(configBlockSize & 0xFF)
                    .append(";")
                    .append("\n")
                    .append("  configPoint: ").append(Integer.toHexString(configPoint))
                    .append(";")
                    .append("\n")
                    .append("  mSerialNumber: ").append(serialNumber);
            sb.append("\n").append("}");
        } else if (configPoint == 0xAA02) {
            sb = new StringBuilder("ReadConfigurationResponse {");
            // Wraps the parsed millisecond time in a Date, so the summary shows a readable date in
            // the default time zone.
            Date date = new Date();
            // deviceTime is already in milliseconds
            date.setTime(deviceTime);
            sb.append("\n")
                    .append("  mConfigBlockSize: ").append(configBlockSize & 0xFF)
                    .append(";")
                    .append("\n")
                    .append("  configPoint: ").append(Integer.toHexString(configPoint))
                    .append(";")
                    .append("\n")
                    .append("  mDeviceLEDColor: ").append(deviceLedColor & 0xFF)
                    .append(";")
                    .append("\n")
                    .append("  mMountLocation: ").append(mountLocation & 0xFF)
                    .append(";")
                    .append("\n")
                    .append("  mFoot: ").append(foot & 0xFF)
                    .append(";")
                    .append("\n")
                    .append("  mDeviceTime: ").append(date)
                    .append(";")
                    .append("\n")
                    .append("  mDeviceSampleRate: ").append(deviceSampleRate & 0xFF)
                    .append(";")
                    .append("\n")
                    .append("  mSensitivity: ").append(sensitivity & 0xFF)
                    .append(";")
                    .append("\n")
                    .append("  mTimeout: ").append(timeout & 0xFF)
                    .append(";")
                    .append("\n")
                    .append("  mStrideRate: ").append(strideRate & 0xFF)
                    .append(";")
                    .append("\n")
                    .append("  mDeviceFilter: ").append(deviceFilter & 0xFF)
                    .append(";")
                    .append("\n")
                    .append("  mPacketDelay: ").append(packetDelay & 0xFF)
                    .append(";")
                    .append("\n")
                    .append("  mMinConnInterval: ").append(minConnInterval & 0xFF)
                    .append(";")
                    .append("\n")
                    .append("  mMaxConnInterval: ").append(maxConnInterval & 0xFF)
                    .append(";")
                    .append("\n")
                    .append("  mSlaveLatency: ").append(slaveLatency & 0xFF);
            sb.append("\n").append("}");
        } else if (configPoint == 0xAA04) {
            sb = new StringBuilder("ReadConfigurationResponse {");
            sb.append("\n")
                    .append("  mConfigBlockSize: ").append(configBlockSize & 0xFF)
                    .append(";")
                    .append("\n")
                    .append("  configPoint: ").append(Integer.toHexString(configPoint))
                    .append(";")
                    .append("\n")
                    .append("  mMountLocation: ").append(mountLocation & 0xFF)
                    .append(";")
                    .append("\n")
                    .append("  mFoot: ").append(foot & 0xFF)
                    .append(";")
                    .append("\n")
                    .append("  mTimeout: ").append(timeout & 0xFF)
                    .append(";")
                    .append("\n")
                    .append("  mStrideRate: ").append(strideRate & 0xFF)
                    .append(";")
                    .append("\n")
                    .append("  mScaleFactorA: ").append(scaleFactorA & 0xFF)
                    .append(";")
                    .append("\n")
                    .append("  mScaleFactorB: ").append(scaleFactorB & 0xFF)
                    .append(";")
                    .append("\n")
                    .append("  mMinRecordingVoltage: ").append(minRecordingVoltage & 0xFFFF)
                    .append(";")
                    .append("\n")
                    .append("  mDeepSleepVoltage: ").append(deepSleepVoltage & 0xFFFF)
                    .append(";")
                    .append("\n")
                    .append("  mLedRed: ").append(ledRed & 0xFF)
                    .append(";")
                    .append("\n")
                    .append("  mLedGreen: ").append(ledGreen & 0xFF)
                    .append(";")
                    .append("\n")
                    .append("  mLedBlue: ").append(ledBlue & 0xFF)
                    .append(";")
                    .append("\n")
                    .append("  mAutoStartStop: ").append(autoStartStop & 0xFF)
                    .append(";")
                    .append("\n")
                    .append("  mNightMode: ").append(nightMode & 0xFF)
                    .append(";")
                    .append("\n")
                    .append("  mReadBlockSize: ").append(readBlockSize & 0xFF);
            sb.append("\n").append("}");
        } else if (configPoint == 0xAA05) {
            sb = new StringBuilder("ReadConfigurationResponse {");
            sb.append("\n")
                    .append("  mConfigBlockSize: ").append(configBlockSize & 0xFF)
                    .append(";")
                    .append("\n")
                    .append("  configPoint: ").append(Integer.toHexString(configPoint))
                    .append(";")
                    .append("\n")
                    .append("  mMinConnInterval: ").append(minConnInterval & 0xFF)
                    .append(";")
                    .append("\n")
                    .append("  mMaxConnInterval: ").append(maxConnInterval & 0xFF)
                    .append(";")
                    .append("\n")
                    .append("  mBleSaveLatency: ").append(bleSaveLatency & 0xFF);
            sb.append("\n").append("}");
        } else if (configPoint == 0xAA06) {
            sb = new StringBuilder("ReadConfigurationResponse {");
            sb.append("\n")
                    .append("  mConfigBlockSize: ").append(configBlockSize & 0xFF)
                    .append(";")
                    .append("\n")
                    .append("  configPoint: ").append(Integer.toHexString(configPoint))
                    .append(";")
                    .append("\n")
                    .append("  mRawData: ").append(rawData & 0xFF);
            sb.append("\n").append("}");
        } else if (configPoint == 0xAA08) {
            sb = new StringBuilder("ReadConfigurationResponse {");
            sb.append("\n")
                    .append("  mConfigBlockSize: ").append(configBlockSize & 0xFF)
                    .append(";")
                    .append("\n")
                    .append("  configPoint: ").append(Integer.toHexString(configPoint))
                    .append(";")
                    .append("\n")
                    .append("  mHeight: ").append(height & 0xFF)
                    .append(";")
                    .append("\n")
                    .append("  mWeight: ").append(weight & 0xFF)
                    .append(";")
                    .append("\n")
                    .append("  mGender: ").append(gender & 0xFF);
            sb.append("\n").append("}");
        } else if (configPoint == 0xAA09) {
            sb = new StringBuilder("ReadConfigurationResponse {");
            sb.append("\n")
                    .append("  mConfigBlockSize: ").append(configBlockSize & 0xFF)
                    .append(";")
                    .append("\n")
                    .append("  configPoint: ").append(Integer.toHexString(configPoint))
                    .append(";")
                    .append("\n")
                    .append("  mFootStepSimulatorEnabled: ").append(footStepSimulatorEnabled & 0xFF);
            sb.append("\n").append("}");
        } else if (configPoint == 0xAA0B) {
            sb = new StringBuilder("ReadConfigurationResponse {");
            sb.append("\n")
                    .append("  mConfigBlockSize: ").append(configBlockSize & 0xFF)
                    .append(";")
                    .append("\n")
                    .append("  configPoint: ").append(Integer.toHexString(configPoint))
                    .append(";")
                    .append("\n")
                    .append("  mCalibrationType: ").append(calibrationType & 0xFF)
                    .append(";")
                    .append("\n")
                    .append("  mCalibrationMenu: ").append(calibrationMenu & 0xFF)
                    .append(";")
                    .append("\n")
                    .append("  mCalibrationSeq: ").append(calibrationSeq & 0xFF);
            sb.append("\n").append("}");
        } else if (configPoint == 0xAAAA) {
            sb = new StringBuilder("ReadConfigurationResponse {");
            sb.append("\n")
                    .append("  mConfigBlockSize: ").append(configBlockSize & 0xFF)
                    .append(";")
                    .append("\n")
                    .append("  configPoint: ").append(Integer.toHexString(configPoint))
                    .append(";")
                    .append("\n")
                    .append("  mHardwareVersion: ").append(hardwareVersion)
                    .append(";")
                    .append("\n")
                    .append("  mProtocolVersion: ").append(protocolVersion)
                    .append(";")
                    .append("\n")
                    .append("  mBootloaderVersion: ").append(bootloaderVersion);
            sb.append("\n").append("}");
        } else if (configPoint == 0xAA0D) {
            sb = new StringBuilder("ReadConfigurationResponse {");
            sb.append("\n")
                    .append("  mConfigBlockSize: ").append(configBlockSize & 0xFF)
                    .append(";")
                    .append("\n")
                    .append("  configPoint: ").append(Integer.toHexString(configPoint))
                    .append(";")
                    .append("\n")
                    .append("  mDistanceMode: ").append(distanceMode)
                    .append(";")
                    .append("\n")
                    .append("  mFitDebug: ").append(fitDebug);
            sb.append("\n").append("}");
        } else {
            // Points without a branch, including 0xAA03, whose raw block is never printed, produce
            // just the header and empty braces.
            sb = new StringBuilder("ReadConfigurationResponse {");
            sb.append("\n").append("}");
        }
        return sb.toString();
    }
}
