package com.fendador.scribesdk.model;

/**
 * Mount locations, coded as the mount byte of config point 0xAA04. UNKNOWN is -1, like Foot.
 */
public enum Placement {
  UNKNOWN(-1),
  HEEL(0),
  LACES(1),
  SACRAL(2),
  ;

  private final int code;

  Placement(final int code) {
    this.code = code;
  }

  /**
   * Any code other than 0, 1 or 2 maps to UNKNOWN and never to null.
   */
  public static Placement fromCode(final int code) {
    for (final Placement placement : values()) {
      if (placement.code == code) {
        return placement;
      }
    }
    return UNKNOWN;
  }

  public static Placement fromValue(final int value) {
    return fromCode(value);
  }

  public int getCode() {
    return code;
  }

  public int getValue() {
    return code;
  }
}
