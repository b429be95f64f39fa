/*
 * Immutable event that carries the ScribeDevice passed to its constructor and returns that same
 * reference from getDevice.
 */
package com.fendador.scribesdk.event;

import com.fendador.scribesdk.model.ScribeDevice;

public class ScribeConnectionEvent {
  private final ScribeDevice device;

  public ScribeConnectionEvent(ScribeDevice scribeDevice) {
    this.device = scribeDevice;
  }

  public ScribeDevice getDevice() {
    return device;
  }
}
