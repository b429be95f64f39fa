package com.fendador.runscribe.model;

import u7.i_2;
import u7.k_2;

public class MonthlyDateRanger
    extends BasicDateRanger {

  /**
   * Last day of the ground zero's month, computed on each call.
   */
  @Override
  public k_2 getEndRange() {
    return mGroundZero.q(getTotalDaysInRange());
  }

  /**
   * First day of the ground zero's month, computed on each call.
   */
  @Override
  public k_2 getStartRange() {
    return mGroundZero.q(1);
  }

  @Override
  public int getTotalDaysInRange() {
    return mGroundZero.h().h();
  }

  @Override
  protected void nextRange() {
    // Two days past the month's last day always lands in the next month, whatever its length.
    this.setGroundZero(getEndRange().r(i_2.b(), 2));
  }

  @Override
  protected void onGroundZeroChanged() {
    // Values are lazily evaluated based on this base / ground (last param passed)
  }

  @Override
  protected void previousRange() {
    // Two days before the month's first day always lands in the previous month.
    setGroundZero(getStartRange().r(i_2.b(), -2));
  }
}
