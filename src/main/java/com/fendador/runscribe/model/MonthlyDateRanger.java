package com.fendador.runscribe.model;

import org.joda.time.DurationFieldType;
import org.joda.time.LocalDate;

public class MonthlyDateRanger
    extends BasicDateRanger {

  /**
   * Last day of the ground zero's month, computed on each call.
   */
  @Override
  public LocalDate getEndRange() {
    return mGroundZero.withDayOfMonth(getTotalDaysInRange());
  }

  /**
   * First day of the ground zero's month, computed on each call.
   */
  @Override
  public LocalDate getStartRange() {
    return mGroundZero.withDayOfMonth(1);
  }

  @Override
  public int getTotalDaysInRange() {
    return mGroundZero.dayOfMonth().getMaximumValue();
  }

  @Override
  protected void nextRange() {
    // Two days past the month's last day always lands in the next month, whatever its length.
    this.setGroundZero(getEndRange().withFieldAdded(DurationFieldType.days(), 2));
  }

  @Override
  protected void onGroundZeroChanged() {
    // Values are lazily evaluated based on this base / ground (last param passed)
  }

  @Override
  protected void previousRange() {
    // Two days before the month's first day always lands in the previous month.
    setGroundZero(getStartRange().withFieldAdded(DurationFieldType.days(), -2));
  }
}
