/*
 * Throwable raised when no user is authenticated; it extends Throwable directly, so catch
 * (Exception) does not catch it.
 */
package com.fendador.runscribe.exceptions;

public class NotAuthenticatedException extends Throwable {

  public NotAuthenticatedException() {
    super("User is not authenticated!");
  }
}
