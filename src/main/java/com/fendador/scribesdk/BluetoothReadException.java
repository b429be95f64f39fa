package com.fendador.scribesdk;

/**
 * <p>
 * Thrown to signal that, for some reason, a bluetooth device was not read successfully.
 */

public class BluetoothReadException extends RuntimeException {
}
