/*
 * Event that carries no data, so creating and posting an instance is the whole signal.
 */
package com.fendador.scribesdk.event;

public class DeviceInfoUpdatedEvent {

  public DeviceInfoUpdatedEvent() {
  }
}
