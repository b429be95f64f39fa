package com.fendador.scribesdk.model.mpu;

/**
 * A callback interface whose single method takes a SacralMetricData.
 */
public interface SacralMetricsDataChangeListener {
  void onSacralMetricDataChanged(SacralMetricData data);
}
