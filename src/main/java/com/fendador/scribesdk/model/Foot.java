/*
 * Codes are -1, 0 and 1, and fromCode maps any unlisted code, such as 5, to UNKNOWN. Codes differ
 * from ordinals; UNKNOWN has ordinal 0.
 */
package com.fendador.scribesdk.model;

public enum Foot {
  UNKNOWN(-1),
  LEFT(0),
  RIGHT(1),
  ;

  private int code;

  Foot(final int code) {
    this.code = code;
  }

  public static Foot fromCode(final int code) {
    switch (code) {
      case 0:
        return LEFT;
      case 1:
        return RIGHT;
      case -1:
      default:
        return UNKNOWN;
    }
  }

  public int getCode() {
    return code;
  }
}
