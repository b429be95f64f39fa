package com.fendador.runscribe.service;

import com.fendador.scribesdk.model.ScribeDevice;

/**
 * Wrapper around the throwable that can indicate
 * which device has caused the exception.
 */
public class SyncException extends RuntimeException {
  /**
   * Device tied to the failure, so a handler can tell which one failed; the original error is kept
   * as the cause.
   */
  private final ScribeDevice mRunscribeDevice;

  public SyncException(ScribeDevice device, Throwable throwable) {
    super(throwable);
    mRunscribeDevice = device;
  }

  /**
   * Returns the device given to the constructor, unchecked.
   */
  public ScribeDevice getRunscribeDevice() {
    return mRunscribeDevice;
  }
}
