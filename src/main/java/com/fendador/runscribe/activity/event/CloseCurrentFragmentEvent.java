package com.fendador.runscribe.activity.event;

/**
 * Just a signal that we should close the current fragment when we see it.
 */
public class CloseCurrentFragmentEvent {
}
