/*
 * Turns the base class's mGroundZero date into a week range: start and end are the lowest and
 * highest day-of-week of that date's week (Monday to Sunday in ISO), and stepping shifts the date
 * seven days.
 */
package com.fendador.runscribe.model;

import org.joda.time.DurationFieldType;
import org.joda.time.LocalDate;

public class WeeklyDateRanger extends com.fendador.runscribe.model.BasicDateRanger {

    @Override
    public LocalDate getEndRange() {
        return mGroundZero.dayOfWeek().withMaximumValue();
    }

    @Override
    public LocalDate getStartRange() {
        return mGroundZero.dayOfWeek().withMinimumValue();
    }

    @Override
    protected void nextRange() {
        this.setGroundZero(mGroundZero.withFieldAdded(DurationFieldType.days(), 7));
    }

    /**
     * Nothing to refresh, since both range ends are computed from mGroundZero on each call.
     */
    @Override
    protected void onGroundZeroChanged() {
    }

    @Override
    protected void previousRange() {
        this.setGroundZero(mGroundZero.withFieldAdded(DurationFieldType.days(), -7));
    }
}
