/*
 * Builds the byte payload for a write-configuration command. Callers fill fields through the
 * setters, or through fromConfiguration, which copies a Configuration and stamps the current time,
 * and then pick one block with setConfigPoint. getPayload writes a four-byte header and then only
 * the fields that belong to that config point into a fixed 16-byte block, and toString prints the
 * same subset. Fields outside the chosen config point are kept but not sent, so the config point
 * must be set before getPayload is called.
 */
package com.fendador.scribesdk.command;

import com.fendador.scribesdk.model.Configuration;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WriteConfigurationCommand extends ScribeDataCommand {
  private static final Logger logger = LoggerFactory.getLogger(WriteConfigurationCommand.class);

  /**
   * Size of the data block after the header. It both sizes the payload buffer and is sent as the
   * second header byte, so every payload is 20 bytes whatever config point is chosen.
   */
  private static final int CONFIG_BLOCK_SIZE = 16;

  /**
   * Single LED byte sent only in the 0xAA02 block; the separate red, green and blue fields go in
   * the 0xAA04 block.
   */
  private int ledColor;

  private int ledGreen;
  private int ledRed;

  /**
   * Both connection intervals keep these defaults in the 0xAA02 block unless a setter replaces
   * them, and fromConfiguration always replaces them.
   */
  private int maxConnInterval = 40;

  private int minConnInterval = 20;

  /**
   * Sent as a two-byte value in the 0xAA04 block, so only the low 16 bits survive;
   * deepSleepVoltage is handled the same way.
   */
  private int minRecordingVoltage;
  private int nightMode;
  private int distanceMode;
  private int fitDebug;
  private int rideFit;
  private int swingFit;
  private int rateFit;

  /**
   * Copies each mapped Configuration field through its setter so the setters' conversions apply,
   * for example the timeout divided by ten and flags turned into 1 or 0, and stamps the device
   * time from the system clock at call time. rideFit, swingFit, rateFit, height, weight, gender
   * and the foot step simulator flag are not copied and keep their field defaults.
   */
  public static WriteConfigurationCommand fromConfiguration(Configuration configuration) {
    WriteConfigurationCommand command = new WriteConfigurationCommand();
    command.setDeviceFilter(configuration.deviceFilter);
    command.setDeviceTime(System.currentTimeMillis());
    command.setFoot(configuration.foot.getCode());
    command.setLedColor(configuration.led);
    command.setMaxConnInterval(configuration.maxConnInterval);
    command.setMinConnInterval(configuration.minConnInterval);
    command.setPacketDelay(configuration.packetDelay);
    command.setStrideRate(configuration.strideRate);
    command.setPlacement(configuration.placement.getValue());
    command.setSampleRate(configuration.sampleRate);
    command.setSensitivity(configuration.sensitivity);
    command.setSlaveLatency(configuration.slaveLatency);
    command.setTimeout(configuration.timeout);
    command.setDeviceId(configuration.deviceId);
    command.setDeviceName(configuration.deviceName);
    command.setScaleFactorA(configuration.scaleFactorA);
    command.setScaleFactorB(configuration.scaleFactorB);
    // Only a rawData of exactly 1 turns raw data on; any other value, such as 2 or -1, is sent as
    // 0.
    command.setRawData((configuration.rawData == 1) ? true : false);
    command.setConfigPoint(configuration.configPoint);
    command.setMinRecordingVoltage(configuration.minRecordingVoltage);
    command.setDeepSleepVoltage(configuration.deepSleepVoltage);
    command.setLedRed(configuration.ledRed);
    command.setLedGreen(configuration.ledGreen);
    command.setLedBlue(configuration.ledBlue);
    command.setAutoStartStop(configuration.autoStartStop);
    command.setNightMode((configuration.nightModeEnabled) ? true : false);

    //Distance Configuration settings
    command.setDistanceMode(configuration.distanceMode);
    command.setFitDebug(configuration.fitDebug);

    return command;
  }

  public void setLedColor(final int ledColor) {
    this.ledColor = ledColor;
  }

  public void setLedGreen(final int ledGreen) {
    this.ledGreen = ledGreen;
  }

  public void setLedRed(final int ledRed) {
    this.ledRed = ledRed;
  }

  public void setMaxConnInterval(final int maxConnInterval) {
    this.maxConnInterval = maxConnInterval;
  }

  public void setMinConnInterval(final int minConnInterval) {
    this.minConnInterval = minConnInterval;
  }

  public void setMinRecordingVoltage(final int minRecordingVoltage) {
    this.minRecordingVoltage = minRecordingVoltage;
  }

  public void setNightMode(final boolean nightMode) {
    // Stored as 1 or 0 because getPayload writes it as a single byte at the end of the 0xAA04
    // block.
    this.nightMode = (nightMode ? 1 : 0);
  }

  public void setPacketDelay(final int packetDelay) {
    this.packetDelay = packetDelay;
  }

  public void setPlacement(final int placement) {
    this.placement = placement;
  }

  public void setRateFit(int rateFit) {
    this.rateFit = rateFit;
  }

  public void setRawData(final boolean rawData) {
    // Stored as 1 or 0 and sent as the only byte of the 0xAA06 block.
    this.rawData = (rawData ? 1 : 0);
  }

  public void setRideFit(int rideFit) {
    this.rideFit = rideFit;
  }

  public void setSampleRate(final int sampleRate) {
    this.sampleRate = sampleRate;
  }

  public void setScaleFactorA(final int scaleFactorA) {
    this.scaleFactorA = scaleFactorA;
  }

  public void setScaleFactorB(final int scaleFactorB) {
    this.scaleFactorB = scaleFactorB;
  }

  public void setSensitivity(final int sensitivity) {
    this.sensitivity = sensitivity;
  }

  public void setSlaveLatency(final int slaveLatency) {
    this.slaveLatency = slaveLatency;
  }

  public void setStrideRate(final int strideRate) {
    this.strideRate = strideRate;
  }

  public void setSwingFit(final int swingFit) {
    this.swingFit = swingFit;
  }

  public void setTimeout(final int timeout) {
    // Converts to tens by rounding timeout / 10 to the nearest whole number, with halves rounding
    // up: 250 gives 25, 254 gives 25 and 255 gives 26. The result is later sent as one byte, so
    // inputs above 2554 wrap around.
    this.timeOut = Math.round(timeout / 10f);
  }

  public void setWeight(final int weight) {
    this.weight = weight;
  }

  /**
   * Defaults used when no setter or fromConfiguration replaces them. deviceTime holds seconds
   * relative to ScribeCommunicationObject.getEpochSeconds(), as set by setDeviceTime.
   */
  private int placement = 0;
  private int foot = 0;
  private int deviceTime = 0;
  private int sampleRate = 0;
  private int sensitivity = 7;
  private int timeOut = 25;
  private int strideRate = 70;
  private int deviceFilter = 2;
  private int packetDelay = 0;
  private int slaveLatency = 0;
  /**
   * Selects which block getPayload and toString produce, and is sent as the third and fourth
   * header bytes.
   */
  private int configPoint;

  private String deviceId;

  private int scaleFactorA;
  private int scaleFactorB;
  private String deviceName;
  private int rawData;

  private int deepSleepVoltage;
  private int ledBlue;
  private int height;
  private int weight;
  private int gender;
  private int footStepSimulatorEnable;
  private int autoStartStop;

  public WriteConfigurationCommand() {
    super(ScribeCommandType.WRITE_CONFIGURATION);
  }

  /**
   * Fills a zeroed 20-byte array, so any bytes a case does not write go out as zero. Each int
   * field is narrowed with a byte cast that keeps only its low 8 bits, so 300 becomes 44.
   */
  @Override
  public byte[] getPayload() {
    // 4 header bytes (command code, block size, config point) followed by the config block
    ByteBuffer buffer = ByteBuffer.wrap(new byte[4 + CONFIG_BLOCK_SIZE]);

    int nameLength;
    buffer.put((byte) getCommandCode());
    buffer.put((byte) CONFIG_BLOCK_SIZE);
    // ByteBuffer writes shorts high byte first by default, so config point 0xAA02 becomes bytes AA
    // 02, and values above 0xFFFF lose their high bits.
    buffer.putShort((short) this.configPoint);

    // There is no default case, so an unlisted config point, or 0, sends the header followed by 16
    // zero bytes.
    switch (this.configPoint) {
      // Writes 5 bytes; the remaining 11 stay zero.
      case 0xAA0D: // fit control
        buffer.put((byte) this.distanceMode);
        buffer.put((byte) this.fitDebug);
        buffer.put((byte) this.rideFit);
        buffer.put((byte) this.swingFit);
        buffer.put((byte) this.rateFit);
        break;
      // The 0xAA02 fields fill the block exactly: 3 bytes, a 4-byte time, then 9 bytes, 16 in all.
      case 0xAA02: // config control
        buffer.put((byte) this.ledColor);
        buffer.put((byte) this.placement);
        buffer.put((byte) this.foot);
        // The time goes out most significant byte first, shifted by hand, so 0x01020304 becomes 01
        // 02 03 04.
        buffer.put(
            (byte) (0XFF & (this.deviceTime >> 24)));
        buffer.put(
            (byte) (0XFF & (this.deviceTime >> 16)));
        buffer.put(
            (byte) (0XFF & (this.deviceTime >> 8)));
        buffer.put(
            (byte) ((this.deviceTime & 0xFF)));
        buffer.put((byte) this.sampleRate);
        buffer.put((byte) this.sensitivity);
        buffer.put((byte) this.timeOut);
        buffer.put((byte) this.strideRate);
        buffer.put((byte) this.deviceFilter);
        buffer.put((byte) this.packetDelay);
        buffer.put((byte) this.minConnInterval);
        buffer.put((byte) this.maxConnInterval);
        buffer.put((byte) this.slaveLatency);
        break;
      case 0xAA01: // device id
        if (this.deviceId != null) {
          byte[] idBytes = this.deviceId.getBytes();
          // Caps the copy at 15 bytes of the platform default encoding, so at least the last block
          // byte stays zero. A 20-byte id sends its first 15 bytes, and a null id leaves the block
          // all zero.
          nameLength = idBytes.length > 15 ? 15 : idBytes.length;
          buffer.put(idBytes, 0, nameLength);
        }
        break;
      case 0xAA08: // height, weight, gender
        buffer.put((byte) this.height);
        buffer.put((byte) this.weight);
        buffer.put((byte) this.gender);
        break;
      case 0xAA04: // user control
        buffer.put((byte) this.placement);
        buffer.put((byte) this.foot);
        buffer.put((byte) this.timeOut);
        buffer.put((byte) this.strideRate);
        buffer.put((byte) this.scaleFactorA);
        buffer.put((byte) this.scaleFactorB);
        // Keeps the two voltage shorts most significant byte first, which is already ByteBuffer's
        // default order. This block uses 15 of the 16 bytes.
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putShort((short) this.minRecordingVoltage);
        buffer.putShort((short) this.deepSleepVoltage);
        buffer.put((byte) this.ledRed);
        buffer.put((byte) this.ledGreen);
        buffer.put((byte) this.ledBlue);
        buffer.put((byte) this.autoStartStop);
        buffer.put((byte) this.nightMode);
        break;
      case 0xAA06: // raw data control
        buffer.put((byte) this.rawData);
        break;
      case 0xAA09: // foot step simulator control
        buffer.put((byte) this.footStepSimulatorEnable);
        break;
      case 0xAA03: // device name
        if (this.deviceName != null) {
          byte[] nameBytes = this.deviceName.getBytes();
          // The same 15-byte cap and null handling as in the device id case.
          nameLength = nameBytes.length > 15 ? 15 : nameBytes.length;
          buffer.put(nameBytes, 0, nameLength);
        }
    }

    return buffer.array();
  }

  public int getConfigPoint() {
    return configPoint;
  }

  public void setAutoStartStop(final boolean autoStartStop) {
    this.autoStartStop = (autoStartStop ? 0 : 1);
  }

  public void setConfigPoint(int configPoint) {
    this.configPoint = configPoint;
  }

  public void setDeepSleepVoltage(int deepSleepVoltage) {
    this.deepSleepVoltage = deepSleepVoltage;
  }

  public void setDeviceFilter(int deviceFilter) {
    this.deviceFilter = deviceFilter;
  }

  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  public void setDeviceName(String deviceName) {
    this.deviceName = deviceName;
  }

  /**
   * Turns milliseconds into whole seconds, dropping the remainder, then subtracts
   * ScribeCommunicationObject.getEpochSeconds() so the device gets seconds counted from that base;
   * toString adds the base back to show the date. The int cast drops the high bits if the
   * difference exceeds the int range.
   */
  public void setDeviceTime(long deviceTime) {
    this.deviceTime = (int) ((deviceTime / 1000) - ScribeCommunicationObject.getEpochSeconds());
    logger.debug("Device time set to : {}", deviceTime);
    logger.debug("This will be converted to : {}", this.deviceTime);
  }

  public void setDistanceMode(int distanceMode) {
    this.distanceMode = distanceMode;
  }

  /**
   * Prints only the fields of the selected config point. Each value is masked the way getPayload
   * narrows it, 0xFF for bytes and 0xFFFF for the voltages, so the numbers shown match the bytes
   * sent; the fit control fields print unmasked. Config point 0xAA03 and any unlisted value fall
   * through to the empty default.
   */
  @Override
  public String toString() {
    String result = "";
    switch (this.configPoint) {
      case 0xAA02:

        Date date = new Date();
        // Undoes setDeviceTime's offset and converts back to milliseconds. Casting deviceTime to
        // long first keeps the addition and the multiplication by 1000 in long arithmetic.
        date.setTime(((long) this.deviceTime + ScribeCommunicationObject.getEpochSeconds()) * 1000);

        result =
            "WriteConfigurationCommand {\n" +
                "  mConfigBlockSize: " + CONFIG_BLOCK_SIZE + ";\n" +
                "  configPoint: " + Integer.toHexString(this.configPoint) + ";\n" +
                "  mLedColor: " + (this.ledColor & 0xFF) + ";\n" +
                "  mPlacement: " + (this.placement & 0xFF) + ";\n" +
                "  mFoot: " + (this.foot & 0xFF) + ";\n" +
                "  mDeviceTime: " + date + ";\n" +
                "  mSampleRate: " + (this.sampleRate & 0xFF) + ";\n" +
                "  mSensitivty: " + (this.sensitivity & 0xFF) + ";\n" +
                "  mTimeOut: " + (this.timeOut & 0xFF) + ";\n" +
                "  mStrideRate: " + (this.strideRate & 0xFF) + ";\n" +
                "  mDeviceFilter: " + (this.deviceFilter & 0xFF) + ";\n" +
                "  mPacketDelay: " + (this.packetDelay & 0xFF) + ";\n" +
                "  mMinConnInterval: " + (this.minConnInterval & 0xFF) + ";\n" +
                "  mMaxConnInterval: " + (this.maxConnInterval & 0xFF) + ";\n" +
                "  mSlaveLatency: " + (this.slaveLatency & 0xFF) + "\n" +
                "}";
        break;
      case 0xAA01:
        result =
            "WriteConfigurationCommand {\n" +
                "  mConfigBlockSize: " + CONFIG_BLOCK_SIZE + ";\n" +
                "  configPoint: " + Integer.toHexString(this.configPoint) + ";\n" +
                "  mDeviceId: " + this.deviceId + "\n" +
                "}";
        break;
      case 0xAA04:
        result =
            "WriteConfigurationCommand {\n" +
                "  mConfigBlockSize: " + CONFIG_BLOCK_SIZE + ";\n" +
                "  configPoint: " + Integer.toHexString(this.configPoint) + ";\n" +
                "  mPlacement: " + (this.placement & 0xFF) + ";\n" +
                "  mFoot: " + (this.foot & 0xFF) + ";\n" +
                "  mTimeOut: " + (this.timeOut & 0xFF) + ";\n" +
                "  mStrideRate: " + (this.strideRate & 0xFF) + ";\n" +
                "  mScaleFactorA: " + (this.scaleFactorA & 0xFF) + ";\n" +
                "  mScaleFactorB: " + (this.scaleFactorB & 0xFF) + ";\n" +
                "  mMinRecordingVoltage: " + (this.minRecordingVoltage & 0xFFFF) + ";\n" +
                "  mDeepSleepVoltage: " + (this.deepSleepVoltage & 0xFFFF) + ";\n" +
                "  mLedRed: " + (this.ledRed & 0xFF) + ";\n" +
                "  mLedGreen: " + (this.ledGreen & 0xFF) + ";\n" +
                "  mLedBlue: " + (this.ledBlue & 0xFF) + ";\n" +
                "  mAutoStartStop: " + (this.autoStartStop & 0xFF) + ";\n" +
                "  mNightMode: " + (this.nightMode & 0xFF) + "\n" +
                "}";
        break;
      case 0xAA06:
        result =
            "WriteConfigurationCommand {\n" +
                "  mConfigBlockSize: " + CONFIG_BLOCK_SIZE + ";\n" +
                "  configPoint: " + Integer.toHexString(this.configPoint) + ";\n" +
                "  mRawData: " + (this.rawData & 0xFF) + "\n" +
                "}";
        break;
      case 0xAA08:
        result =
            "WriteConfigurationCommand {\n" +
                "  mConfigBlockSize: " + CONFIG_BLOCK_SIZE + ";\n" +
                "  configPoint: " + Integer.toHexString(this.configPoint) + ";\n" +
                "  mHeight: " + (this.height & 0xFF) + ";\n" +
                "  mWeight: " + (this.weight & 0xFF) + ";\n" +
                "  mGender: " + (this.gender & 0xFF) + "\n" +
                "}";
        break;
      case 0xAA09:
        result =
            "WriteConfigurationCommand {\n" +
                "  mConfigBlockSize: " + CONFIG_BLOCK_SIZE + ";\n" +
                "  configPoint: " + Integer.toHexString(this.configPoint) + ";\n" +
                "  mFootStepSimulatorEnable: " + (this.footStepSimulatorEnable & 0xFF) + "\n" +
                "}";
        break;
      case 0xAA0D:
        result =
            "WriteConfigurationCommand {\n" +
                "  mConfigBlockSize: " + CONFIG_BLOCK_SIZE + ";\n" +
                "  configPoint: " + Integer.toHexString(this.configPoint) + ";\n" +
                "  mDistanceMode: " + this.distanceMode + ";\n" +
                "  mFitDebug: " + this.fitDebug + ";\n" +
                "  mRideFit: " + this.rideFit + ";\n" +
                "  mSwingFit: " + this.swingFit + ";\n" +
                "  mRateFit: " + this.rateFit + "\n" +
                "}";
        break;
      default:
        result = "WriteConfigurationCommand {\n" + "}";
        break;
    }

    return result;
  }

  public void setFitDebug(int fitDebug) {
    this.fitDebug = fitDebug;
  }

  public void setFoot(final int foot) {
    this.foot = foot;
  }

  public void setFootStepSimulatorEnable(final boolean footStepSimulatorEnable) {
    // Stored as 1 or 0 and sent only in the 0xAA09 block; fromConfiguration never sets it.
    this.footStepSimulatorEnable = footStepSimulatorEnable ? 1 : 0;
  }

  public void setGender(final int gender) {
    this.gender = gender;
  }

  public void setHeight(final int height) {
    this.height = height;
  }

  public void setLedBlue(final int ledBlue) {
    this.ledBlue = ledBlue;
  }


}
