/*
 * Holds one motion sample: signed 16-bit accelerometer, gyroscope and compass axes, plus an
 * orientation quaternion. Values are set one at a time, and only the quaternion is used in
 * calculations. Roll and pitch are derived from it in degrees on each call, so they always reflect
 * the latest setter calls. The raw axes can only be read back through toString.
 */
package com.fendador.scribesdk.model.mpu;

public class MotionData {
  private byte mpuDataModeIndex;

  private short accelX;

  private short accelY;

  private short accelZ;

  private short gyroX;

  private short gyroY;

  private short gyroZ;

  private short compassX;

  private short compassY;

  private short compassZ;

  /**
   * The roll and pitch formulas treat quaternion0 as the scalar part and quaternion1 to
   * quaternion3 as the x, y and z parts.
   */
  private double quaternion0;

  private double quaternion1;

  private double quaternion2;

  private double quaternion3;

  /**
   * atan2 returns radians in the range -pi to pi, scaled here to -180 to 180 degrees. The identity
   * quaternion (1,0,0,0), or the all-zero default, gives atan2(0, 1) = 0.
   */
  public double getRollDegrees() {
    return Math.atan2(2 * (quaternion0 * quaternion1 + quaternion2 * quaternion3),
        1 - 2 * (quaternion1 * quaternion1 + quaternion2 * quaternion2)) * (180 / Math.PI);
  }

  /**
   * Result lies between -90 and 90 degrees. For (0.7071, 0, 0.7071, 0) the argument is 2*0.5 = 1,
   * giving 90. An argument outside -1 to 1, possible for a non-unit quaternion, gives NaN.
   */
  public double getPitchDegrees() {
    return Math.asin(2 * (quaternion0 * quaternion2 - quaternion3 * quaternion1)) *
        (180 / Math.PI);
  }

  public void setAccelX(final short accelX) {
    this.accelX = accelX;
  }

  public void setAccelY(final short accelY) {
    this.accelY = accelY;
  }

  public void setAccelZ(final short accelZ) {
    this.accelZ = accelZ;
  }

  public void setCompassX(final short compassX) {
    this.compassX = compassX;
  }

  public void setCompassY(final short compassY) {
    this.compassY = compassY;
  }

  public void setCompassZ(final short compassZ) {
    this.compassZ = compassZ;
  }

  public void setGyroX(final short gyroX) {
    this.gyroX = gyroX;
  }

  public void setGyroY(final short gyroY) {
    this.gyroY = gyroY;
  }

  public void setGyroZ(final short gyroZ) {
    this.gyroZ = gyroZ;
  }

  public void setQuaternion0(final double quaternion0) {
    this.quaternion0 = quaternion0;
  }

  public void setQuaternion1(final double quaternion1) {
    this.quaternion1 = quaternion1;
  }

  public void setQuaternion2(final double quaternion2) {
    this.quaternion2 = quaternion2;
  }

  public void setQuaternion3(final double quaternion3) {
    this.quaternion3 = quaternion3;
  }

  @Override
  public String toString() {
    return "MotionData{" +
        "mpuDataModeIndex=" + mpuDataModeIndex +
        ", accelX=" + accelX +
        ", accelY=" + accelY +
        ", accelZ=" + accelZ +
        ", gyroX=" + gyroX +
        ", gyroY=" + gyroY +
        ", gyroZ=" + gyroZ +
        ", compassX=" + compassX +
        ", compassY=" + compassY +
        ", compassZ=" + compassZ +
        ", quaternion0=" + quaternion0 +
        ", quaternion1=" + quaternion1 +
        ", quaternion2=" + quaternion2 +
        ", quaternion3=" + quaternion3 +
        '}';
  }
}
