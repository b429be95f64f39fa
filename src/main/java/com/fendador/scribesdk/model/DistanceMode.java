/*
 * Pairs four distance methods with the codes 0 to 3. fromCode never returns null: 0 and any
 * unlisted code, such as 7, give DEFAULT.
 */
package com.fendador.scribesdk.model;

public enum DistanceMode {
  DEFAULT(0),
  METHOD1(1),
  METHOD2(2),
  METHOD3(3),
  ;

  private int code;

  DistanceMode(final int code) {
    this.code = code;
  }

  public static DistanceMode fromCode(final int code) {
    switch (code) {
      case 1:
        return METHOD1;
      case 2:
        return METHOD2;
      case 3:
        return METHOD3;
      case 0:
      default:
        return DEFAULT;
    }
  }

  public int getCode() {
    return code;
  }
}
