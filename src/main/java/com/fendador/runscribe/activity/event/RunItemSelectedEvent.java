/*
 * Immutable event carrying the selected RunItem, which getRun returns as it was given.
 */
package com.fendador.runscribe.activity.event;

import com.fendador.runscribe.model.RunItem;

public class RunItemSelectedEvent {
    private final RunItem run;

    public RunItemSelectedEvent(RunItem run) {
        this.run = run;
    }

    public RunItem getRun() {
        return run;
    }
}
