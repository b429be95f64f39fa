package com.fendador.scribesdk.model.mpu;

/**
 * A callback interface whose single method takes a MotionData.
 */
public interface MotionDataChangeListener {
  void onMotionDataChanged(MotionData data);
}
