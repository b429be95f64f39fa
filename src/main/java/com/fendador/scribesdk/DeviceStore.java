/*
 * Declares an empty device-store interface with no members.
 */
package com.fendador.scribesdk;

public interface DeviceStore {
}
