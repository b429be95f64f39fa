package com.fendador.runscribe.model;

import java.util.List;

import u7.k_2;

public interface DateRanger {

  /**
   * Direction values for shiftIt; BasicDateRanger treats anything but BACKWARD as forward.
   */
  public static final int BACKWARD = 0;
  public static final int FORWARD = 1;
  
  k_2 getEndRange();
  List<String> getDaysInRange();
  k_2 getStartRange();
  int getTotalDaysInRange();
  void setGroundZero(k_2 date);
  void shiftIt(int direction);
}
