/*
 * Immutable event carrying the position of the chosen spinner option, exactly as the sender passed
 * it.
 */
package com.fendador.runscribe.activity.event;

public class SpinnerOptionSelectedEvent {
    private final int position;

    public SpinnerOptionSelectedEvent(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
