package com.fendador.scribesdk;

/**
 * Start scan exception when failed to start BLE scanning
 */
public class StartScanException extends Throwable {
  /**
   * Extends Throwable, not Exception, so catch (Exception) does not catch it.
   */
  public StartScanException(String s) {
    super(s);
  }
}
