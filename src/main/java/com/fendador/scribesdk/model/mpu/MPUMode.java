/*
 * Pairs five motion-sensor modes with their codes. fromCode never returns null: 0x80 and any
 * unlisted code give ACCEL. Codes above 0x7F must be passed unsigned; for example 0xAA, not the
 * signed byte -86, which falls to ACCEL.
 */
package com.fendador.scribesdk.model.mpu;

public enum MPUMode {
  ACCEL(0x80),
  GYRO(0x81),
  COMPASS(0x82),
  REAL_TIME_METRICS(0xAA),
  SACRAL_METRICS(0xAB),
  ;

  private int code;

  MPUMode(final int code) {
    this.code = code;
  }

  public static MPUMode fromCode(final int code) {
    switch (code) {
      case 0x81:
        return GYRO;
      case 0x82:
        return COMPASS;
      case 0xAA:
        return REAL_TIME_METRICS;
      case 0xAB:
        return SACRAL_METRICS;
      case 0x80:
      default:
        return ACCEL;
    }
  }

  public int getCode() {
    return code;
  }
}
