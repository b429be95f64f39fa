package com.fendador.runscribe.activity.event;

/**
 * Just a signal.
 */
public class RealTimeAveragingEvent {

}
