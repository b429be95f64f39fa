package com.fendador.runscribe.activity.event;

/**
 * Just a signal that a dashboard swipe started.
 */
public class DashboardSwipeStartedEvent {

}
