/*
 * Immutable event that carries the address string of a device, fixed at construction and returned
 * as given.
 */
package com.fendador.scribesdk.event;

public class ConnectionTimeoutEvent {
  private final String deviceAddress;

  public ConnectionTimeoutEvent(String deviceAddress) {
    this.deviceAddress = deviceAddress;
  }

  public String getDeviceAddress() {
    return deviceAddress;
  }
}
