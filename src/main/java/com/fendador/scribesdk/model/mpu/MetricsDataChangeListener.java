package com.fendador.scribesdk.model.mpu;

/**
 * A callback interface whose single method takes a MetricsData.
 */
public interface MetricsDataChangeListener {
  void onMetricsDataChanged(MetricsData data);
}
