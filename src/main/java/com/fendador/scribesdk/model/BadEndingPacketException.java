/*
 * An unchecked exception type that carries no message or cause.
 */
package com.fendador.scribesdk.model;

public class BadEndingPacketException extends RuntimeException {
  public BadEndingPacketException() {
  }
}
