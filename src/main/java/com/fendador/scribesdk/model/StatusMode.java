/*
 * Pairs nine device status modes with their codes. fromCode checks every constant in order and
 * returns null for unlisted codes such as 0x08.
 */
package com.fendador.scribesdk.model;

public enum StatusMode {
  SLEEPING(0x00),
  WAITING(0x01),
  RECORDING(0x02),
  PAUSED(0x03),
  ERASING(0x04),
  SYNCING(0x05),
  MANUFACTURE(0x06),
  TRAVEL(0x07),
  /**
   * Codes are compared as ints. A status byte must be passed as 0xFF to reach ERROR; an unmasked
   * signed byte of -1 returns null.
   */
  ERROR(0xFF),
  ;

  private final int code;

  StatusMode(final int code) {
    this.code = code;
  }

  public static StatusMode fromCode(final int code) {
    for (final StatusMode statusMode : StatusMode.values()) {
      if (statusMode.getCode() == code) {
        return statusMode;
      }
    }
    return null;
  }

  public int getCode() {
    return code;
  }
}
