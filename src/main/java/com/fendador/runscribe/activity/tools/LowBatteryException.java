/*
 * Checked throwable carrying a battery percentage; it extends Throwable directly, so catch
 * (Exception) does not catch it.
 */
package com.fendador.runscribe.activity.tools;

public class LowBatteryException extends Throwable {

  private final int mBatteryPercent;

  public LowBatteryException(int batteryPercent) {
    super();
    mBatteryPercent = batteryPercent;
  }

  public int getBatteryPercent() {
    return mBatteryPercent;
  }
}
