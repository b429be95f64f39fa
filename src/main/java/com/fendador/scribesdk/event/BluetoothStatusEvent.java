/*
 * Immutable event that carries an int status code, fixed at construction and returned unchanged.
 */
package com.fendador.scribesdk.event;

public class BluetoothStatusEvent {
  private final int status;

  public BluetoothStatusEvent(int status) {
    this.status = status;
  }

  public int getStatus() {
    return status;
  }
}
