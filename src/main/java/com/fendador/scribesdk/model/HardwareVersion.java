/*
 * Each constant carries a dotted version string. fromVersionString needs an exact string match, so
 * an input of "1.50", " 1.5" or null gives null. isAtLeast and isOlderThan order versions through
 * VersionUtil.compareVersions, not through declaration order.
 */
package com.fendador.scribesdk.model;

import com.fendador.scribesdk.VersionUtil;

public enum HardwareVersion {
  SCRIBE_HW_V1_0("1.0"),
  SCRIBE_HW_V1_5("1.5"),
  SCRIBE_HW_V2_0("2.0"),
  SCRIBE_HW_V3_0("3.0"),
  SCRIBE_HW_V4_0("4.0"),
  ;

  private final String version;

  HardwareVersion(final String version) {
    this.version = version;
  }

  public static HardwareVersion fromVersionString(final String version) {
    if (version == null) {
      return null;
    }
    for (final HardwareVersion hardwareVersion : HardwareVersion.values()) {
      if (hardwareVersion.getVersion().equals(version)) {
        return hardwareVersion;
      }
    }
    return null;
  }

  public String getVersion() {
    return version;
  }

  public boolean isAtLeast(final HardwareVersion otherHardwareVersion) {
    // The argument must be non-null, since getVersion is called on it. Comparing a version with
    // itself gives true here and false in isOlderThan.
    return VersionUtil.compareVersions(version, otherHardwareVersion.getVersion()) >= 0;
  }

  public boolean isOlderThan(final HardwareVersion otherHardwareVersion) {
    return VersionUtil.compareVersions(version, otherHardwareVersion.getVersion()) < 0;
  }
}
