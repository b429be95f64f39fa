package com.fendador.runscribe.activity.event;

/**
 * Just a signal that a dashboard swipe was cancelled.
 */
public class DashboardSwipeCancelledEvent {

}
