/*
 * Mutable holder for a scribe id, a scribe time value and a delta, with getters, setters and a
 * toString for logging.
 */
package com.fendador.runscribe.model;

public class DeviceTime {

  @Override
  public String toString() {
    return "DeviceTime{" +
           "scribeId=" + scribeId +
           ", mScribeTime=" + mScribeTime +
           ", mDelta=" + mDelta +
           '}';
  }

  private int    scribeId;
  /**
   * Held as a long while the delta is an int.
   */
  private long mScribeTime;
  private int    mDelta;

  public int getDelta() {
    return mDelta;
  }

  public int getScribeId() {
    return scribeId;
  }

  public long getScribeTime() {
    return mScribeTime;
  }

  public void setDelta(int delta) {
    mDelta = delta;
  }

  public void setScribeId(int scribeId) {
    this.scribeId = scribeId;
  }

  public void setScribeTime(long scribeTime) {
    mScribeTime = scribeTime;
  }
}
