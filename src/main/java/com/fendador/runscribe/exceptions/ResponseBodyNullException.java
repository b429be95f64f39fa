/*
 * Throwable for a null response body, with a fixed message; catch (Exception) does not catch it.
 */
package com.fendador.runscribe.exceptions;

public class ResponseBodyNullException extends Throwable {

  public ResponseBodyNullException() {
    super("Response body is null");
  }
}
