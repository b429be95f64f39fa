/*
 * Declares an unchecked exception type with no members of its own.
 */
package com.fendador.scribesdk;

public class BluetoothCommandExemption extends RuntimeException {
}
