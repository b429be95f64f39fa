/*
 * Pairs four battery modes with the codes 0x00 to 0x03. fromCode checks values() in order and
 * returns null for any other code, such as 0x04.
 */
package com.fendador.scribesdk.model;

public enum BatteryMode {
  ACTIVE(0x00),
  IDLE(0x01),
  SLEEP(0x02),
  CHARGE(0x03),
  ;

  private final int code;

  BatteryMode(final int code) {
    this.code = code;
  }

  public static BatteryMode fromCode(final int code) {
    for (final BatteryMode batteryMode : BatteryMode.values()) {
      if (batteryMode.getCode() == code) {
        return batteryMode;
      }
    }
    return null;
  }

  public int getCode() {
    return code;
  }
}
