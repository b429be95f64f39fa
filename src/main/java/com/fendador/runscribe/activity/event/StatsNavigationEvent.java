/*
 * Immutable event carrying a direction meant to be MOVE_FORWARD (0) or MOVE_BACKWARD (1), though
 * the constructor accepts any int.
 */
package com.fendador.runscribe.activity.event;

public class StatsNavigationEvent {

    private final int direction;
    public static final int MOVE_FORWARD = 0;
    public static final int MOVE_BACKWARD = 1;

    public StatsNavigationEvent(int direction) {
        this.direction = direction;
    }

    public int getDirection() {
        return direction;
    }
}
