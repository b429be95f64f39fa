/*
 * Pairs four battery types with the codes 0x00 to 0x03. fromCode takes a boxed Integer and returns
 * null for a null input or for any code that matches no constant.
 */
package com.fendador.scribesdk.model;

public enum BatteryType {
  PRIMARY_LITHIUM(0x00),
  LI_ION(0x01),
  LI_POLY(0x02),
  RESERVED(0x03),
  ;

  private final int code;

  BatteryType(final int code) {
    this.code = code;
  }

  public static BatteryType fromCode(final Integer code) {
    if (code == null) {
      return null;
    }
    for (final BatteryType type : BatteryType.values()) {
      if (type.getCode() == code) {
        return type;
      }
    }
    return null;
  }

  public int getCode() {
    return code;
  }
}
