/*
 * Event that wraps a ScribeDevice reference, set once at construction in a final field.
 */
package com.fendador.scribesdk.event;

import com.fendador.scribesdk.model.ScribeDevice;

public class ConfigurationChangedEvent {

  private final ScribeDevice device;

  public ConfigurationChangedEvent(ScribeDevice device) {
    this.device = device;
  }
}
