/*
 * Immutable event holding one flag, true when the app is foregrounded, read back through
 * isForegrounded.
 */
package com.fendador.runscribe.activity.event;

public class AppFocusEvent {

    private final boolean isForegrounded;

    public AppFocusEvent(boolean isForegrounded) {
        this.isForegrounded = isForegrounded;
    }

    public boolean isForegrounded() {
        return isForegrounded;
    }
}
