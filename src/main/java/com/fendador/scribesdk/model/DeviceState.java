/*
 * A plain enum of eight device states, with no codes attached.
 */
package com.fendador.scribesdk.model;

public enum DeviceState {
  CONNECTING,
  INITIALIZING,
  FIRMWARE_UPGRADE_REQUIRED,
  CONNECTED,
  SYNCING,
  TRANSFER_COMPLETE,
  DISCONNECTED,
  FAILED,
}
