/*
 * Contract for a movable date range anchored on a ground-zero date.
 */
package com.fendador.runscribe.model;

import java.util.List;

import org.joda.time.LocalDate;

public interface DateRanger {

  /**
   * shiftIt takes one of these two direction values.
   */
  public static final int BACKWARD = 0;
  public static final int FORWARD = 1;
  
  LocalDate getEndRange();
  List<String> getDaysInRange();
  LocalDate getStartRange();
  int getTotalDaysInRange();
  void setGroundZero(LocalDate date);
  void shiftIt(int direction);
}
