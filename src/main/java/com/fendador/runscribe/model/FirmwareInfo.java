/*
 * Describes one firmware image by version string, date and hardware version, with an optional file
 * path, expected CRC and expected size. The constructor splits the MAJOR.MINOR string into two
 * ints. isNewerThan and isVersionEqual compare two images of the same hardware version, and any
 * other pairing throws.
 */
package com.fendador.runscribe.model;

import com.fendador.scribesdk.model.HardwareVersion;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An object that holds all the firmware image information.
 */
public class FirmwareInfo {

  private static final Logger LOG = LoggerFactory.getLogger(FirmwareInfo.class);
  private final HardwareVersion    hardwareVersion;
  private final String version;
  private final Date   date;
  private       int    majorVersion;
  private int minorVersion;

  private String filePath;
  private Long   expectedCrc;
  private Long   expectedFileSize;
  /**
   * Packs the version into one int for ordering: 2.15 becomes 20015, and 1.10 (10010) ranks above
   * 1.9 (10009). A minor of 10000 or more would overlap the major's range.
   */
  private int composeVersion() {
    return majorVersion * 10000 + minorVersion;
  }

  /**
   * "0.0" with no date composes to 0 with timestamp 0, and its null date disables the date test in
   * isNewerThan.
   */
  public static FirmwareInfo createBlankInstance(HardwareVersion hardwareVersion) {
    return new FirmwareInfo("0.0", null, hardwareVersion);
  }

  /**
   * We only recognize MAJOR.MINOR version format.
   */
  private void parseVersion() {
    // A wrong part count is logged but parsing continues. "1.2.3" gives 1 and 2, and "3" gives
    // major 3 and minor 0. A non-number such as "a.b" is caught and leaves both at 0. A null
    // version throws, since split is not guarded.
    try {
      String[] split = version.split("\\.");
      if (split.length != 2) {
        LOG.error("Could not parse version: {}", version);
      }
      majorVersion = Integer.parseInt(split[0]);
      if (split.length > 1) {
        minorVersion = Integer.parseInt(split[1]);
      }
    } catch (NumberFormatException e) {
      LOG.error("Could not parse version: {}", version, e);
    }
  }

  public FirmwareInfo(String version, Date date, HardwareVersion hardwareVersion) {
    this.version = version;
    this.date = date;
    this.hardwareVersion = hardwareVersion;
    parseVersion();
  }

  public Date getDate() {
    return date;
  }

  public Long getExpectedCrc() {
    return expectedCrc;
  }

  public Long getExpectedFileSize() {
    return expectedFileSize;
  }

  public String getFilePath() {
    return filePath;
  }

  public HardwareVersion getHardwareVersion() {
    return hardwareVersion;
  }

  public int getMajorVersion() {
    return majorVersion;
  }

  public int getMinorVersion() {
    return minorVersion;
  }

  /**
   * Gives 0 rather than null when there is no date.
   */
  public Long getUpdatedTimestamp() {
    if (date != null) {
      return date.getTime();
    }
    return 0L;
  }

  public String getVersion() {
    return version;
  }

  public boolean isNewerThan(FirmwareInfo other) {
    if (other == null) {
      throw new IllegalArgumentException("Other firmware image is expected to not be null.");
    }
    // Hardware versions are compared by reference.
    if (hardwareVersion != other.getHardwareVersion()) {
      throw new IllegalArgumentException("Other firmware image is for a different hardware version.");
    }

    int ownComp = composeVersion();
    int otherComp = other.composeVersion();
    LOG.info("Comparing device firmware composition {} to available {}", otherComp, ownComp);

    boolean hasNewer = false;
    // A later date alone is enough: this image at 1.0 with a later date still counts as newer than
    // one at 2.0. The date test applies only when both dates exist.
    if (date != null && other.date != null && getUpdatedTimestamp() > other.getUpdatedTimestamp()) {
      hasNewer = true;
    }

    boolean isNewerThan = (ownComp > otherComp) || hasNewer;
    LOG.info("Available firmware is newer {}", isNewerThan);
    return isNewerThan;
  }

  public boolean isVersionEqual(FirmwareInfo other) {
    if (other == null) {
      throw new IllegalArgumentException("Other firmware image is expected to not be null.");
    }
    if (hardwareVersion != other.getHardwareVersion()) {
      throw new IllegalArgumentException("Other firmware image is for a different hardware version.");
    }
    // Equality ignores dates and the raw string, so "1.05" equals "1.5".
    return majorVersion == other.majorVersion && minorVersion == other.minorVersion;
  }

  public void setExpectedCrc(Long expectedCrc) {
    this.expectedCrc = expectedCrc;
  }

  public void setExpectedFileSize(Long expectedFileSize) {
    this.expectedFileSize = expectedFileSize;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  @Override
  public String toString() {
    return "FirmwareInfo{" +
           "version='" + version + '\'' +
           ", date=" + date +
           ", majorVersion=" + majorVersion +
           ", minorVersion=" + minorVersion +
           '}';
  }
}
