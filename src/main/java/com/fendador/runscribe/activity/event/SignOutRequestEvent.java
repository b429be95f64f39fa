/*
 * Immutable sign-out request whose restart flag is false unless the boolean constructor is given
 * true.
 */
package com.fendador.runscribe.activity.event;

public class SignOutRequestEvent {
    private final boolean mRestart;

    public SignOutRequestEvent(boolean restart) {
        mRestart = restart;
    }

    public SignOutRequestEvent() {
        mRestart = false;
    }

    public boolean isRestart() {
        return mRestart;
    }
}
