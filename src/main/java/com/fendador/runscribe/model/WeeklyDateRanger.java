package com.fendador.runscribe.model;

import u7.i_2;
import u7.k_2;

/**
 * Week-sized ranges around the ground zero; start and end are computed from it on every call.
 */
public class WeeklyDateRanger extends com.fendador.runscribe.model.BasicDateRanger {

    @Override
    public k_2 getEndRange() {
        return mGroundZero.j().n();
    }

    @Override
    public k_2 getStartRange() {
        return mGroundZero.j().o();
    }

    @Override
    protected void nextRange() {
        // Shifts ground zero by 7; previousRange applies -7 with the same unit.
        this.setGroundZero(mGroundZero.r(i_2.b(), 7));
    }

    /**
     * Nothing to cache, since the range getters recompute from the ground zero each time.
     */
    @Override
    protected void onGroundZeroChanged() {
    }

    @Override
    protected void previousRange() {
        this.setGroundZero(mGroundZero.r(i_2.b(), -7));
    }
}
