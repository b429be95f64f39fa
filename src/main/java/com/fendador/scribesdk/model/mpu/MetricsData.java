/*
 * Holds one set of gait metrics together with a validity flag. Setters fill a fresh instance from
 * decoded values. blend folds a new sample into a running average and returns a third object, so
 * neither input is changed. Consumers read the values through the getters, and
 * MetricsDataChangeListener receives whole instances.
 */
package com.fendador.scribesdk.model.mpu;

public class MetricsData {
  /**
   * Copied from the newest sample by blend, never averaged. It is not shown by toString.
   */
  private int footIndex;

  private int footStrikeType;

  private double impactGs;

  private double brakingGs;

  private int strideRate;

  private double strideLength;

  private double stridePace;

  private int contactTime;

  private double flightRatio;

  private int power;

  private double pronationExcursion;

  private int pronationVelocity;

  /**
   * False until setValid is called or the instance comes from blend.
   */
  private boolean valid;

  public void setValid(final boolean valid) {
    this.valid = valid;
  }

  // Running average: the new sample is weighted 1/divisor, the current values (divisor - 1)/divisor.
  public MetricsData blend(final MetricsData other, final double divisor) {
    // Example with divisor 4, current strideRate 170 and new 178: 178/4 + 170*3/4 = 44.5 + 127.5 =
    // 172. A divisor of 1 returns the new sample's values; 0 divides by zero and gives non-finite
    // doubles.
    final MetricsData reduced = new MetricsData();
    reduced.footIndex = other.footIndex;
    // Int fields are averaged as doubles, rounded half up by Math.round to a long, then cast to
    // int. For example, current 1 and new 2 with divisor 2 give 1.5, which rounds to 2.
    reduced.footStrikeType =
        (int) Math.round(((other.footStrikeType * 1.0) / divisor) +
            ((footStrikeType * 1.0 * ((divisor - 1.0)) / divisor)));
    reduced.impactGs =
        ((other.impactGs * 1.0) / divisor) + ((impactGs * 1.0 * ((divisor - 1.0)) / divisor));
    reduced.brakingGs =
        ((other.brakingGs * 1.0) / divisor) + ((brakingGs * 1.0 * ((divisor - 1.0)) / divisor));
    reduced.strideRate =
        (int) Math.round(((other.strideRate * 1.0) / divisor) +
            ((strideRate * 1.0 * ((divisor - 1.0)) / divisor)));
    reduced.strideLength =
        ((other.strideLength * 1.0) / divisor) + ((strideLength * 1.0 * ((divisor - 1.0)) / divisor));
    reduced.stridePace =
        ((other.stridePace * 1.0) / divisor) + ((stridePace * 1.0 * ((divisor - 1.0)) / divisor));
    reduced.contactTime =
        (int) Math.round(((other.contactTime * 1.0) / divisor) +
            ((contactTime * 1.0 * ((divisor - 1.0)) / divisor)));
    reduced.flightRatio =
        ((other.flightRatio * 1.0) / divisor) + ((flightRatio * 1.0 * ((divisor - 1.0)) / divisor));
    reduced.power =
        (int) Math.round(((other.power * 1.0) / divisor) +
            ((power * 1.0 * ((divisor - 1.0)) / divisor)));
    reduced.pronationExcursion =
        ((other.pronationExcursion * 1.0) / divisor) +
            ((pronationExcursion * 1.0 * ((divisor - 1.0)) / divisor));
    reduced.pronationVelocity =
        (int) Math.round(((other.pronationVelocity * 1.0) / divisor) +
            (pronationVelocity * 1.0 * ((divisor - 1.0)) / divisor));
    // The result is always marked valid, whatever the valid flags of the inputs.
    reduced.valid = true;
    return reduced;
  }

  public double getBrakingGs() {
    return brakingGs;
  }

  public int getContactTime() {
    return contactTime;
  }

  public double getFlightRatio() {
    return flightRatio;
  }

  public int getFootIndex() {
    return footIndex;
  }

  public int getFootStrikeType() {
    return footStrikeType;
  }

  public double getImpactGs() {
    return impactGs;
  }

  public int getPower() {
    return power;
  }

  public double getPronationExcursion() {
    return pronationExcursion;
  }

  public int getPronationVelocity() {
    return pronationVelocity;
  }

  public double getStrideLength() {
    return strideLength;
  }

  public double getStridePace() {
    return stridePace;
  }

  public int getStrideRate() {
    return strideRate;
  }

  public boolean isValid() {
    return valid;
  }

  public void setBrakingGs(final double brakingGs) {
    this.brakingGs = brakingGs;
  }

  /**
   * The short argument is widened with sign extension, so a raw unsigned value above 32767 arrives
   * negative unless the caller converts it first.
   */
  public void setContactTime(final short contactTime) {
    this.contactTime = contactTime;
  }

  public void setFlightRatio(final double flightRatio) {
    this.flightRatio = flightRatio;
  }

  public void setFootIndex(final int footIndex) {
    this.footIndex = footIndex;
  }

  /**
   * The byte is sign-extended, so (byte) 0xFF is stored as -1.
   */
  public void setFootStrikeType(final byte footStrikeType) {
    this.footStrikeType = footStrikeType;
  }

  public void setImpactGs(final double impactGs) {
    this.impactGs = impactGs;
  }

  public void setPower(final short power) {
    this.power = power;
  }

  public void setPronationExcursion(final double pronationExcursion) {
    this.pronationExcursion = pronationExcursion;
  }

  public void setPronationVelocity(final int pronationVelocity) {
    this.pronationVelocity = pronationVelocity;
  }

  public void setStrideLength(final double strideLength) {
    this.strideLength = strideLength;
  }

  public void setStridePace(final double stridePace) {
    this.stridePace = stridePace;
  }

  public void setStrideRate(final int strideRate) {
    this.strideRate = strideRate;
  }

  @Override
  public String toString() {
    return "MetricsData{" +
        "footStrikeType=" + footStrikeType +
        ", impactGs=" + impactGs +
        ", brakingGs=" + brakingGs +
        ", strideRate=" + strideRate +
        ", strideLength=" + strideLength +
        ", stridePace=" + stridePace +
        ", contactTime=" + contactTime +
        ", flightRatio=" + flightRatio +
        ", power=" + power +
        ", pronationExcursion=" + pronationExcursion +
        ", pronationVelocity=" + pronationVelocity +
        ", valid=" + valid +
        '}';
  }
}
