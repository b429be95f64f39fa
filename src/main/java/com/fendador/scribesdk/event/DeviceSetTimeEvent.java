/*
 * Immutable event that pairs a device address with a long time value, both fixed at construction
 * and returned unchanged.
 */
package com.fendador.scribesdk.event;

public class DeviceSetTimeEvent {
  private final String deviceAddress;
  private final long time;

  public DeviceSetTimeEvent(String deviceAddress, long time) {
    this.deviceAddress = deviceAddress;
    this.time = time;
  }

  public String getDeviceAddress() {
    return deviceAddress;
  }

  public long getTime() {
    return time;
  }
}
