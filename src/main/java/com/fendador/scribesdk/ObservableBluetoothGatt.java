/*
 * Defines an empty class with no fields or methods.
 */
package com.fendador.scribesdk;

public class ObservableBluetoothGatt {

}
