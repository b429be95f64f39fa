/*
 * Item with no fields or methods of its own.
 */
package com.fendador.runscribe.model;

public class CalibrationItem implements Item {

}
