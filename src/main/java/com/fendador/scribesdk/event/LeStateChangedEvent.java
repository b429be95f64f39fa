/*
 * Immutable event that carries one DeviceScanner.State value, set at construction and returned by
 * getState.
 */
package com.fendador.scribesdk.event;

import com.fendador.scribesdk.scanner.DeviceScanner;

public class LeStateChangedEvent {

  private final DeviceScanner.State state;

  public LeStateChangedEvent(DeviceScanner.State state) {
    this.state = state;
  }

  public DeviceScanner.State getState() {
    return state;
  }
}
