/*
 * Immutable event that carries a chip id string, fixed at construction.
 */
package com.fendador.scribesdk.event;

public class ChipEraseEvent {
  private final String chipId;

  public ChipEraseEvent(String chipId) {
    this.chipId = chipId;
  }

  public String getChipId() {
    return chipId;
  }
}
