/*
 * Holds a step index and a vertical oscillation value. blend averages the oscillation toward a new
 * sample and returns a new object. For example, with current 8.0, new 10.0 and divisor 5: 10/5 +
 * 8*4/5 = 2.0 + 6.4 = 8.4.
 */
package com.fendador.scribesdk.model.mpu;

public class SacralMetricData {
  private int stepIndex;

  private double verticalOsc;

  // Running average: the new sample is weighted 1/divisor, the current value (divisor - 1)/divisor.
  public SacralMetricData blend(final SacralMetricData other, final double divisor) {
    final SacralMetricData reduced = new SacralMetricData();
    // The step index is taken from the new sample, not averaged.
    reduced.stepIndex = other.stepIndex;
    reduced.verticalOsc =
        ((other.verticalOsc * 1.0) / divisor) + ((verticalOsc * 1.0 * ((divisor - 1.0)) / divisor));
    return reduced;
  }

  public double getVerticalOsc() {
    return verticalOsc;
  }

  public int getStepIndex() {
    return stepIndex;
  }

  public void setStepIndex(final int stepIndex) {
    this.stepIndex = stepIndex;
  }

  public void setVerticalOsc(final double verticalOsc) {
    this.verticalOsc = verticalOsc;
  }

  @Override
  public String toString() {
    return "SacralMetricData{" +
        "verticalOsc=" + verticalOsc +
        '}';
  }
}
