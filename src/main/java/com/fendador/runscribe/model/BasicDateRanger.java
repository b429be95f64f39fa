/*
 * Base DateRanger built around a ground-zero date. It counts inclusive days between the subclass's
 * start and end and lists them as ISO date strings. shiftIt delegates to the subclass's range
 * moves, which set a new ground zero.
 */
package com.fendador.runscribe.model;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.joda.time.Days;
import org.joda.time.DurationFieldType;
import org.joda.time.LocalDate;

/*
 * Basic ground zero functions. This implementation will allow
 * subclasses to only define the behavior for when the end points are
 * modified.
 */
public abstract class BasicDateRanger
    implements DateRanger {

  private static final Logger LOG = LoggerFactory.getLogger(BasicDateRanger.class);
  protected LocalDate mGroundZero;

  /**
   * setGroundZero calls the subclass's onGroundZeroChanged during this constructor, before
   * subclass field initializers run, so overrides must not rely on those fields.
   */
  public BasicDateRanger() {
    setGroundZero(new LocalDate());
  }

  @Override
  public List<String> getDaysInRange() {
    // Each day is rendered by LocalDate.toString as yyyy-MM-dd, starting at the start date.
    // getTotalDaysInRange is re-evaluated on each pass, and subclasses may override it.
    List<String> days = new ArrayList<>();
    LocalDate start = getStartRange();
    for (int i = 0; i < getTotalDaysInRange(); i++) {
      LocalDate t = start.withFieldAdded(DurationFieldType.days(), i);
      days.add(t.toString());
    }
    return days;
  }

  @Override
  public int getTotalDaysInRange() {
    // Both ends count: equal start and end give 1, and Jan 1 to Jan 31 gives 31.
    return (Days.daysBetween(getStartRange(), getEndRange()).getDays() + 1);
  }

  @Override
  public void setGroundZero(LocalDate date) {
    // Dates are compared at start of day, so passing the same day again skips the callback.
    boolean isGroundZeroChanged = mGroundZero == null || !mGroundZero.toDateTimeAtStartOfDay()
                                                                     .isEqual(date.toDateTimeAtStartOfDay());
    if (isGroundZeroChanged) {
      mGroundZero = date;
      onGroundZeroChanged();
    }
  }

  @Override
  public void shiftIt(int direction) {
    // Any value other than BACKWARD, not just FORWARD, moves to the next range.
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
