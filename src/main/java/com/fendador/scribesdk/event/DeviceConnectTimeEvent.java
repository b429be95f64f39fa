/*
 * Immutable event that pairs a device address with a ReadTimeResponse. Both are set once at
 * construction and returned by their getters unchanged.
 */
package com.fendador.scribesdk.event;

import com.fendador.scribesdk.command.ReadTimeResponse;

public class DeviceConnectTimeEvent {
  private final String deviceAddress;
  private final ReadTimeResponse readTimeResponse;

  public DeviceConnectTimeEvent(String deviceAddress, ReadTimeResponse readTimeResponse) {
    this.deviceAddress = deviceAddress;
    this.readTimeResponse = readTimeResponse;
  }

  public String getDeviceAddress() {
    return deviceAddress;
  }

  public ReadTimeResponse getReadTimeResponse() {
    return readTimeResponse;
  }
}
