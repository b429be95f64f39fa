package com.fendador.runscribe.model;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import u7.g_2;
import u7.i_2;
import u7.k_2;

/*
 * Basic ground zero functions. This implementation will allow
 * subclasses to only define the behavior for when the end points are
 * modified.
 */
public abstract class BasicDateRanger
    implements DateRanger {

  private static final Logger LOG = LoggerFactory.getLogger(BasicDateRanger.class);
  protected k_2 mGroundZero;

  /**
   * Calls setGroundZero during construction, so a subclass's onGroundZeroChanged runs before that
   * subclass's own field initializers.
   */
  public BasicDateRanger() {
    setGroundZero(new k_2());
  }

  @Override
  public List<String> getDaysInRange() {
    List<String> days = new ArrayList<>();
    k_2 start = getStartRange();
    // The count is re-evaluated on each pass; both ends are included, so equal start and end
    // yields one day.
    for (int i = 0; i < getTotalDaysInRange(); i++) {
      k_2 t = start.r(i_2.b(), i);
      days.add(t.toString());
    }
    return days;
  }

  @Override
  public int getTotalDaysInRange() {
    // The +1 makes the end day inclusive.
    return (g_2.n(getStartRange(), getEndRange()).o() + 1);
  }

  @Override
  public void setGroundZero(k_2 date) {
    // A null ground zero always counts as a change; date itself must not be null.
    boolean isGroundZeroChanged = mGroundZero == null || !mGroundZero.n()
                                                                     .k(date.n());
    if (isGroundZeroChanged) {
      mGroundZero = date;
      onGroundZeroChanged();
    }
  }

  @Override
  public void shiftIt(int direction) {
    // Any value other than BACKWARD, not only FORWARD, moves forward.
    if (direction == BACKWARD) {
      previousRange();
    } else {
      nextRange();
    }
  }

  protected abstract void nextRange();
  protected abstract void onGroundZeroChanged();
  protected abstract void previousRange();
}
